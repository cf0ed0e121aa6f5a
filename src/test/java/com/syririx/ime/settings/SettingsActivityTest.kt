/*
 * Drives the settings and onboarding screens and checks what they write to Prefs, to files, to a
 * local server and to a running IME. Helpers advance the main looper 600 ms at a time, past the
 * Prefs write buffer, find views inside the latest dialog, and run a CloudServer over a temporary
 * folder whose URL goes into Prefs. Network work runs off the main thread, so waitFor polls a
 * status text in wall-clock time, up to ten seconds, advancing the looper between checks. setUp
 * marks onboarding done so settings opens directly; tearDown stops any server a test started.
 */
package com.syririx.ime.settings

import android.app.Activity
import android.content.ComponentName
import android.content.ContentUris
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.MediaStore
import android.provider.Settings
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.syririx.ime.R
import com.syririx.ime.SingleFingerIME
import com.syririx.ime.ime.ImeHost
import com.syririx.ime.input.PinyinDecoder
import com.syririx.ime.keyboard.FrequencyData
import com.syririx.ime.sync.CloudServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {

    /**
     * A new folder per server keeps served files apart between tests.
     */
    @get:Rule val tmp = TemporaryFolder()
    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var p: Prefs
    /**
     * Set by startServer so tearDown can stop it.
     */
    private var server: CloudServer? = null

    @Before fun setUp() { p = Prefs(app); p.onboardingDone = true }
    @After fun tearDown() { server?.stop() }

    /**
     * Each call builds a new activity, so what it shows comes from stored prefs.
     */
    private fun open(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))   // past Prefs' 500 ms write buffer
    private fun View.tap() { performClick(); idle() }
    private fun Activity.click(id: Int) = findViewById<View>(id).tap()
    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Fails the test after ten seconds; sleeping 20 ms between checks gives background threads
     * time to run.
     */
    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!what()) { assertTrue("timed out", System.currentTimeMillis() < end); idle(); Thread.sleep(20) }
    }
    /**
     * Writes each name-to-text entry as a file, starts the server over that folder and points
     * Prefs at its URL.
     */
    private fun startServer(files: Map<String, String> = emptyMap()): CloudServer {
        val dir = tmp.newFolder(); files.forEach { (n, t) -> File(dir, n).writeText(t) }
        return CloudServer(dir).start().also { server = it; p.cloudServer = it.url }
    }
    /**
     * The view and all of its descendants, depth-first.
     */
    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())
    private fun dialogViews() = all(ShadowDialog.getLatestDialog().window!!.decorView)
    /**
     * The nth button with that label, for rows that repeat it; throws if there are fewer.
     */
    private fun button(label: String, nth: Int = 0) = dialogViews().filterIsInstance<Button>().filter { it.text == label }[nth]
    /**
     * The first edit field whose hint starts with the given text.
     */
    private fun edit(hint: String) = dialogViews().filterIsInstance<EditText>().first { it.hint?.startsWith(hint) == true }
    /**
     * The first edit field currently holding the given text, used to find a row's count field.
     */
    private fun field(value: String) = dialogViews().filterIsInstance<EditText>().first { it.text.toString() == value }
    /**
     * Texts of plain text views in the latest dialog, leaving out buttons and edit fields.
     */
    private fun shown() = dialogViews().filter { it is TextView && it !is Button && it !is EditText }.map { (it as TextView).text.toString() }

    @Test fun spinnersSwitchesAndSeekBarsAreStoredAndShownAgain() {
        val a = open()
        // Spinner positions to set here and read back from a second screen.
        val spins = mapOf(R.id.spinnerShape to 3, R.id.spinnerHand to 1, R.id.spinnerTheme to 5, R.id.spinnerVibrate to 2,
            R.id.spinnerSound to 1, R.id.spinnerCandScale to 4)
        spins.forEach { (id, pos) -> a.findViewById<Spinner>(id).setSelection(pos) }
        // Each switch maps to the flipped state it should hold after its click.
        val switches = listOf(R.id.swAdjustable, R.id.swGlideCommit, R.id.swPersonalized, R.id.swDualKeys, R.id.swAutoDetect,
            R.id.swFuzzy, R.id.swCorrect, R.id.swTailAssoc, R.id.swSentence, R.id.swNoAppAvoid)
            .associateWith { !a.findViewById<SwitchCompat>(it).isChecked }
        switches.keys.forEach { a.findViewById<SwitchCompat>(it).performClick() }
        a.findViewById<SeekBar>(R.id.seekHeight).let { it.progress = it.max }     // dragged to the end
        // At the bar's maximum the height label reads 80%.
        assertEquals("键盘高度：80%", a.text(R.id.tvHeight))
        a.findViewById<SeekBar>(R.id.seekKbdPos).progress = 29
        idle()
        a.findViewById<Spinner>(R.id.spinnerDark).setSelection(2)   // recreates the screen
        idle()

        val b = open()
        (spins + (R.id.spinnerDark to 2)).forEach { (id, pos) -> assertEquals(pos, b.findViewById<Spinner>(id).selectedItemPosition) }
        switches.forEach { (id, on) -> assertEquals(on, b.findViewById<SwitchCompat>(id).isChecked) }
        // The stored height reads back as 40, the bar's maximum.
        assertEquals(40, b.findViewById<SeekBar>(R.id.seekHeight).progress)
        val bg = TypedValue().also { b.theme.resolveAttribute(android.R.attr.colorBackground, it, true) }.data
        // The dark mode spinner at position 2 gives a background with luminance below one half.
        assertTrue(Color.luminance(bg) < 0.5f)                                      // 深色: a dark screen
        assertEquals(29, b.findViewById<SeekBar>(R.id.seekKbdPos).progress)
        // Shape position 3 is stored as semicircle and candidate scale position 4 as 1.4.
        assertEquals("semicircle", p.shape)
        assertEquals(1.4f, p.candScale)
    }

    @Test fun eachResetClearsOnlyWhatItNames() {
        // Data for every reset, plus two plain settings no reset should touch; flush writes them
        // at once.
        p.setOffset("q", 3f, -2f); p.bumpKey("L:z"); p.bumpKey("space"); p.bumpWord("你好"); p.bumpBigram("你", "好")
        p.addPhrase("易氏溯源", 4); p.addEnWord("hello"); p.fuzzy = true; p.kbdPos = 0.3f; p.flush()
        val a = open()
        a.click(R.id.btnResetOffsets)
        assertTrue(p.getOffsets().isEmpty())
        // Bumping L:z puts z first in the personal letter order.
        assertEquals('z', p.personalLetterOrder()[0])
        a.click(R.id.btnResetPersonal)
        // The personal reset restores the global order and leaves no pc_ keys.
        assertEquals(FrequencyData.GLOBAL_ORDER.toList(), p.personalLetterOrder())
        assertTrue(app.getSharedPreferences("", 0).all.keys.none { it.startsWith("pc_") })
        // Word counts survive the personal reset and are cleared only by the word reset, together
        // with bigrams.
        assertEquals(1, p.wordFreqRaw("你好"))
        a.click(R.id.btnResetWords)
        assertEquals(0, p.wordFreqRaw("你好"))
        assertEquals(0.0, p.bigramFreq("你", "好"), 0.0)
        // Phrases, English words and the plain settings outlast all three resets.
        assertEquals(4, p.phraseFreq("易氏溯源"))
        assertEquals(mapOf("hello" to 1), p.enDict())
        assertTrue(p.fuzzy); assertEquals(0.3f, p.kbdPos)
    }

    @Test fun exportedLexiconImportsBack() {
        p.addPhrase("易氏溯源", 5); p.bumpWord("你好"); p.flush()
        val a = open()
        val out = ByteArrayOutputStream()
        // The export writes to this Downloads entry, captured in memory.
        val uri = ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1)
        shadowOf(a.contentResolver).registerOutputStream(uri, out)
        a.click(R.id.btnExportLexicon)
        // Sections headed in brackets, each with tab-separated word and count lines.
        assertEquals("[自组词]\n易氏溯源\t5\n[用户词频]\n你好\t1\n", out.toString("UTF-8"))
        assertTrue(a.text(R.id.tvLexiconStatus).startsWith("已导出到 Download/syririx_lexicon_"))

        p.removePhrase("易氏溯源"); p.clearPersonalWords()
        // The exported bytes are served back from the same URI for the import.
        shadowOf(a.contentResolver).registerInputStream(uri, ByteArrayInputStream(out.toByteArray()))
        a.click(R.id.btnImportLexicon)
        val req = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, req.intent.action)
        // Returns the URI as if the document picker had finished.
        shadowOf(a).receiveResult(req.intent, Activity.RESULT_OK, Intent().setData(uri)); idle()
        assertEquals(5, p.phraseFreq("易氏溯源"))
        assertEquals(1, p.wordFreqRaw("你好"))
        // One phrase added or raised and one word count restored.
        assertEquals("已导入：自组词新增/提升 1 条、用户词频 1 条", a.text(R.id.tvLexiconStatus))
    }

    @Test fun chinesePhraseManagerSearchesAddsEditsAndDeletes() {
        // No IME is running, so the manager changes only Prefs.
        assertNull(SingleFingerIME.instance)
        p.addPhrase("一路顺风", 2); p.flush()
        val a = open()
        a.click(R.id.btnCnPhrases)
        // A manually added phrase starts with count 1.
        edit("手动添加").setText("易氏溯源"); button("添加").tap()
        assertEquals(1, p.phraseFreq("易氏溯源"))
        edit("搜索").setText("易")
        // The summary counts both phrases while the filtered list shows only the match.
        assertTrue(shown().containsAll(listOf("共 2 条自组词，匹配 1 条", "易氏溯源")) && "一路顺风" !in shown())
        // The count field showing 1 is changed to 7 and saved with 改.
        field("1").setText("7"); button("改").tap()
        assertEquals(7, p.phraseFreq("易氏溯源"))
        button("删").tap()
        assertEquals(0, p.phraseFreq("易氏溯源"))
        // With the only match deleted, the empty-result line names the search term.
        assertTrue("（没有匹配「易」的自组词）" in shown())
        assertEquals(2, p.phraseFreq("一路顺风"))
    }

    @Test @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun deletingAUserPhraseKeepsTheDictionaryWord() {
        // A live IME host runs here and is closed in the finally block even if an assert fails.
        val h = ImeHost()
        try {
            val a = open()
            a.click(R.id.btnCnPhrases)
            // 中国 is added as a phrase and then deleted.
            edit("手动添加").setText("中国"); button("添加").tap()
            button("删").tap()
            h.type("zg")
            // The dictionary's own 中国 is still offered for zg.
            assertTrue(h.cands().contains("中国"))
            h.tap("delete", "delete"); h.type("zhong"); h.tap("space")
            assertTrue(h.cands().contains("中国"))                             // and among the associations after 中
        } finally { h.close() }
    }

    @Test fun englishWordManagerAddsEditsAndDeletes() {
        val a = open()
        a.click(R.id.btnEnWords)
        edit("输入英文词").setText("hello"); button("添加").tap()
        edit("输入英文词").setText("world"); button("添加").tap()
        // New English words start with count 1.
        assertEquals(mapOf("hello" to 1, "world" to 1), p.enDict())
        field("1").setText("9"); button("改").tap()
        assertEquals(mapOf("hello" to 9, "world" to 1), p.enDict())
        button("删").tap()
        // 删 removes the first row, hello.
        assertEquals(mapOf("world" to 1), p.enDict())
        assertTrue("world" in shown() && "hello" !in shown())
    }

    @Test fun quickPhraseManagerAddsAndDeletes() {
        // The defaults are captured before anything is added.
        val defaults = p.quickPhrases()
        val a = open()
        a.click(R.id.btnQuickPhrases)
        edit("输入新短语").setText("马上回来"); button("添加").tap()
        // Adding a phrase replaces the defaults as the whole list.
        assertEquals(listOf("马上回来"), p.quickPhrases())
        assertTrue("马上回来" in shown())
        button("删除").tap()
        // Deleting the only added phrase brings the defaults back.
        assertEquals(defaults, p.quickPhrases())
    }

    @Test fun keySizeButtonsResizeTheSampleKey() {
        p.keyRadiusPx = 50f
        val a = open()
        val sample = a.findViewById<SampleKbView>(R.id.sampleKb)
        assertEquals(50f, sample.keyRadius, 0.01f)
        a.click(R.id.btnKeyPlus)
        // Each step moves the scale by 0.1, so a 50 px radius becomes 55.
        assertEquals(55f, sample.keyRadius, 0.01f)
        repeat(6) { a.click(R.id.btnKeyMinus) }
        assertEquals(0.6f, p.keyScale, 0.001f)
        // Six minus steps from 1.1 would reach 0.5 but stop at 0.6, which is 30 px.
        assertEquals(30f, sample.keyRadius, 0.01f)
        assertEquals("当前 60%（范围 60%~180%，保存后键盘立即重建）", a.text(R.id.tvKeyScale))
        // Twelve plus steps stop at the 1.8 ceiling before the two minus steps.
        repeat(12) { a.click(R.id.btnKeyPlus) }; repeat(2) { a.click(R.id.btnKeyMinus) }   // 1.8 − 0.1 − 0.1 in floats
        assertEquals("当前 160%（范围 60%~180%，保存后键盘立即重建）", a.text(R.id.tvKeyScale))
    }

    @Test fun updateCheckFindsNewerVersionAndDownloadEndsInInstall() {
        // The server offers version code 14 with its APK file.
        startServer(mapOf("version.json" to """{"versionName":"1.3","versionCode":14,"note":"新","apk":"apk/sf-1.3.apk"}""",
            "sf-1.3.apk" to "APK-BYTES"))
        val a = open()
        a.click(R.id.btnCheckUpdate)
        waitFor { a.text(R.id.tvSyncStatus) == "发现新版本 1.3，点击右侧下载" }
        val (status, btn) = listOf(R.id.tvSyncStatus, R.id.btnUpdate).map { a.findViewById<View>(it) }
        assertEquals(View.VISIBLE, btn.visibility)
        assertTrue(btn.parent === status.parent && btn.left >= status.right)   // the download button right of the status
        a.click(R.id.btnUpdate)
        waitFor { a.text(R.id.tvSyncStatus) == "下载完成，正在安装…" }
        idle()
        val install = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The install intent opens the APK through the app's file provider with the
        // package-archive MIME type.
        assertEquals("com.syririx.ime.fileprovider", install.data!!.authority)
        // The downloaded bytes are saved in the cache directory as update.apk.
        assertEquals("APK-BYTES", File(a.cacheDir, "update.apk").readText())
    }

    @Test fun updateCheckReportsUpToDateAndUnreachableServer() {
        // Version code 13 is reported as current and keeps the download button hidden.
        val s = startServer(mapOf("version.json" to """{"versionName":"1.2","versionCode":13,"note":"","apk":"apk/x.apk"}"""))
        val a = open()
        a.click(R.id.btnCheckUpdate)
        waitFor { a.text(R.id.tvSyncStatus) == "已是最新版本 1.2" }
        assertEquals(View.GONE, a.findViewById<Button>(R.id.btnUpdate).visibility)
        // After the server stops, the same check reports it unreachable.
        s.stop()
        a.click(R.id.btnCheckUpdate)
        waitFor { a.text(R.id.tvSyncStatus) == "检查失败：无法连接更新服务器" }
    }

    @Test fun uploadThenDownloadIntoClearedPrefsBringsWordsAndShortcutsBack() {
        val s = startServer()
        p.addPhrase("易氏溯源", 3); p.addQuickPhrase("稍后回复"); p.flush()
        val a = open()
        a.click(R.id.btnUploadCloud)
        // One phrase is uploaded together with the quick phrases.
        waitFor { a.text(R.id.tvSyncStatus).startsWith("词库+快捷短语已上传（1 词条）") }
        assertTrue(p.lastCloudUpload > 0)

        // All prefs are cleared, then onboarding and the server URL are set again so the second
        // screen opens and can sync.
        app.getSharedPreferences("", 0).edit().clear().commit()
        p.onboardingDone = true; p.cloudServer = s.url
        val lex = File(app.filesDir, PinyinDecoder.CLOUD_LEXICON_FILE)
        // Local lexicon lines are word, pinyin and count, tab-separated.
        lex.writeText("易氏溯源\tyi shi su yuan\t1\n一路顺风\t\t5\n")
        val b = open()
        b.click(R.id.btnDownloadCloud)
        waitFor { b.text(R.id.tvSyncStatus).startsWith("云端词库已合并：1 条云端词条 → 2 行") }
        // The merge raises 易氏溯源's count to the uploaded 3 and keeps the local-only line unchanged.
        assertEquals("易氏溯源\tyi shi su yuan\t3\n一路顺风\t\t5\n", lex.readText())
        // Quick phrases come back from the server too.
        assertEquals(listOf("稍后回复"), p.quickPhrases())
    }

    @Test fun cloudDownloadOfEmptyServerMergesNothing() {
        startServer()
        val a = open()
        a.click(R.id.btnDownloadCloud)
        waitFor { a.text(R.id.tvSyncStatus) == "云端词库暂无数据（服务器尚未初始化或下载失败）" }
        // An empty server leaves no lexicon file behind.
        assertFalse(File(a.filesDir, PinyinDecoder.CLOUD_LEXICON_FILE).exists())
    }

    @Test fun onboardingOpensOnFirstRunAndNotAfterItFinishes() {
        p.onboardingDone = false
        val first = open()
        // While onboarding is not done, opening settings starts OnboardingActivity.
        assertEquals(ComponentName(app, OnboardingActivity::class.java), shadowOf(first).nextStartedActivity.component)

        val o = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        val pages = o.findViewById<android.widget.ViewFlipper>(R.id.vfPages)
        // Previous is disabled on the first page.
        assertFalse(o.findViewById<Button>(R.id.btnPrev).isEnabled)
        o.click(R.id.btnNext)
        assertEquals(1, pages.displayedChild)
        assertTrue(o.findViewById<Button>(R.id.btnPrev).isEnabled)
        // With no IME enabled, the status asks the user to turn it on.
        assertEquals("单指输入法尚未启用，请点上方按钮开启", o.text(R.id.tvImeStatus))
        repeat(3) { o.click(R.id.btnNext) }                                    // the last page: the button above the status
        assertTrue(o.findViewById<View>(R.id.btnEnableIme).bottom <= o.findViewById<View>(R.id.tvImeStatus).top)
        o.click(R.id.btnEnableIme)
        // The enable button opens the system input method settings.
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, shadowOf(o).nextStartedActivity.action)
        o.click(R.id.btnStartUse)
        // Finishing marks onboarding done and closes the screen.
        assertTrue(o.isFinishing && p.onboardingDone)

        // Later opens start nothing.
        assertNull(shadowOf(open()).nextStartedActivity)
    }

    @Test fun onboardingStatusFollowsEnabledAndSelectedIme() {
        val id = ComponentName(app, SingleFingerIME::class.java)
        val imm = app.getSystemService(InputMethodManager::class.java)
        // Lists this IME as enabled without making it the default.
        shadowOf(imm).setEnabledInputMethodInfoList(listOf(InputMethodInfo(id.packageName, id.className, "单指", null)))
        val ctl = Robolectric.buildActivity(OnboardingActivity::class.java).setup()
        assertEquals("单指输入法已启用，请在输入时切换为当前输入法", ctl.get().text(R.id.tvImeStatus))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, id.flattenToShortString())
        // Pausing and resuming rereads the status after the default input method is set.
        ctl.pause().resume()
        assertEquals("✓ 单指输入法已启用并设为当前输入法", ctl.get().text(R.id.tvImeStatus))
    }
}
