/*
 * Downloads the cloud word list and imports each word with its frequency into the activity's
 * prefs. It then flushes once and reports the counts on the UI thread. A null download imports and
 * flushes nothing.
 */
package com.syririx.ime.settings

import android.widget.TextView

import com.syririx.ime.sync.CloudSync

class CloudWordsImportTask(
    private val activity: SettingsActivity,
    private val statusView: TextView
) : () -> Unit {

    override fun invoke() {
        val words = CloudSync.downloadCloudDict()
        var merged = 0
        if (words != null) {
            for ((w, f) in words) {
                val before = activity.prefs.phraseFreq(w)
                activity.prefs.importPhrase(w, f)
                // Count only phrases that were added or whose frequency rose
                if (activity.prefs.phraseFreq(w) > before) merged++
            }
            activity.prefs.flush()
        }
        activity.runOnUiThread {
            // The first count is words.size, so it also includes entries that changed nothing.
            statusView.text = if (words != null)
                "已合并云端词库 ${words.size} 条（新增/提升 $merged 条）到自组词" else "云端词库下载失败"
        }
    }
}
