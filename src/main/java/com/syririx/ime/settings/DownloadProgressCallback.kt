/*
 * Posts download progress to the status view on the UI thread. Any negative percent leaves out the
 * number, while 42 shows 42%.
 */
package com.syririx.ime.settings

import android.widget.TextView

class DownloadProgressCallback(
    private val activity: SettingsActivity,
    private val statusView: TextView
) : (Int) -> Unit {

    override fun invoke(percent: Int) {
        activity.runOnUiThread {
            statusView.text = if (percent < 0) "正在下载…" else "正在下载… $percent%"
        }
    }
}
