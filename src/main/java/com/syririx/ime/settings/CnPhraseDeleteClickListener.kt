package com.syririx.ime.settings

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Has no logic of its own: each click passes the stored phrase, views and the clicked view to
 * onCnPhraseDeleteClick.
 */
class CnPhraseDeleteClickListener(
    private val phrase: String,
    private val activity: SettingsActivity,
    private val layout: LinearLayout,
    private val searchInput: EditText,
    private val countView: TextView,
    private val settings: SettingsActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        SettingsActivity.onCnPhraseDeleteClick(phrase, activity, layout, searchInput, countView, settings, view)
    }
}
