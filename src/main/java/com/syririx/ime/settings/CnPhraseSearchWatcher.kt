/*
 * Rebuilds the phrase list whenever the watched text changes, passing its stored views and
 * activities straight through to rebuildCnPhraseList.
 */
package com.syririx.ime.settings

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class CnPhraseSearchWatcher(
    private val listBox: LinearLayout,
    private val searchInput: EditText,
    private val activity: SettingsActivity,
    private val countView: TextView,
    private val ctx: SettingsActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    /**
     * Only this callback acts, so the rebuild sees the text after the edit. The other two
     * callbacks are empty.
     */
    override fun afterTextChanged(s: Editable?) {
        activity.rebuildCnPhraseList(listBox, searchInput, activity, countView, ctx)
    }
}
