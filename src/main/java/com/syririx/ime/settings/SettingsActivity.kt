/*
 * Provides the settings screen for the single-finger input method: it loads every stored option
 * from Prefs into spinners, switches and seek bars, and writes each change straight back to Prefs.
 * After most writes it calls notifyIme, so a running SingleFingerIME instance can pick up the new
 * values; when no instance exists, the change only waits in Prefs. Three dialog managers for
 * Chinese phrases, English words and quick phrases are built in code, and each has a rebuild
 * function that empties and refills its list after every change. Lexicon export and import use a
 * sectioned, tab-separated text file. Update checks and cloud sync run CloudSync calls on
 * background threads and post their status text back with runOnUiThread.
 */
package com.syririx.ime.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat

import com.syririx.ime.R
import com.syririx.ime.SingleFingerIME
import com.syririx.ime.model.Hand
import com.syririx.ime.sync.CloudSync

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.concurrent.thread
import kotlin.math.roundToInt

/** 图形化设置 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Set at the start of onCreate, before super.onCreate, because the theme decision needs it;
     * every listener and dialog below reads and writes through this one instance.
     */
    lateinit var prefs: Prefs
    /**
     * Set only when an update check finds a newer build, and cleared when it does not; the
     * download button reads it, so the download always targets the result of the most recent
     * successful check.
     */
    var pendingInfo: CloudSync.VersionInfo? = null

    /**
     * Registered as a field initializer so the registration happens before the activity starts, as
     * the Activity Result API requires. The callback receives null when the user cancels the
     * picker, and that case does nothing.
     */
    private val importLexiconLauncher: ActivityResultLauncher<Array<String>> =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) importLexiconFrom(uri)
        }

    /**
     * Order matters: Prefs is built first, then setTheme runs before super.onCreate so the chosen
     * theme applies to the inflated views, and only then is the layout set. Each control is seeded
     * from Prefs before its listener is attached, so seeding the value does not write back or
     * notify.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        prefs = Prefs(this)
        CloudSync.server = prefs.cloudServer
        if (prefs.isDark(this)) setTheme(androidx.appcompat.R.style.Theme_AppCompat)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.settings_activity)

        // 首次安装引导：未完成过导引时进入设置页即转入引导（导引用完可重看）
        if (!prefs.onboardingDone) {
            // Onboarding opens on top of this screen, which still finishes setting up underneath;
            // returning from onboarding lands on a fully built settings page.
            startActivity(Intent(this, OnboardingActivity::class.java))
        }

        val spShape = findViewById<Spinner>(R.id.spinnerShape)
        val spHand = findViewById<Spinner>(R.id.spinnerHand)
        val spTheme = findViewById<Spinner>(R.id.spinnerTheme)
        val spDark = findViewById<Spinner>(R.id.spinnerDark)
        val spVibrate = findViewById<Spinner>(R.id.spinnerVibrate)
        val spSound = findViewById<Spinner>(R.id.spinnerSound)
        val spCandScale = findViewById<Spinner>(R.id.spinnerCandScale)
        val swAdj = findViewById<SwitchCompat>(R.id.swAdjustable)
        val swPersonal = findViewById<SwitchCompat>(R.id.swPersonalized)
        val swAuto = findViewById<SwitchCompat>(R.id.swAutoDetect)
        val swFuzzy = findViewById<SwitchCompat>(R.id.swFuzzy)
        val swCorrect = findViewById<SwitchCompat>(R.id.swCorrect)
        val swTailAssoc = findViewById<SwitchCompat>(R.id.swTailAssoc)
        val swSentence = findViewById<SwitchCompat>(R.id.swSentence)
        val swNoAppAvoid = findViewById<SwitchCompat>(R.id.swNoAppAvoid)
        val seekHeight = findViewById<SeekBar>(R.id.seekHeight)
        val tvHeight = findViewById<TextView>(R.id.tvHeight)
        val seekKbdPos = findViewById<SeekBar>(R.id.seekKbdPos)
        val tvKbdPos = findViewById<TextView>(R.id.tvKbdPos)

        spShape.adapter = spinnerAdapter(R.array.shape_entries)
        spHand.adapter = spinnerAdapter(R.array.hand_entries)
        spTheme.adapter = spinnerAdapter(R.array.theme_entries)
        spDark.adapter = spinnerAdapter(R.array.dark_entries)
        spVibrate.adapter = spinnerAdapter(R.array.vibrate_entries)
        spSound.adapter = spinnerAdapter(R.array.sound_entries)
        spCandScale.adapter = spinnerAdapter(R.array.cand_scale_entries)
        // Spinner positions map to these shape keys by index, so this order must match the entries
        // in R.array.shape_entries. When the stored shape is not in the list, indexOf gives -1,
        // which is clamped to 0 and selects "qwerty".
        val vals = arrayOf("qwerty", "sp26", "sp12", "semicircle", "triangle", "normal")
        spShape.setSelection(vals.indexOf(prefs.shape).coerceAtLeast(0))
        // Hand uses position 1 for LEFT and any other position for RIGHT; the listener below maps
        // positions back the same way.
        spHand.setSelection(if (prefs.hand == Hand.LEFT) 1 else 0)
        spTheme.setSelection(prefs.themeIndex)
        spDark.setSelection(prefs.darkMode)
        spVibrate.setSelection(prefs.vibrateLevel)
        spSound.setSelection(prefs.soundLevel)
        // Candidate text scale is stored as a float, but the spinner offers only these steps, so
        // the nearest step is chosen. Example: a stored 1.1 is 0.1 away from both 1.0 and 1.2;
        // minByOrNull keeps the first minimum, so index 2 (1.0) is selected. The fallback of 2
        // only applies to an empty array.
        val scales = floatArrayOf(0.6f, 0.75f, 1.0f, 1.2f, 1.4f)
        spCandScale.setSelection(scales.indices.minByOrNull { kotlin.math.abs(scales[it] - prefs.candScale) } ?: 2)
        swAdj.isChecked = prefs.adjustable
        findViewById<SwitchCompat>(R.id.swGlideCommit).isChecked = prefs.glideAutoCommit
        swPersonal.isChecked = prefs.personalized
        findViewById<SwitchCompat>(R.id.swDualKeys).isChecked = prefs.dualKeys
        swAuto.isChecked = prefs.autoDetect
        swFuzzy.isChecked = prefs.fuzzy
        swCorrect.isChecked = prefs.correct
        swTailAssoc.isChecked = prefs.tailAssoc
        swSentence.isChecked = prefs.sentence
        swNoAppAvoid.isChecked = prefs.noAppAvoid
        // SeekBar 0–40（高度系数 0.4→0.8）、0–100（键盘位置）
        seekHeight.progress = (((prefs.imeHeight - 0.4f) * 100f).roundToInt()).coerceIn(0, 40)
        tvHeight.text = "键盘高度：${(prefs.imeHeight * 100f).toInt()}%"
        // Vertical position is stored as a fraction from 0 to 1 and shown as a percentage, e.g.
        // 0.35 gives progress 35.
        seekKbdPos.progress = ((prefs.kbdPos * 100f).roundToInt()).coerceIn(0, 100)
        tvKbdPos.text = "键盘垂直位置：${seekKbdPos.progress}%（100% 紧贴候选栏，可拖把手微调）"

        // 形态切换
        spShape.onItemSelectedListener {
            // Spinners call onItemSelected once on their first layout with the current position,
            // so this also fires at startup and rewrites the stored value with itself.
            prefs.shape = vals[it]; notifyIme()
        }
        spHand.onItemSelectedListener { prefs.hand = if (it == 1) Hand.LEFT else Hand.RIGHT; notifyIme() }
        swAdj.onCheckedChange { prefs.adjustable = it; notifyIme() }
        findViewById<SwitchCompat>(R.id.swGlideCommit).onCheckedChange { prefs.glideAutoCommit = it; notifyIme() }
        swPersonal.onCheckedChange { prefs.personalized = it; notifyIme() }
        findViewById<SwitchCompat>(R.id.swDualKeys).onCheckedChange { prefs.dualKeys = it; notifyIme() }
        swAuto.onCheckedChange { prefs.autoDetect = it; notifyIme() }
        swFuzzy.onCheckedChange { prefs.fuzzy = it; notifyIme() }
        swCorrect.onCheckedChange { prefs.correct = it; notifyIme() }
        swTailAssoc.onCheckedChange { prefs.tailAssoc = it; notifyIme() }
        swSentence.onCheckedChange { prefs.sentence = it; notifyIme() }
        swNoAppAvoid.onCheckedChange { prefs.noAppAvoid = it; notifyIme() }
        spTheme.onItemSelectedListener { prefs.themeIndex = it; notifyIme() }
        spDark.onItemSelectedListener {
            // The comparison is needed because recreate() runs onCreate again, and the new spinner
            // reports its stored selection on first layout. Without the check, that callback would
            // call recreate again and loop. Only a real change writes darkMode, rebuilds the
            // activity with the new theme and notifies the IME.
            if (it != prefs.darkMode) { prefs.darkMode = it; recreate(); notifyIme() }
        }
        spVibrate.onItemSelectedListener {
            prefs.vibrateLevel = it
            notifyIme()
        }
        // Sound level is only written to Prefs here; unlike the other spinners, no notifyIme call
        // follows.
        spSound.onItemSelectedListener { prefs.soundLevel = it }
        // Position indexes the same scales array used for seeding, so a selection at position 3
        // stores exactly 1.2f.
        spCandScale.onItemSelectedListener { prefs.candScale = scales[it]; notifyIme() }

        seekHeight.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Inverse of the seeding formula: progress p gives p/100 + 0.4. Prefs receives the
                // value capped at 0.8, while the label shows the uncapped v.
                val v = progress / 100f + 0.4f
                prefs.imeHeight = v.coerceAtMost(0.8f)
                tvHeight.text = "键盘高度：${(100 * v).toInt()}%"
                // Programmatic progress changes have fromUser false and do not notify; user drags
                // notify on every step, and the stop-tracking callback sends one more notification
                // after the drag ends.
                if (fromUser) notifyIme()   // 用户拖动时即时通知，onStopTrackingTouch 再补一次
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) { notifyIme() }
        })
        seekKbdPos.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 0–100 becomes a 0.0–1.0 fraction, e.g. 73 is stored as 0.73.
                prefs.kbdPos = progress / 100f
                tvKbdPos.text = "键盘垂直位置：${progress}%（100% 紧贴候选栏，可拖把手微调）"
                if (fromUser) notifyIme()
            }
            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) { notifyIme() }
        })

        findViewById<Button>(R.id.btnResetOffsets).setOnClickListener {
            // Clears the stored key offsets, then notifies so the running keyboard redraws with
            // the default layout.
            prefs.clearOffsets(); toast("已恢复默认键位"); notifyIme()
        }
        findViewById<Button>(R.id.btnResetPersonal).setOnClickListener {
            // Clears only Prefs; no IME notification follows this reset.
            prefs.clearPersonal(); toast("已清空我的录入频次")
        }
        findViewById<Button>(R.id.btnResetWords).setOnClickListener {
            // Both personal word records and bigram records are cleared, so learned candidate
            // order and learned word pairs reset together.
            prefs.clearPersonalWords(); prefs.clearBigrams(); toast("已清空候选词个性化记录")
        }
        // 词库导入/导出：导出自组词与用户词频到 Downloads；导入同格式文件并入
        val tvLexStatus = findViewById<TextView>(R.id.tvLexiconStatus)
        findViewById<Button>(R.id.btnExportLexicon).setOnClickListener { exportLexicon(tvLexStatus) }
        findViewById<Button>(R.id.btnImportLexicon).setOnClickListener {
            // The picker accepts any text MIME type; a chosen file reaches importLexiconFrom
            // through the launcher callback.
            importLexiconLauncher.launch(arrayOf("text/*", "text/plain"))
        }
        findViewById<Button>(R.id.btnBluetoothKbm).setOnClickListener {
            startActivity(Intent(this, BluetoothKbmActivity::class.java))
        }
        // 快捷短语：自定义列表管理（增删）
        findViewById<Button>(R.id.btnQuickPhrases).setOnClickListener { showQuickPhraseManager() }
        // 英文自造词：管理面板（添加、改频次、删除）
        findViewById<Button>(R.id.btnEnWords).setOnClickListener { showEnWordManager() }
        // 中文自组词管理（搜索、手动添加、改频次、删除）
        findViewById<Button>(R.id.btnCnPhrases).setOnClickListener { showCnPhraseManager() }
        // 首次安装引导：随时回看
        findViewById<Button>(R.id.btnOnboarding).setOnClickListener {
            startActivity(Intent(this, OnboardingActivity::class.java))
        }

        // ── 键位大小：样例键预览 + 倍率（60%~180%）──
        val sampleKb = findViewById<SampleKbView>(R.id.sampleKb)
        val tvKeyScale = findViewById<TextView>(R.id.tvKeyScale)
        // Local helper shared by both size buttons and the initial call below; it pushes the
        // current scale and the corner radius from Prefs into the sample key and rewrites the
        // percentage label.
        fun refreshKeyScaleUi() {
            sampleKb.setScale(prefs.keyScale)
            sampleKb.setBaseR(prefs.keyRadiusPx)   // 键角半径改动即时反映到样例键
            tvKeyScale.text = "当前 ${(prefs.keyScale * 100).roundToInt()}%（范围 60%~180%，保存后键盘立即重建）"
        }
        findViewById<Button>(R.id.btnKeyMinus).setOnClickListener {
            // Each press steps the scale by 0.1 and never goes below 0.6, e.g. 0.7 becomes 0.6 and
            // a further press stays at 0.6.
            prefs.keyScale = (prefs.keyScale - 0.1f).coerceAtLeast(0.6f)
            refreshKeyScaleUi(); notifyIme()
        }
        findViewById<Button>(R.id.btnKeyPlus).setOnClickListener {
            // Upper bound is 1.8; the two buttons together keep keyScale within 0.6–1.8, matching
            // the range in the label.
            prefs.keyScale = (prefs.keyScale + 0.1f).coerceAtMost(1.8f)
            refreshKeyScaleUi(); notifyIme()
        }
        refreshKeyScaleUi()

        // ── 版本 / 更新 / 云端同步 ─────────────────────────────────────
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        val tvSyncStatus = findViewById<TextView>(R.id.tvSyncStatus)
        val btnCheckUpdate = findViewById<Button>(R.id.btnCheckUpdate)
        val btnUpdate = findViewById<Button>(R.id.btnUpdate)
        val btnCloudDownload = findViewById<Button>(R.id.btnDownloadCloud)
        val btnCloudUpload = findViewById<Button>(R.id.btnUploadCloud)
        tvVersion.text = "当前版本：v1.2（13）"
        // The download button stays hidden until a check finds a newer version.
        btnUpdate.visibility = View.GONE

        // A check needs a network connection. The fetch runs on a plain background thread, and all
        // view changes happen in runOnUiThread.
        btnCheckUpdate.setOnClickListener {
            if (!CloudSync.networkAvailable(this)) {
                tvSyncStatus.text = "无网络连接，无法检查更新"
                return@setOnClickListener
            }
            tvSyncStatus.text = "正在检查更新…"
            btnUpdate.visibility = View.GONE
            thread {
                val info = CloudSync.fetchLatest()
                runOnUiThread {
                    // A null info, or one with no version name, counts as a failed check. The run
                    // block sets the failure text and leaves the UI callback, so pendingInfo and
                    // the button keep their earlier state.
                    val latest = info?.versionNameOrNull()
                        ?: run { tvSyncStatus.text = "检查失败：无法连接更新服务器"; return@runOnUiThread }
                    // Only a strictly newer build sets pendingInfo and shows the download button;
                    // otherwise both are reset, so a stale result cannot be downloaded.
                    if (CloudSync.isNewerThanCurrent(info)) {
                        pendingInfo = info
                        tvSyncStatus.text = "发现新版本 $latest，点击右侧下载"
                        btnUpdate.visibility = View.VISIBLE
                    } else {
                        pendingInfo = null
                        tvSyncStatus.text = "已是最新版本 $latest"
                        btnUpdate.visibility = View.GONE
                    }
                }
            }
        }

        btnUpdate.setOnClickListener {
            // Does nothing unless a previous check stored a newer version.
            val info = pendingInfo ?: return@setOnClickListener
            tvSyncStatus.text = "正在下载…"
            // The button is disabled while the download runs so a second tap cannot start another
            // download; the completion callback enables it again.
            btnUpdate.isEnabled = false
            CloudSync.downloadApk(this, info.apk, { pct ->
                runOnUiThread { if (pct >= 0) tvSyncStatus.text = "正在下载… $pct%" }
            }, { ok ->
                runOnUiThread {
                    btnUpdate.isEnabled = true
                    if (ok) {
                        // On success only the text changes; installing is left to
                        // CloudSync.downloadApk.
                        tvSyncStatus.text = "下载完成，正在安装…"
                    } else {
                        tvSyncStatus.text = "下载失败，请检查网络后重试"
                        btnUpdate.visibility = View.VISIBLE
                    }
                }
            })
        }

        // Download, merge and shortcut fetch all run on one background thread in that order. The
        // lexicon merge completes before shortcuts are fetched, and a shortcut fetch returning
        // null skips the shortcut merge without affecting the lexicon result.
        btnCloudDownload.setOnClickListener {
            if (!CloudSync.networkAvailable(this)) {
                tvSyncStatus.text = "无网络连接，无法下载"
                return@setOnClickListener
            }
            tvSyncStatus.text = "正在下载云端词库…"
            thread {
                val cloudPairs = CloudSync.downloadCloudDict()
                // A null result means nothing arrived (empty server or failed download); the
                // thread stops before any merge.
                if (cloudPairs == null) {
                    runOnUiThread {
                        tvSyncStatus.text = "云端词库暂无数据（服务器尚未初始化或下载失败）"
                    }
                    return@thread
                }
                runOnUiThread {
                    tvSyncStatus.text = "正在写入词库…"
                }
                val numRows = CloudSync.mergeCloudIntoLexicon(this@SettingsActivity, cloudPairs)
                CloudSync.downloadCloudShortcuts()?.let { CloudSync.mergeShortcuts(prefs, it) }
                runOnUiThread {
                    // Reports two different counts: cloud entries received and the row count
                    // returned by the merge, which need not be equal.
                    tvSyncStatus.text = "云端词库已合并：${cloudPairs.size} 条云端词条 → $numRows 行，重启生效"
                }
            }
        }

        // Upload runs on a background thread. The word count shown comes from a separate
        // collectLocalWords call, not from the upload itself, and the shortcut upload's result
        // does not affect the message.
        btnCloudUpload.setOnClickListener {
            if (!CloudSync.networkAvailable(this)) {
                tvSyncStatus.text = "无网络连接，无法上传"
                return@setOnClickListener
            }
            tvSyncStatus.text = "正在上传我的词库…"
            thread {
                val ok = CloudSync.uploadLocalToCloud(this@SettingsActivity)
                val numPairs = CloudSync.collectLocalWords(this@SettingsActivity).size
                CloudSync.uploadCloudShortcuts(prefs)
                prefs.lastCloudUpload = System.currentTimeMillis()
                runOnUiThread {
                    tvSyncStatus.text = if (ok) "词库+快捷短语已上传（$numPairs 词条），其他手机可在设置里下载合并"
                             else "上传失败，请检查网络后重试"
                }
            }
        }
    }

    /**
     * Builds the Chinese phrase dialog entirely in code: a search box, an add row, a count label
     * and a fixed 560-pixel scroll area. Every change goes through rebuildCnPhraseList, which
     * reads Prefs again.
     */
    private fun showCnPhraseManager() {
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(24, 16, 24, 16)
        }
        // 搜索框（过滤显示；空 = 全部）
        val etSearch = android.widget.EditText(this).apply {
            hint = "搜索（留空显示全部）"; isSingleLine = true
        }
        box.addView(etSearch)
        // 手动添加行
        val addRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val etNew = android.widget.EditText(this).apply {
            hint = "手动添加词条（≥2 字，如：易氏溯源）"; isSingleLine = true
        }
        addRow.addView(etNew, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val btnAdd = android.widget.Button(this).apply { text = "添加" }
        addRow.addView(btnAdd)
        box.addView(addRow)
        // 计数 + 列表
        val tvCount = android.widget.TextView(this).apply { textSize = 13f }
        box.addView(tvCount)
        val listBox = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        val sv = android.widget.ScrollView(this).apply { addView(listBox) }
        box.addView(sv, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 560))

        // 添加：优先即时注册进输入法内存词典
        btnAdd.setOnClickListener(CnPhraseAddClickListener(etNew, this, listBox, etSearch, tvCount, this))
        // 搜索即时过滤列表（不重建词典，纯 UI）
        etSearch.addTextChangedListener(CnPhraseSearchWatcher(listBox, etSearch, this, tvCount, this))
        rebuildCnPhraseList(listBox, etSearch, this, tvCount, this)
        AlertDialog.Builder(this).setTitle("我的词库 · 中文自组词")
            .setView(box).setPositiveButton("完成", null).show()
    }

    /** 渲染中文自组词列表（搜索过滤 + 改频次注入词典 + 删除）；含计数 */
    internal fun rebuildCnPhraseList(
        listBox: android.widget.LinearLayout, etSearch: android.widget.EditText,
        owner: SettingsActivity, tvCount: android.widget.TextView,
        ctx: SettingsActivity
    ) {
        // Clears and refills the list on every call, so it always shows current Prefs data. owner
        // supplies prefs and notifyIme, ctx builds the views; both are this activity.
        listBox.removeAllViews()
        val q = etSearch.text.toString().trim()
        val all = owner.prefs.customPhraseEntries()
        // Plain substring match, e.g. searching "易" keeps every phrase that contains 易. An empty
        // query keeps all entries.
        val shown = if (q.isEmpty()) all else all.filter { it.first.contains(q) }
        // The total always counts every phrase; the match count is appended only while a query is
        // active.
        tvCount.text = "共 ${all.size} 条自组词" + if (q.isEmpty()) "" else "，匹配 ${shown.size} 条"
        if (shown.isEmpty()) {
            listBox.addView(android.widget.TextView(ctx).apply {
                text = if (q.isEmpty()) "（暂无自组词：连续上屏的词会自动记录）"
                       else "（没有匹配「$q」的自组词）"
                textSize = 14f
            })
            return
        }
        // At most 200 rows are built per call; the note after the loop tells the user the rest
        // were cut off.
        for ((word, freq) in shown.take(200)) {   // 单屏上限 200 行防卡，多了用搜索定位
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            row.addView(android.widget.TextView(ctx).apply {
                text = word; textSize = 16f
            }, android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val etF = android.widget.EditText(ctx).apply {
                setText(freq.toString()); isSingleLine = true
                layoutParams = android.widget.LinearLayout.LayoutParams(140,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            row.addView(etF)
            row.addView(android.widget.Button(ctx).apply {
                text = "改"
                setOnClickListener {
                    // Text that is not an integer cancels the edit. Prefs gets the typed value as
                    // entered, while the IME gets it raised to at least 1, e.g. 0 is stored as 0
                    // but registered with 1.
                    val nf = etF.text.toString().toIntOrNull() ?: return@setOnClickListener
                    owner.prefs.setPhraseCount(word, nf)
                    com.syririx.ime.SingleFingerIME.instance?.addUserPhrase(word, nf.coerceAtLeast(1))
                    owner.notifyIme()
                }
            })
            row.addView(android.widget.Button(ctx).apply {
                text = "删"
                setOnClickListener(CnPhraseDeleteClickListener(word, owner, listBox, etSearch, tvCount, ctx))
            })
            listBox.addView(row)
        }
        if (shown.size > 200) {
            listBox.addView(android.widget.TextView(ctx).apply {
                text = "（仅显示前 200 条，可用搜索定位）"; textSize = 13f })
        }
    }

    /** 英文自造词管理面板：添加 / 编辑频次 / 删除 */
    private fun showEnWordManager() {
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL; setPadding(24, 16, 24, 16)
        }
        // 手动添加一个英文词（≥2 字母）
        val addRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val etNew = android.widget.EditText(this).apply {
            hint = "输入英文词（≥2 个字母）"; isSingleLine = true
        }
        addRow.addView(etNew, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val btnAdd = android.widget.Button(this).apply { text = "添加" }
        addRow.addView(btnAdd)
        box.addView(addRow)
        val listBox = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        val sv = android.widget.ScrollView(this).apply { addView(listBox) }
        box.addView(sv, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 620))
        btnAdd.setOnClickListener {
            val w = etNew.text.toString().trim()
            if (w.length >= 2) {
                prefs.addEnWord(w); etNew.setText("")
                rebuildEnWordList(listBox, this, this); notifyIme()
            }
        }
        rebuildEnWordList(listBox, this, this)
        AlertDialog.Builder(this).setTitle("英文自造词管理")
            .setView(box).setPositiveButton("完成", null).show()
    }

    /**
     * Lists English words sorted by key through toSortedMap; String ordering is case-sensitive, so
     * capitalised words come before lowercase ones.
     */
    private fun rebuildEnWordList(
        listBox: android.widget.LinearLayout, owner: SettingsActivity,
        ctx: SettingsActivity
    ) {
        listBox.removeAllViews()
        val d = owner.prefs.enDict().toSortedMap()
        // An empty dictionary shows only the hint, and the loop below then adds nothing.
        if (d.isEmpty()) listBox.addView(android.widget.TextView(ctx).apply {
            text = "（暂无自造词：英文模式打词后按空格自动入库）"; textSize = 14f; })
        for ((w, f) in d) {
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            row.addView(android.widget.TextView(ctx).apply {
                text = w; textSize = 16f
            }, android.widget.LinearLayout.LayoutParams(
                0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            val etF = android.widget.EditText(ctx).apply {
                setText(f.toString()); isSingleLine = true
                layoutParams = android.widget.LinearLayout.LayoutParams(150,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT)
            }
            row.addView(etF)
            row.addView(android.widget.Button(ctx).apply {
                text = "改"
                setOnClickListener {
                    // Non-integer input is ignored. The list is not rebuilt after an edit, because
                    // the field already shows the new value.
                    val nf = etF.text.toString().toIntOrNull() ?: return@setOnClickListener
                    owner.prefs.setEnWordFreq(w, nf)
                    notifyIme()
                }
            })
            row.addView(android.widget.Button(ctx).apply {
                text = "删"
                setOnClickListener {
                    // Delete removes the word from Prefs, then redraws the whole list so the row
                    // disappears.
                    owner.prefs.removeEnWord(w)
                    rebuildEnWordList(listBox, owner, ctx); notifyIme()
                }
            })
            listBox.addView(row)
        }
    }

    /** 快捷短语管理：自定义列表增删 */
    private fun showQuickPhraseManager() {
        val box = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
            setPadding(48, 32, 48, 16)
        }
        val inputRow = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.HORIZONTAL
            gravity = android.view.Gravity.CENTER_VERTICAL
        }
        val et = android.widget.EditText(this).apply { hint = "输入新短语"; isSingleLine = true }
        inputRow.addView(et, android.widget.LinearLayout.LayoutParams(
            0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        val btnAdd = android.widget.Button(this).apply { text = "添加" }
        inputRow.addView(btnAdd)
        box.addView(inputRow)
        val listBox = android.widget.LinearLayout(this).apply {
            orientation = android.widget.LinearLayout.VERTICAL
        }
        val sv = android.widget.ScrollView(this).apply { addView(listBox) }
        box.addView(sv, android.widget.LinearLayout.LayoutParams(
            android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 620))
        btnAdd.setOnClickListener {
            val t = et.text.toString().trim()
            // Blank input is ignored; any non-blank text is stored trimmed, then the list is
            // redrawn and the IME is notified.
            if (t.isNotEmpty()) { prefs.addQuickPhrase(t); et.setText(""); rebuildQuickPhraseList(listBox, this, this); notifyIme() }
        }
        rebuildQuickPhraseList(listBox, this, this)
        AlertDialog.Builder(this).setTitle("快捷短语管理")
            .setView(box).setPositiveButton("完成", null).show()
    }

    private fun rebuildQuickPhraseList(listBox: android.widget.LinearLayout, owner: SettingsActivity, ctx: SettingsActivity) {
        listBox.removeAllViews()
        for (p in owner.prefs.quickPhrases()) {
            val row = android.widget.LinearLayout(ctx).apply {
                orientation = android.widget.LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
            }
            row.addView(android.widget.TextView(ctx).apply {
                text = p; textSize = 16f
            }, android.widget.LinearLayout.LayoutParams(0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            row.addView(android.widget.Button(ctx).apply {
                text = "删除"
                // Removal is keyed by the phrase text p captured for this row.
                setOnClickListener { owner.prefs.removeQuickPhrase(p); rebuildQuickPhraseList(listBox, owner, ctx); notifyIme() }
            })
            listBox.addView(row)
        }
        // Reads quickPhrases again after the loop to decide whether to show the empty-list hint.
        if (owner.prefs.quickPhrases().isEmpty())
            listBox.addView(android.widget.TextView(ctx).apply { text = "（暂无自定义短语）"; textSize = 14f })
    }

    /**
     * Loads a string-array resource with the platform's standard spinner item and drop-down
     * layouts.
     */
    private fun spinnerAdapter(arr: Int): ArrayAdapter<CharSequence> =
        ArrayAdapter.createFromResource(this, arr, android.R.layout.simple_spinner_item).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    /**
     * The extension shares the name of the Spinner property, but calling it with a lambda selects
     * this function, which wraps the lambda and assigns the real listener. Only the position
     * reaches the lambda.
     */
    private fun Spinner.onItemSelectedListener(block: (Int) -> Unit) {
        onItemSelectedListener = SettingsItemSelectedListener(block)
    }

    /**
     * Passes only the new checked state to the lambda and drops the view argument.
     */
    private fun SwitchCompat.onCheckedChange(block: (Boolean) -> Unit) {
        setOnCheckedChangeListener { _, v -> block(v) }
    }

    /** 导出自组词与用户词频到公共 Download 目录（Android 10+ 走 MediaStore，9 及以下直接写盘） */
    private fun exportLexicon(tv: TextView) {
        // Any exception here, including the two explicit ones below, is caught and its message is
        // shown in the status text instead of a success line.
        try {
            // 两部分导出：[自组词] / [用户词频]
            val sb = StringBuilder()
            val phrases = prefs.customPhraseEntries()
            val words = prefs.userWordEntries()
            sb.append("[自组词]\n")
            // Each entry becomes one line, word, tab, count, e.g. 你好 with 3 becomes "你好\t3";
            // importLexiconFrom parses exactly this format.
            for ((w, f) in phrases) sb.append(w).append('\t').append(f).append('\n')
            sb.append("[用户词频]\n")
            for ((w, f) in words) sb.append(w).append('\t').append(f).append('\n')
            // A timestamped name keeps each export as a separate file, e.g.
            // syririx_lexicon_20240101_093000.txt.
            val name = "syririx_lexicon_" +
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA).format(Date()) + ".txt"
            val bytes = sb.toString().toByteArray(Charsets.UTF_8)
            // Android 10 and later go through MediaStore's Downloads collection; older versions
            // write the file directly to the public Downloads folder.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                val dir = android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS)
                dir.mkdirs(); File(dir, name).writeBytes(bytes)
            } else {
                val cv = android.content.ContentValues().apply {
                    put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, name)
                    put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "text/plain")
                }
                val uri = contentResolver.insert(
                    android.provider.MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv)
                    ?: throw IllegalStateException("创建文件失败")
                // A null output stream makes the elvis branch throw, so a failed open ends in the
                // error message.
                contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                    ?: throw IllegalStateException("写入失败")
            }
            tv.text = "已导出到 Download/$name（自组词 ${phrases.size} 条、用户词频 ${words.size} 条）"
        } catch (e: Exception) {
            tv.text = "导出失败：${e.message}"
        }
    }

    /** 导入格式化词库文件（同导出格式：词\t频次） */
    private fun importLexiconFrom(uri: android.net.Uri) {
        val tv = findViewById<TextView>(R.id.tvLexiconStatus)
        try {
            val text = contentResolver.openInputStream(uri)?.use {
                String(it.readBytes(), Charsets.UTF_8)
            } ?: throw IllegalStateException("读取失败")
            var phrases = 0; var words = 0
            // Lines before the first section header leave sec empty; no when branch matches "", so
            // such lines are skipped.
            var sec = ""   // 当前段：p=自组词 w=用户词频
            text.lines().forEach { raw ->
                val l = raw.trim()
                // Lines are trimmed first, so a header with surrounding spaces still switches
                // sections, and header lines are not parsed as entries.
                when (l) { "[自组词]" -> { sec = "p"; return@forEach }
                           "[用户词频]" -> { sec = "w"; return@forEach } }
                if (l.isEmpty()) return@forEach
                // The line splits at the first tab only. A missing or non-numeric count defaults
                // to 1. Example: "你好" alone imports with 1, and "你好\tabc" also gets 1.
                val parts = l.split('\t', limit = 2)
                val w = parts[0].trim(); val f = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 1
                if (w.isEmpty()) return@forEach
                when (sec) {
                    "p" -> if (w.length in 2..10) { val before = prefs.phraseFreq(w)
                        prefs.importPhrase(w, f.coerceIn(1, 999))
                        if (prefs.phraseFreq(w) > before) phrases++ }
                    "w" -> { val oldRaw = prefs.wordFreqRaw(w)
                             prefs.importUserWord(w, f.coerceIn(1, 999))
                             if (prefs.wordFreqRaw(w) > oldRaw) words++ }
                }
            }
            // Written out once at the end. An exception partway through skips this flush and shows
            // the failure message instead of the counts.
            prefs.flush()   // 导入结束一次刷盘
            tv.text = "已导入：自组词新增/提升 $phrases 条、用户词频 $words 条"
            notifyIme()
        } catch (e: Exception) {
            tv.text = "导入失败：${e.message}"
        }
    }

    /**
     * When no IME instance exists this does nothing; the values are already in Prefs either way.
     */
    private fun notifyIme() {
        SingleFingerIME.instance?.onSettingsChanged()
    }

    /**
     * Short toast that always uses this activity as its context.
     */
    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    companion object {
        /** 中文自组词「添加」 */
        fun onCnPhraseAddClick(
            phraseInput: EditText, activity: SettingsActivity, layout: LinearLayout,
            searchInput: EditText, countView: TextView, settings: SettingsActivity, view: View
        ) {
            val w = phraseInput.text.toString().trim()
            // Entries shorter than two characters after trimming are ignored without feedback.
            if (w.length < 2) return
            // Tries the running IME first so the phrase is usable at once; when there is no
            // instance or it reports false, the phrase is written to Prefs directly with count 1.
            val ok = SingleFingerIME.instance?.addUserPhrase(w, 1) ?: false
            if (!ok) activity.prefs.addPhrase(w, 1)   // 输入法未运行或未写入时直接写 Prefs
            phraseInput.setText("")
            activity.rebuildCnPhraseList(layout, searchInput, activity, countView, settings)
            activity.notifyIme()
        }

        /** 中文自组词每行的「删」 */
        fun onCnPhraseDeleteClick(
            phrase: String, activity: SettingsActivity, layout: LinearLayout,
            searchInput: EditText, countView: TextView, settings: SettingsActivity, view: View
        ) {
            // Removes through the IME instance when one runs, otherwise straight from Prefs; the
            // rebuild then shows what Prefs holds afterwards.
            SingleFingerIME.instance?.removeUserPhrase(phrase) ?: activity.prefs.removePhrase(phrase)
            activity.rebuildCnPhraseList(layout, searchInput, activity, countView, settings)
            activity.notifyIme()
        }
    }
}
