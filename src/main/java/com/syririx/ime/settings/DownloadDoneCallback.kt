/*
 * Handles the end of a download on the UI thread. A null file shows a retry message; otherwise
 * CloudSync.installApk is started with the file.
 */
package com.syririx.ime.settings

import android.widget.Button
import android.widget.TextView

import com.syririx.ime.sync.CloudSync

import java.io.File

class DownloadDoneCallback(
    private val activity: SettingsActivity,
    private val button: Button,
    private val statusView: TextView
) : (File?) -> Unit {

    override fun invoke(file: File?) {
        activity.runOnUiThread {
            // The button is re-enabled whether or not a file arrived.
            button.isEnabled = true
            if (file != null) {
                statusView.text = "下载完成，正在调起安装…"
                CloudSync.installApk(activity, file)
            } else {
                statusView.text = "下载失败，请重试"
            }
        }
    }
}
