/*
 * Asks CloudSync for the latest release, then, on the UI thread, updates the status text, the
 * update button and the activity's pendingInfo. A null result only shows a failure message and
 * leaves pendingInfo and the button as they were.
 */
package com.syririx.ime.settings

import android.view.View
import android.widget.Button
import android.widget.TextView

import com.syririx.ime.sync.CloudSync

class CheckVersionTask(
    private val activity: SettingsActivity,
    private val statusView: TextView,
    private val button: Button
) : () -> Unit {

    override fun invoke() {
        // fetchLatest runs on the calling thread; every change to views and pendingInfo is posted
        // to the UI thread.
        val info = CloudSync.fetchLatest()
        activity.runOnUiThread {
            if (info == null) {
                statusView.text = "检查失败：服务器无响应"
            } else if (CloudSync.isNewerThanCurrent(info)) {
                activity.pendingInfo = info
                statusView.text = "发现新版本 v${info.versionName}（${info.versionCode}）\n${info.note}"
                button.visibility = View.VISIBLE
            } else {
                // Clearing pendingInfo here drops a newer version that an earlier check stored.
                activity.pendingInfo = null
                statusView.text = "已是最新版本 v${info.versionName}"
                button.visibility = View.GONE
            }
        }
    }
}
