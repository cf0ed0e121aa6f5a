/*
 * Adapts a position callback to AdapterView selection. It calls block with the selected position
 * and ignores the case where nothing is selected.
 */
package com.syririx.ime.settings

import android.view.View
import android.widget.AdapterView

class SettingsItemSelectedListener(
    private val block: (pos: Int) -> Unit
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>, view: View?, pos: Int, id: Long) {
        block(pos)
    }

    override fun onNothingSelected(parent: AdapterView<*>) {}
}
