/*
 * Collects the local words, uploads them and posts the result to the status view on the UI thread.
 * The upload runs on whatever thread invokes this task.
 */
package com.syririx.ime.settings

import android.widget.TextView

import com.syririx.ime.sync.CloudSync

class CloudWordsUploadTask(
    private val activity: SettingsActivity,
    private val statusView: TextView
) : () -> Unit {

    override fun invoke() {
        // Uploads at most the 3000 most frequent phrases.
        val custom = CloudSync.collectLocalWords(activity)
        val ok = CloudSync.uploadCloudWords(custom)
        activity.runOnUiThread {
            statusView.text = if (ok) "已上传 ${custom.size} 条自组词到云端" else "上传失败"
        }
    }
}
