package com.syririx.ime.settings

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Has no logic of its own: each click passes the stored key, views and the clicked view to
 * clickHandler13.
 */
class SettingsActivityClickListener13(
    private val key: String,
    private val activity: SettingsActivity,
    private val layout: LinearLayout,
    private val input: EditText,
    private val statusView: TextView,
    private val settings: SettingsActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        SettingsActivity.clickHandler13(key, activity, layout, input, statusView, settings, view)
    }
}
