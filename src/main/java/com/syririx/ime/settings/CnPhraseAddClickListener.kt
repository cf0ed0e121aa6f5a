package com.syririx.ime.settings

import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Keeps the phrase EditText itself rather than its text, so no phrase is captured when the
 * listener is built.
 */
class CnPhraseAddClickListener(
    private val phraseInput: EditText,
    private val activity: SettingsActivity,
    private val layout: LinearLayout,
    private val searchInput: EditText,
    private val countView: TextView,
    private val settings: SettingsActivity
) : View.OnClickListener {

    override fun onClick(view: View) {
        SettingsActivity.onCnPhraseAddClick(phraseInput, activity, layout, searchInput, countView, settings, view)
    }
}
