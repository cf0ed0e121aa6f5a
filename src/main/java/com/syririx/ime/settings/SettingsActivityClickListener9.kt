package com.syririx.ime.settings

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Keeps the key EditText itself rather than its text, so no key string is captured when the
 * listener is built.
 */
class SettingsActivityClickListener9(
    private val keyInput: EditText,
    private val activity: SettingsActivity,
    private val layout: LinearLayout,
    private val valueInput: EditText,
    private val statusView: TextView,
    private val settings: SettingsActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        SettingsActivity.clickHandler9(keyInput, activity, layout, valueInput, statusView, settings, view)
    }
}
