/*
 * Turns taps and glides on a custom KeyboardView into Chinese or Latin text committed to the
 * focused editor. View callbacks set in onCreateInputView feed onKey, which routes each key to one
 * of several handlers: full-pinyin sentence input, 26-key shuangpin, 12-key shuangpin, two-letter
 * keys or Latin letters. Each handler fills the candidate list; updateBar cuts the visible window
 * into pageCands/pageLens, and pickCandidate/commitText send text out while learning words,
 * bigrams and phrases into Prefs and the decoder. The dictionary decoder loads on a background
 * thread started in onCreate, and getDecoder blocks on dictLatch until that load ends, whether or
 * not it succeeded. A debug channel (a polled command file, a loopback socket and a broadcast)
 * passes JSON commands to handleCmd, which replays touches on the keyboard view's handler thread
 * and writes state to sf_dump.json.
 */
package com.syririx.ime

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.media.SoundPool
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.InputType
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.ExtractedTextRequest
import android.widget.FrameLayout
import android.widget.Toast
import com.syririx.ime.detect.HandDetector
import com.syririx.ime.input.PinyinDecoder
import com.syririx.ime.input.PinyinSyllables
import com.syririx.ime.input.SentenceDecoder
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.keyboard.LayoutEngine
import com.syririx.ime.model.Hand
import com.syririx.ime.model.KeyModel
import com.syririx.ime.model.KeyType
import com.syririx.ime.model.LayoutMode
import com.syririx.ime.model.Orientation
import com.syririx.ime.settings.Prefs
import com.syririx.ime.settings.SettingsActivity
import com.syririx.ime.view.KeyboardView
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lifecycle order matters here. onCreate sets up prefs and the decoder loader, onCreateInputView
 * creates keyboardView and wires its callbacks, onStartInputView resets per-field state, and
 * onDestroy stops the debug threads. Methods that can run before the view exists check
 * keyboardView.isInitialized first.
 */
class SingleFingerIME : InputMethodService() {

    /** 字母键盘大小写状态：小写 / 单次大写 / 大写锁定。 */
    private enum class CapsMode { LOWER, SHIFT_ONCE, CAPS_LOCK }

    /**
     * Assigned in onCreate and replaced with a fresh instance in onSettingsChanged. Code that
     * captured the old instance keeps writing to that object.
     */
    private lateinit var prefs: Prefs

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only if it still points to this service. The
         * command-polling thread compares it by identity and stops once another service instance
         * has replaced this one.
         */
        @Volatile var instance: SingleFingerIME? = null
            private set

        /**
         * Caps each decoder query and the merged list in refreshCandidates and refreshSp26. In
         * refreshCandidates a pinned jianpin word is prepended after the cut, so that list can
         * reach CAND_LIMIT + 1.
         */
        private const val CAND_LIMIT = 100

        const val CMD_PORT = 38899
        /**
         * Weight of the user's own word frequency in scoreOf. ALPHA_STATIC weights the dictionary
         * log frequency. For example, logFreq -5.0 and a user count of 10 give -5.0 + 6.0 = 1.0.
         */
        const val BETA_USER = 0.6
        private const val ALPHA_STATIC = 1.0

        const val DEBUG_ACTION = "com.syririx.ime.DEBUG"
        const val DEBUG_FLAG = "sf_debug_on"
        /**
         * Phrase frequency constants used by phraseFreqOf. A count of 1 gives 30000, a count of 3
         * gives 30000 + 2*5000 = 40000, and the 100000 cap is reached at a count of 15.
         */
        private const val PHRASE_BASE_FREQ = 30000
        private const val PHRASE_GAP_MS = 6000L
        private const val PHRASE_MAX_FREQ = 100000
        private const val PHRASE_STEP_FREQ = 5000
        /**
         * Number of first-word candidates requested from the sentence decoder on each refresh.
         */
        private const val SENT_WORD_LIMIT = 24

        const val TAG_DEBUG = "SFDUMP"
        /**
         * Handles one socket client on its own thread. Each non-blank line is run through
         * handleCmd synchronously before the reply is written, so a dump command has finished
         * writing sf_dump.json when the file is read back. The reply choice is a substring check
         * on the raw line, not on parsed JSON. If the file is missing or unreadable, the reply is
         * "ok".
         */
        private fun serveConnection(c: Socket, owner: SingleFingerIME) {
        try {
            val br = BufferedReader(InputStreamReader(c.getInputStream(), Charsets.UTF_8), 8192)
            val out = BufferedWriter(OutputStreamWriter(c.getOutputStream(), Charsets.UTF_8), 8192)
            var line: String?
            while (run {
                    line = br.readLine()
                    // 跳过空行：空行不执行命令，EOF 时结束
                    while (line != null && line!!.isBlank()) line = br.readLine()
                    line != null
                }) {
                // Runs on this connection thread. Commands that touch the view post to its handler
                // and wait on latches, so a slow command delays this client's next reply.
                owner.handleCmd(line!!)
                // 含 "dump" 的命令回写 sf_dump.json 内容，换行替换为空格，保证每条应答单行
                val resp = if (line!!.contains("\"dump\"")) {
                    try { File(owner.cacheDir, "sf_dump.json").readText() } catch (e: Exception) { "ok" }
                } else "ok"
                // Every reply is exactly one line, so a client can pair each command line with one
                // readLine.
                out.write(resp.replace('\n', ' ') + "\n")
                out.flush()
            }
        } catch (e: Exception) { Log.i(TAG_DEBUG, "cmdserver conn closed") }
        // 任何退出路径都关闭连接
        finally { try { c.close() } catch (ignored: Exception) {} }
    }

        /** The swipe command's gesture, run on the keyboard view's handler. */
        fun runSwipeGesture(ime: SingleFingerIME, x1: Float, y1: Float, steps: Int, x2: Float, y2: Float, latch: CountDownLatch) {
            // Screen coordinates are converted to view-local ones through getLocationOnScreen.
            // MOVE i is placed at fraction i/steps along the line, so the last MOVE lands on (x2,
            // y2). With steps = 4 the fractions are 0.25, 0.5, 0.75 and 1. The sleeps block
            // whichever thread runs this for about steps*45 + 70 ms, which is 250 ms for four
            // steps.
            try {
                ime.keyboardView.forceEchoOnce()
                ime.keyboardView.flushPendingUp()
                val kbd = ime.keyboardView
                val loc = IntArray(2); kbd.getLocationOnScreen(loc)
                // Each event takes its own uptime as both downTime and eventTime.
                fun ev(t: Int, sx: Float, sy: Float): MotionEvent {
                    val now = SystemClock.uptimeMillis()
                    return MotionEvent.obtain(now, now, t, sx - loc[0], sy - loc[1], 0)
                }
                var e = ev(MotionEvent.ACTION_DOWN, x1, y1)
                try { kbd.dispatchTouchEvent(e) } finally { e.recycle() }
                for (i in 1..steps) {
                    Thread.sleep(45)
                    val f = i.toFloat() / steps
                    val m = ev(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f)
                    try { kbd.dispatchTouchEvent(m) } finally { m.recycle() }
                }
                Thread.sleep(70)
                e = ev(MotionEvent.ACTION_UP, x2, y2)
                try { kbd.dispatchTouchEvent(e) } finally { e.recycle() }
            } catch (ex: Exception) {
            } finally {
                // Counted down in finally, so the thread waiting in handleCmd is released even
                // when dispatch throws.
                latch.countDown()
            }
        }
    }
    /**
     * Volatile because the sf-dict thread writes these references and the main and command threads
     * read them.
     */
    @Volatile private var decoderInstance: PinyinDecoder? = null
    @Volatile private var sentenceDecoderInstance: SentenceDecoder? = null
    /**
     * Opened exactly once, in the finally block of the dictionary thread, so a failed load
     * releases waiters just like a successful one.
     */
    private val dictLatch = CountDownLatch(1)
    /**
     * Fast path returns the preloaded decoder. Otherwise it waits for the load, and if the loader
     * failed (reference still null) it builds a decoder on the calling thread with the user
     * bigrams only; the custom phrases that onCreate adds are not loaded on this path.
     * Interruption of the wait is ignored.
     */
    private fun getDecoder(): PinyinDecoder = decoderInstance ?: run {
        // 等词典预载完成后再取解码器
        try { dictLatch.await() } catch (ignored: InterruptedException) {}
        decoderInstance ?: PinyinDecoder(this).also {
            decoderInstance = it
            try { it.loadUserBigram(prefs.userBigramAll()) } catch (ignored: Exception) {}
        }
    }
    /** 整句解码器：复用当前 PinyinDecoder，懒创建，首用前等待词典预载完成。 */
    private fun getSentenceDecoder(): SentenceDecoder = sentenceDecoderInstance
        ?: run {
            try { dictLatch.await() } catch (ignored: InterruptedException) {}
            // If the preload left no sentence decoder, one is built on top of getDecoder(), which
            // may itself build the fallback decoder.
            sentenceDecoderInstance ?: SentenceDecoder(getDecoder()).also { sentenceDecoderInstance = it }
        }

    private var rootView: View? = null
    private lateinit var keyboardView: KeyboardView
    private lateinit var detector: HandDetector
    private var soundPool: SoundPool? = null
    /**
     * In Chinese mode syncComposing keeps this equal to the confirmed words plus sentPinyin. In
     * Latin mode it holds the raw letters. In sp12 mode it holds the best syllable of each set
     * joined by apostrophes, and in two-letter mode the best path.
     */
    private var composing = ""          // 当前输入中的拼音
    /**
     * Used by the association branch of onCandidatePick to commit only the part of a suggestion
     * not yet typed. Any new character input clears it.
     */
    private var lastCommitted: String? = null   // 上一次上屏的词
    /**
     * Last committed word that starts with a CJK character. It is the left side of the next
     * learned bigram and is also passed to getAssociations.
     */
    private var prevCommitted: String? = null
    private var lastWidth = 0           // 上次布局时的键盘宽度
    /**
     * Remembers the hand most recently suggested or left, so auto-detection does not flip back and
     * forth on the same suggestion.
     */
    private var lastSuggested: Hand? = null
    /**
     * Either 1 or 0: 1 when the first candidate is a whole-sentence decode covering all of
     * sentPinyin. updateBar passes it on only while row 0 is visible.
     */
    private var sentenceCount = 0
    /**
     * Words confirmed inside the current sentence, each paired with the pinyin it consumed.
     * handleDelete pops the last pair and puts its pinyin back in front of sentPinyin.
     */
    private val sentStack = ArrayList<Pair<String, String>>()
    /**
     * Pinyin not yet covered by a confirmed word. Candidates are always recomputed from this
     * string.
     */
    private var sentPinyin = ""
    private var latinMode = false       // 英文模式
    // 字母键盘大小写状态
    private var capsMode = CapsMode.LOWER
    // 符号面板锁定与当前页；符号页页数取自 LayoutEngine.SYM_PAGES
    private val SYM_PAGE_COUNT = LayoutEngine.SYM_PAGES.size
    private var symPanelLocked = false
    // 调试自动化开启时命令轮询更密
    private var debugAutomation = false
    private var symPage = 0
    private var clickSampleId = 0
    /**
     * Time of the last 12-key Latin tap. Together with sp12LastKeyId it decides whether a repeat
     * tap cycles letters.
     */
    private var sp12LastKeyAt = 0L

    /**
     * candidates and candPinyinLen are parallel lists: entry i is how many letters of sentPinyin
     * candidate i consumes.
     */
    private var candidates: List<String> = emptyList()
    private var candPinyinLen: List<Int> = emptyList()   // 各候选对应的拼音长度
    private var associations: List<String> = emptyList()
    private var candScrollRow = 0       // 候选区当前可见的起始行
    private var assocCtx = ""           // 联想上下文
    private var ctxAfter = ""
    private var lastBarComp = ""
    /**
     * The visible slice of the active list, set only in updateBar. pickCandidate indexes into it,
     * so an index counts from the top of the current window.
     */
    private var pageCands: List<String> = emptyList()
    private var pageLens: List<Int> = emptyList()
    /**
     * quickSet marks quick phrases, so association picks that are quick phrases are committed
     * whole. quickCache holds the first six, shown when nothing else fills the bar.
     */
    private var quickSet: Set<String> = emptySet()
    private var quickCache: List<String> = emptyList()
    /**
     * Debug copy of everything committed, trimmed in commitText to its last 40000 characters and
     * written to the dump.
     */
    private val commitLog = StringBuilder()

    private var lastPhraseAt = 0L
    private var lastEnPhraseAt = 0L
    /**
     * Time of the last single space. A second space within 350 ms becomes a full stop;
     * finishCommit and the double space reset it to 0.
     */
    private var lastSpaceAt = 0L
    /**
     * Set by the debug "learn" command. While true, learning also runs in sensitive fields.
     */
    private var learnOverride = false
    /**
     * True for password fields, and also in debug automation unless learnOverride is set. It
     * blocks word, bigram, phrase and hand-detection learning.
     */
    private var sensitiveMode = false
    private val phraseBuf = StringBuilder()       // 自学短语的汉字串
    private val phrasePinyinBuf = StringBuilder() // 与 phraseBuf 对应的拼音
    /**
     * recordPhrase skips any word made only of these characters.
     */
    private val PHRASE_STOPWORDS = "的了是我在有和就不也很吗呢吧啊呀哦嗯于对会要去行之以为着把被让给向从按照据没他她它这那你们都而及与一个过"
    /**
     * Length in UTF-16 units of the last commitText call. undo deletes that many characters when
     * the editor's own undo changes nothing.
     */
    private var lastCommitLen = 0               // 刚上屏内容字数

    private var editorAction = EditorInfo.IME_ACTION_NONE
    private var pointerDialog: AlertDialog? = null
    private var symPanel = false               // 符号面板模式

    // 成对符号：左符号对应的右符号
    private val SMART_PAIR: Map<String, String> = mapOf(
        "(" to ")", "（" to "）", "[" to "]",
        "【" to "】", "《" to "》", "〈" to "〉",
        "「" to "」", "\"" to "\"", "'" to "'",
        "‘" to "’", "“" to "”", "{" to "}", "<" to ">"
    )
    /**
     * Closing symbols that handlePunct may step over instead of inserting again.
     */
    private val SMART_PAIR_VALUES: Set<String> = SMART_PAIR.values.toSet()
    /**
     * Candidate segmentations for two-letter keys: each pair is the finished syllables and the
     * unfinished prefix of the current syllable.
     */
    private var dualPaths: MutableList<Pair<String, String>> = ArrayList()
    /**
     * Holds at most one pending key. The second key of a pair is decoded at once and the buffer is
     * emptied.
     */
    private var sp26Buf = ""
    /**
     * All syllables the last key pair could mean. refreshSp26 uses it to add candidates when there
     * is more than one reading.
     */
    private var sp26LastAlts: List<String> = emptyList()
    private val sp26Syls = ArrayList<String>()
    /**
     * Pending initial group for the 12-key layout: -1 when none, otherwise 1 to 6.
     */
    private var sp12Sheng = -1
    /**
     * Syllable sets for the last at most two finals entered on the 12-key layout. Older sets are
     * dropped.
     */
    private val sp12Sets = ArrayList<Set<String>>()
    private var sp12LastKeyId = ""
    private var enCands: List<String> = emptyList()
    private val enPhraseBuf = StringBuilder()
    /**
     * Page size for all shapes except "normal", which pages by 25.
     */
    private val CAND_PAGE = 12                  // 候选分页：每页数量


    /**
     * 调试命令通道：cacheDir 下存在标记文件 sf_debug_on 时轮询 sf_cmd.json，
     * 改名为 sf_cmd.claimed 认领后读出内容交给 handleCmd；改名失败则删除命令文件。
     */
    private var cmdThread: Thread? = null
    /**
     * Has a side effect: each call sets debugAutomation from the same test. A debuggable build, or
     * creating the flag file at run time, therefore turns automation on at the next check.
     */
    private fun debugEnabled(): Boolean {
        // 可调试构建或存在标记文件时开启调试
        val flagDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val on = flagDebuggable || File(cacheDir, DEBUG_FLAG).exists()
        debugAutomation = on
        return on
    }
    /**
     * Runs at most one polling thread. The file is renamed before it is read, so the next poll
     * cannot pick up the same command. If the rename fails the command is deleted unread. Without
     * the flag file the command file is left in place. The thread ends when interrupted or when
     * instance no longer refers to this service.
     */
    private fun startCmdLoop() {
        if (cmdThread?.isAlive == true) return
        val me = this
        cmdThread = Thread {
            val cmdFile = File(me.cacheDir, "sf_cmd.json")
            while (!Thread.currentThread().isInterrupted && SingleFingerIME.instance === me) {
                try {
                    if (File(me.cacheDir, DEBUG_FLAG).exists()) {
                        if (cmdFile.exists()) {
                            val claimed = File(me.cacheDir, "sf_cmd.claimed")
                            if (cmdFile.renameTo(claimed)) {
                                val txt = claimed.readText(); claimed.delete()
                                if (txt.isNotBlank()) me.handleCmd(txt)
                            } else cmdFile.delete()
                        }
                    }
                } catch (e: Exception) { /* 继续 */ }
                // 调试自动化时 60ms 轮询一次，否则 400ms
                try { Thread.sleep(if (debugAutomation) 60 else 400) } catch (e: InterruptedException) { return@Thread }
            }
        }.apply { name="sf-cmd"; isDaemon=true; start() }
    }

    /**
     * 本地命令 Socket 服务（端口 CMD_PORT）：每个连接逐行读取命令交给 handleCmd，
     * 含 "dump" 的命令回写 sf_dump.json 内容，其余回写 ok。
     */
    private var cmdServer: ServerSocket? = null
    /**
     * Binds only to the loopback address with a backlog of 50 and serves each client on its own
     * daemon thread. Closing cmdServer in onDestroy makes accept throw, which logs and ends this
     * thread.
     */
    private fun startCmdServer() {
        val me = this
        Thread {
            try {
                val ss = ServerSocket(CMD_PORT, 50, InetAddress.getLoopbackAddress())
                cmdServer = ss
                ss.reuseAddress = true
                Log.i(TAG_DEBUG, "cmdserver listening $CMD_PORT")
                while (true) {
                    val c = ss.accept()
                    Thread { serveConnection(c, me) }.apply { name="sf-cmdsrv-conn"; isDaemon=true; start() }
                }
            } catch (e: Exception) { Log.e(TAG_DEBUG, "cmdserver failed", e) }
        }.apply { name="sf-cmdsrv"; isDaemon=true; start() }
    }

    // 调试广播：extra cmd 为 dump 时写出转储，为 reset 时重置调试状态
    private val debugReceiver = object : BroadcastReceiver() {
        // Both commands run on the thread that delivers the broadcast. On API 33 and later the
        // receiver is registered as not exported.
        override fun onReceive(c: Context, intent: Intent?) {
            when (intent?.getStringExtra("cmd")) {
                "dump" -> writeDump()
                "reset" -> debugReset()
            }
        }
    }


    /**
     * Does nothing unless debugEnabled() is true. The whole body is wrapped in a catch, so
     * malformed JSON or any failing command is dropped silently. It runs on the caller's thread
     * (the polling loop or a socket thread). Commands that touch the view post to its handler, and
     * several wait on a latch with a timeout so the caller gets its reply after the action.
     */
    private fun handleCmd(txt: String) {
        if (!debugEnabled()) return
        Log.i(TAG_DEBUG, "cmd: ${txt.take(100)}")
        try {
            val o = JSONObject(txt)
            when (o.optString("cmd")) {
                "dump" -> writeDumpSync()
                "reset" -> debugReset()
                "nextpage" -> nextCandidatePageSync()
                "swipe" -> {
                    // DOWN at (x1,y1), several intermediate MOVEs, UP at (x2,y2),
                    // dispatched through the keyboard view's own touch handling.
                    val x1 = o.optDouble("x1").toFloat(); val y1 = o.optDouble("y1").toFloat()
                    val x2 = o.optDouble("x2").toFloat(); val y2 = o.optDouble("y2").toFloat()
                    // Missing coordinates come back from optDouble as NaN. The step count is
                    // clamped, so 1 becomes 2 and 20 becomes 12.
                    val steps = o.optInt("steps", 4).coerceIn(2, 12)
                    // Without an attached view there is no handler and the command is dropped.
                    val h = (if (::keyboardView.isInitialized) keyboardView.handler else null) ?: return
                    val latch = CountDownLatch(1)
                    h.post(SwipeGestureRunnable(this, x1, y1, steps, x2, y2, latch))
                    // Waits at most 10 seconds. A timeout returns without cancelling the posted
                    // gesture.
                    latch.await(10, TimeUnit.SECONDS)
                }
                "movekbd" -> {
                    // Simulate dragging the keyboard's handle to the relative height `y`.
                    val ty = o.optDouble("y", 1.0).toFloat().coerceIn(0f, 1f)
                    val h = if (::keyboardView.isInitialized) keyboardView.handler else null
                    val act = {
                        keyboardView.simulateHandleDrag(ty)
                    }
                    if (h != null) h.post { act() } else act()
                }
                "type" -> {
                    // Type a whole string by tapping the laid-out keys by id,
                    // resolved fresh from a dump; then press space while pinyin is pending.
                    val word = o.optString("s", "")
                    // Maximum number of space taps used to convert pending pinyin. The default is
                    // 8.
                    val maxSp = o.optInt("n", 8)
                    val h = (if (::keyboardView.isInitialized) keyboardView.handler else null) ?: return
                    val latch = CountDownLatch(1)
                    var sp = 0
                    h.post {
                        try {
                            // A fresh dump is taken so key positions match the current layout. Ids
                            // are "L:" plus a lowercase letter, plus "caps" and "space".
                            writeDump()
                            val keys = HashMap<String, Pair<Float, Float>>()
                            val jd = org.json.JSONObject(File(cacheDir, "sf_dump.json").readText())
                            val arr = jd.optJSONArray("keys") ?: org.json.JSONArray()
                            for (i in 0 until arr.length()) {
                                val kk = arr.optJSONObject(i) ?: continue
                                keys[kk.optString("id")] = Pair(kk.optDouble("x").toFloat(), kk.optDouble("y").toFloat())
                            }
                            for (ch in word) {
                                // An uppercase character first taps the caps key, then taps the
                                // lowercase letter's key. Characters without a key are skipped.
                                if (ch.isUpperCase()) keys["caps"]?.let { (x, y) -> tapNow(x, y) }
                                keys["L:${ch.lowercaseChar()}"]?.let { (x, y) -> tapNow(x, y) }
                            }
                            // tapNow dispatches synchronously on this thread, so sentPinyin
                            // already reflects each space before the loop checks it again.
                            while (sentPinyin.isNotEmpty() && sp < maxSp) {
                                val (x, y) = keys["space"] ?: break
                                tapNow(x, y); sp++
                            }
                        } catch (e: Exception) {
                            Log.e(TAG_DEBUG, "type failed", e)
                        } finally {
                            latch.countDown()
                        }
                    }
                    // sp is written on the view thread and read here only after the latch opens or
                    // 30 seconds pass.
                    latch.await(30, TimeUnit.SECONDS)
                    Log.i(TAG_DEBUG, "type s=$word spaces=$sp left=${sentPinyin.length}")
                }
                "decode" -> { try { val py = o.optString("py"); val ready = getDecoder().sentenceReady; val r = if (ready) getSentenceDecoder().decode(py) else null; val fw = if (ready) getSentenceDecoder().firstWordCandidates(py, 8).map { it.word } else emptyList(); val j = org.json.JSONObject(); j.put("py", py); j.put("ready", ready); j.put("decode", r ?: ""); j.put("trace", getSentenceDecoder().lastTrace); j.put("first", org.json.JSONArray(fw)); val core = getDecoder().getCandidates(py, 40, false, false); j.put("core", org.json.JSONArray(core)); File(cacheDir, "sf_decode.json").writeText(j.toString()); Log.i(TAG_DEBUG, "decode $py -> $r") } catch (e: Exception) { Log.e(TAG_DEBUG, "decode failed", e) } }
                "tap" -> injectTap(o.optDouble("x").toFloat(), o.optDouble("y").toFloat())
                "drag" -> {
                    // Drag through the given points, from the first to the last.
                    val arr = o.optJSONArray("pts") ?: return
                    // At least two entries are needed. Entries that are not arrays are skipped,
                    // and the size is checked again after parsing.
                    if (arr.length() < 2) return
                    val pts = ArrayList<Pair<Float, Float>>()
                    for (i in 0 until arr.length()) {
                        val p = arr.optJSONArray(i) ?: continue
                        pts.add(Pair(p.optDouble(0).toFloat(), p.optDouble(1).toFloat()))
                    }
                    if (pts.size >= 2) injectDrag(pts)
                }
                "seq" -> { val arr = o.optJSONArray("pts") ?: return; for (i in 0 until arr.length()) { val p = arr.optJSONArray(i) ?: continue; injectTap(p.optDouble(0).toFloat(), p.optDouble(1).toFloat()); Thread.sleep(75) } }
                "tapkey" -> { val id = o.optString("id", ""); tapKeyById(id) }
                "undo" -> undo()
                "clear" -> { val h = if (::keyboardView.isInitialized) keyboardView.handler else null; if (h != null) { val latch = CountDownLatch(1); h.post { try { currentInputConnection?.deleteSurroundingText(99999, 99999) } catch (e: Exception) { Log.e(TAG_DEBUG, "clear failed", e) } finally { latch.countDown() } }; latch.await(5, TimeUnit.SECONDS) } else { currentInputConnection?.deleteSurroundingText(99999, 99999) } }
                "commit" -> { val txt = o.optString("text", ""); if (txt.isNotEmpty()) { val h = if (::keyboardView.isInitialized) keyboardView.handler else null; if (h != null) { val latch = CountDownLatch(1); h.post { try { currentInputConnection?.commitText(txt, txt.length) } catch (e: Exception) { Log.e(TAG_DEBUG, "commit failed", e) } finally { latch.countDown() } }; latch.await(5, TimeUnit.SECONDS) } else { currentInputConnection?.commitText(txt, txt.length) } } }
                "pinch" -> {
                    // Simulate a two-finger pinch to the given `scale` on the
                    // keyboard view's thread.
                    val target = o.optDouble("scale", 1.0).toFloat().coerceIn(0.6f, 1.8f)
                    val h = (if (::keyboardView.isInitialized) keyboardView.handler else null) ?: return
                    val latch = CountDownLatch(1)
                    h.post { try { keyboardView.simulatePinch(target) } catch (e: Exception) {} finally { latch.countDown() } }
                    latch.await(15, TimeUnit.SECONDS)
                }
                "learn" -> {
                    // on defaults to 1, so a bare learn command enables learning.
                    learnOverride = o.optInt("on", 1) != 0
                    Log.i(TAG_DEBUG, "learnOverride=$learnOverride")
                }
                "clearoffsets" -> {
                    // Clear the stored key offsets and rebuild, on the keyboard
                    // thread when there is one.
                    val h = if (::keyboardView.isInitialized) keyboardView.handler else null
                    // Offsets go first so that rebuild lays the keys out without them.
                    val act = { prefs.clearOffsets(); rebuild() }
                    if (h != null) h.post { act() } else act()
                }
            }
        } catch (e: Exception) { }
    }

    /** Post a tap at (sx, sy) on the keyboard view's handler. */
    private fun injectTap(sx: Float, sy: Float) {
        if (!::keyboardView.isInitialized) return
        val h = keyboardView.handler ?: return
        h.post { tapOnHandler(sx, sy, h) }
    }

    /** DOWN now and UP 60 ms later on the same handler, at a screen point, as tapNow does. */
    private fun tapOnHandler(sx: Float, sy: Float, h: Handler) {
        val loc = IntArray(2); keyboardView.getLocationOnScreen(loc)
        val lx = sx - loc[0]; val ly = sy - loc[1]
        val t0 = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, lx, ly, 0)
        try { keyboardView.dispatchTouchEvent(down) } catch (_: Exception) {} finally { down.recycle() }
        h.postDelayed({
            val up = MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, lx, ly, 0)
            try { keyboardView.dispatchTouchEvent(up) } catch (_: Exception) {} finally { up.recycle() }
        }, 60)
    }

    /**
     * DOWN and UP are dispatched back to back on the calling thread. The UP's event time is set 60
     * ms ahead rather than waited for, so callers must already be on the view's thread, as the
     * "type" command is.
     */
    private fun tapNow(sx: Float, sy: Float) {
        if (!::keyboardView.isInitialized) return
        val kv = keyboardView
        val loc = IntArray(2); kv.getLocationOnScreen(loc)
        val lx = sx - loc[0]; val ly = sy - loc[1]
        val now = SystemClock.uptimeMillis()
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lx, ly, 0)
        val up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, lx, ly, 0)
        try { kv.dispatchTouchEvent(down); kv.dispatchTouchEvent(up) }
        catch (_: Exception) {}
        finally { down.recycle(); up.recycle() }
    }

    /**
     * The view location is taken on the calling thread before posting. Event times are synthetic
     * (t0 + 25 ms per point), while the real 25 ms sleeps block the view thread. For five points
     * that is 100 ms, with the UP stamped t0 + 125.
     */
    private fun injectDrag(pts: List<Pair<Float, Float>>) {
        if (!::keyboardView.isInitialized || pts.size < 2) return
        val loc = IntArray(2); keyboardView.getLocationOnScreen(loc)
        val mainH = keyboardView.handler ?: return   // 键盘未附着到窗口 → handler 为 null
        // 在键盘视图线程上依次派发按下/移动/抬起，每步间隔 25ms
        val t0 = SystemClock.uptimeMillis()
        mainH.post {
            try {
                val (x0, y0) = pts[0]
                val down = MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x0 - loc[0], y0 - loc[1], 0)
                keyboardView.dispatchTouchEvent(down); down.recycle()
                for (i in 1 until pts.size) {
                    val (px, py) = pts[i]
                    val mv = MotionEvent.obtain(t0, t0 + 25L * i, MotionEvent.ACTION_MOVE, px - loc[0], py - loc[1], 0)
                    keyboardView.dispatchTouchEvent(mv); mv.recycle()
                    Thread.sleep(25L)
                }
                val (xe, ye) = pts.last()
                val up = MotionEvent.obtain(t0, t0 + 25L * pts.size, MotionEvent.ACTION_UP, xe - loc[0], ye - loc[1], 0)
                keyboardView.dispatchTouchEvent(up); up.recycle()
            } catch (_: Exception) {}
        }
    }

    /**
     * Clears composing and sentence state, the context words and every learned personal word and
     * bigram, both persisted and in memory. It then redraws the bar and keyboard, on the view
     * thread when there is one.
     */
    private fun debugReset() {
        val h = if (::keyboardView.isInitialized) keyboardView.handler else null
        val act = {
            commitLog.setLength(0); composing = ""; clearSentence(); clearSpState(); candScrollRow = 0; associations = emptyList()
            lastCommitted = null; prevCommitted = null; assocCtx = ""; ctxAfter = ""
            // 清用户学习痕迹（个人词 + bigram）+ 内存 bigram
            prefs.clearPersonalWords(); prefs.clearBigrams(); getDecoder().clearUserBigram()
            updateBar(); rebuild()
        }
        if (h != null) h.post(act) else act()
    }

    override fun onCreate() {
        super.onCreate()
        // Set before the threads start, so the polling loop's identity check holds from its first
        // pass.
        instance = this
        prefs = Prefs(this)
        debugAutomation = File(cacheDir, DEBUG_FLAG).exists()
        // 词典在后台线程加载，完成（或失败）后打开 dictLatch
        val customWords = prefs.customPhraseEntries()
        Thread {
            try {
                val d = PinyinDecoder(this)
                // 用户自定义短语加入词典，频次由 phraseFreqOf 给出
                for ((w, n) in customWords) d.addCustomWord(w, phraseFreqOf(n))
                d.loadUserBigram(prefs.userBigramAll())
                // The sentence decoder is published before the base decoder. When getDecoder's
                // fast path sees a decoder, the sentence decoder is already set.
                sentenceDecoderInstance = SentenceDecoder(d)
                decoderInstance = d
            } catch (t: Throwable) {
                Log.e(TAG_DEBUG, "dict load failed", t)
            } finally {
                dictLatch.countDown()
            }
        }.apply { name = "sf-dict"; isDaemon = true; start() }
        detector = HandDetector()
        val f = IntentFilter(DEBUG_ACTION)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(debugReceiver, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(debugReceiver, f)
            }
        } catch (_: Exception) {}
        // Always started, but the loop acts only while the flag file exists. The socket server
        // starts only when debugging is enabled at creation.
        startCmdLoop()
        if (debugEnabled()) startCmdServer()
    }

    /**
     * Flushes prefs, interrupts the polling thread and closes the server socket to end its accept
     * loop. instance is cleared last, and only if no newer service has replaced it.
     */
    override fun onDestroy() {
        try { unregisterReceiver(debugReceiver) } catch (_: Exception) {}
        prefs.flush()
        cmdThread?.interrupt(); cmdThread = null
        try { cmdServer?.close() } catch (_: Exception) {}
        super.onDestroy()
        if (instance === this) instance = null
    }

    // ============ dump ============
    private fun writeDump() {
        if (!debugEnabled()) return
        try {
            // With no view there is a minimal object with empty key and candidate arrays, so the
            // splice below still works.
            val kv = if (::keyboardView.isInitialized) keyboardView.dumpLayoutJson() else "{\"keys\":[],\"cands\":[]}"
            Log.i(TAG_DEBUG, "DUMP $kv")
            Log.i(TAG_DEBUG, "STATE composing=[$composing] candN=${candidates.size} sentence=$sentenceCount")
            // 仅调试自动化开启时写完整 dump 文件
            if (!debugAutomation) return
            val dump = StringBuilder()
            // Drops the closing brace of the layout JSON so the fields below extend the same
            // object. This relies on kv ending in "}", which the fallback above also does.
            dump.append(kv); dump.setLength(dump.length - 1)
            dump.append(",\"commit\":").append(jstr(commitLog.toString()))
            dump.append(",\"composing\":").append(jstr(composing))
            dump.append(",\"shape\":\"").append(prefs.shape).append("\"")
            // The symbol panel takes precedence over Latin mode when reporting the mode.
            dump.append(",\"mode\":\"").append(if (symPanel) "sym" else if (latinMode) "en" else "cn").append("\"")
            dump.append(",\"symPage\":").append(symPage)
            dump.append(",\"lrn\":").append(learnOverride)
            dump.append(",\"pbuf\":").append(jstr(phraseBuf.toString()))
            dump.append(",\"sbuf\":").append(jstr(sp26Buf))
            dump.append(",\"ssyl\":").append(jstr(sp26Syls.joinToString(" ")))
            dump.append(",\"dpaths\":").append(jstr(dualPaths.joinToString(" ")))
            // 编辑框当前文本
            val ed = currentInputConnection?.let { ic ->
                try { ic.getExtractedText(ExtractedTextRequest(), 0)?.text } catch (_: Exception) { null }
            }?.toString() ?: ""
            dump.append(",\"editorText\":").append(jstr(ed))
            val before = currentInputConnection?.let { ic ->
                try { ic.getTextBeforeCursor(3000, 0)?.toString() } catch (_: Exception) { null }
            } ?: ""
            dump.append(",\"edBefore\":").append(jstr(before))
            dump.append("}")
            File(cacheDir, "sf_dump.json").writeText(dump.toString())
            Log.i(TAG_DEBUG, "dump ok ${dump.length}B")
        } catch (e: Exception) { Log.e(TAG_DEBUG, "dump failed", e) }
    }

    /** 在键盘视图线程上同步写 dump，最多等待 5 秒；已在该线程或无 handler 时直接写。 */
    private fun writeDumpSync() {
        val vh = if (::keyboardView.isInitialized) keyboardView.handler else null
        if (vh != null && vh.looper != Looper.myLooper()) {
            val latch = CountDownLatch(1)
            vh.post { try { writeDump() } catch (_: Exception) {} finally { latch.countDown() } }
            try { latch.await(5, TimeUnit.SECONDS) } catch (_: Exception) {}
        } else writeDump()
    }

    /** 在键盘视图线程上按 id 点一个键，最多等待 5 秒；未命中时记日志，并把结果记到键盘视图上。 */
    private fun tapKeyById(id: String) {
        if (id.isEmpty() || !::keyboardView.isInitialized) return
        val vh = keyboardView.handler ?: return
        val latch = CountDownLatch(1)
        var done = false
        vh.post {
            try { done = keyboardView.tapKeyById(id) } catch (_: Exception) {}
            finally { latch.countDown() }
        }
        try { latch.await(5, TimeUnit.SECONDS) } catch (_: Exception) {}
        if (!done) Log.w(TAG_DEBUG, "tapkey miss id=$id")
        if (::keyboardView.isInitialized) keyboardView.dbgLastTapKey = "$id:$done"
    }

    /**
     * Backslashes are escaped first, so the backslashes added for quotes, newlines and tabs are
     * not doubled. For example a"b becomes "a\"b" with the quotes.
     */
    private fun jstr(s: String): String {
        val t = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t")
        return "\"$t\""
    }

    /** 设置变化时重新加载设置并重建键盘。 */
    fun onSettingsChanged() {
        prefs = Prefs(this)
        val qp = prefs.quickPhrases()
        quickSet = qp.toSet()
        quickCache = qp.take(6)
        // Until the input view exists there is no keyboard view; onCreateInputView reads Prefs then.
        if (!::keyboardView.isInitialized) return
        keyboardView.adjustable = prefs.adjustable
        keyboardView.dark = prefs.isDark(this)
        keyboardView.themeIndex = prefs.themeIndex
        keyboardView.hand = prefs.hand
        keyboardView.glideEnabled = !latinMode && prefs.shape != "qwerty" && prefs.shape != "sp26" && prefs.shape != "sp12"
        keyboardView.debugTouchLog = debugAutomation
        keyboardView.candScale = prefs.candScale
        keyboardView.keyScale = prefs.keyScale
        rootView?.let { applyImeHeight(it); it.requestLayout() }
        rebuild()
    }

    // ---- 用户词典：内存词库 + 持久化 ----

    /**
     * 从持久化设置与解码器中移除用户短语。
     */
    fun removeUserPhrase(phrase: String) {
        prefs.removePhrase(phrase)
        try { getDecoder().removeCustomWord(phrase) } catch (_: Exception) {}
    }

    /**
     * 添加用户短语（至少 2 个字符）；写入解码器成功时返回 true。
     */
    fun addUserPhrase(phrase: String, count: Int = 1): Boolean {
        if (phrase.length < 2) return false
        prefs.addPhrase(phrase, count)
        return try {
            getDecoder().addCustomWord(phrase, phraseFreqOf(maxOf(1, count)))
            true
        } catch (_: Exception) { false }
    }

    /**
     * Creates keyboardView, which other methods guard with isInitialized, and wires every view
     * callback to the handlers below. The insets listener applies the height again whenever window
     * insets change.
     */
    override fun onCreateInputView(): View {
        val root = layoutInflater.inflate(R.layout.ime_container, null)
        rootView = root
        keyboardView = root.findViewById(R.id.keyboardView)
        applyImeHeight(root)
        root.setOnApplyWindowInsetsListener { v, ins ->
            applyImeHeight(v); ins   // 窗口变化时重新应用键盘高度
        }
        // 快捷短语：集合用于判断，前 6 条缓存
        val qp = prefs.quickPhrases()
        quickSet = qp.toSet()
        quickCache = qp.take(6)
        keyboardView.adjustable = prefs.adjustable
        keyboardView.dark = prefs.isDark(this)
        keyboardView.themeIndex = prefs.themeIndex
        keyboardView.hand = prefs.hand
        keyboardView.debugTouchLog = debugAutomation
        // 区域变化 → 记录宽度并全量重建
        keyboardView.onAreaChanged = { w, _ -> lastWidth = w; rebuild() }
        keyboardView.onOffsetSaved = { id, dx, dy -> prefs.setOffset(id, dx, dy) }
        keyboardView.onKeyTap = { onKey(it) }
        keyboardView.onSymNumLongPress = { lockSymPanel() }
        keyboardView.onLetterLongPress = { onLetterLongPress(it) }
        // 滑行输入：拉丁模式及 qwerty / sp26 / sp12 布局下关闭
        keyboardView.onGlideStart = { glideBegin(it) }
        keyboardView.onGlideLetter = { glideAppend(it) }
        keyboardView.onGlideEnd = { glideFinish(it) }
        keyboardView.glideEnabled = !latinMode && prefs.shape != "qwerty" && prefs.shape != "sp26" && prefs.shape != "sp12"
        // 候选绘制完成后写出调试 dump
        keyboardView.onCandDrawn = { writeDump() }
        keyboardView.onHandSwitch = { switchHand() }
        keyboardView.onCapsLock = { lockCaps() }
        keyboardView.onUndo = { undo() }
        keyboardView.onKeyboardMoved = { u -> prefs.kbdPos = u }
        keyboardView.onKeyboardMovedX = { u -> prefs.kbPosX = u }   // 水平位置持久化
        keyboardView.keyScale = prefs.keyScale
        keyboardView.onKeyScaleChange = { s -> prefs.keyScale = s; rebuild() }
        keyboardView.onPointerModeChanged = { on ->
            // 鼠标模式：服务可用时提示用法，不可用时弹窗引导；关闭时提示已退出
            val svcOk = keyboardView.pointerSvcAvailable
            if (on && svcOk) Toast.makeText(this, "鼠标模式：拖动移动光标（全屏可达），轻点点击；再点\uD83D\uDDB1键退出", Toast.LENGTH_SHORT).show()
            else if (on) showPointerSvcDialog()
            else Toast.makeText(this, "已退出鼠标模式", Toast.LENGTH_SHORT).show()
        }
        keyboardView.onPointerGestureFailed = {
            Toast.makeText(this, "点击未生效：请到 设置 → 无障碍 → 启用「箪指输入法 · 屏幕鼠标」", Toast.LENGTH_LONG).show()
        }
        keyboardView.onCandidatePage = { nextCandidatePage() }
        keyboardView.onCandidateScroll = { scrollCandidateRows(it) }
        keyboardView.onCandExpandedChanged = { ex ->
            if (!ex) {   // 收起：滚动行复零并刷新候选栏
                candScrollRow = 0; updateBar()
            }
        }
        keyboardView.onCandidatePrev = { prevCandidatePage() }
        keyboardView.onSpaceSwipe = { back -> handleCursor(back) }
        keyboardView.onBandToggled = { _ ->
            keyboardView.requestLayout()
            rootView?.requestLayout()   // 展开/收起后立即重排
        }
        keyboardView.onOpenSettings = { openSettings() }
        // Four routes. An English prediction commits the whole word. A sentence-buffer pick
        // commits the text and clears the context. An association commits only the untyped part.
        // An indexed candidate goes through pickCandidate. Every pick also counts as a space key
        // use.
        keyboardView.onCandidatePick = { pick, text, fromComposing, isAssoc ->
            keyboardView.dbgLastPickAt = SystemClock.uptimeMillis()   // 记录选中时刻供调试 dump
            vibrateKey()   // 选字震动
            if (latinMode && !fromComposing && !isAssoc) {
                // 英文词预测：提交完整词（前缀只在候选栏，未进编辑框）→学习词频
                commitText(text)
                if (!sensitiveMode) prefs.bumpEnWord(text)
                composing = ""; enCands = emptyList()
                keyboardView.setCandidateData("", emptyList(), emptyList()); updateBar()
            } else if (fromComposing) {
                // 整句上屏：清空上下文与联想
                commitText(text)
                lastCommitted = null; prevCommitted = null; associations = emptyList(); clearPhrase()
                finishCommit()
            } else if (isAssoc && !quickSet.contains(text)) {
                // 联想词只补未输入的部分：已输"我" + 联想"我们" → 只提交"们"；
                // 已输末字与联想首字相同（如"中国" + "国人"）→ 去掉联想首字，只提交"人"
                val base = lastCommitted ?: ""
                // Examples: base "我" and text "我们" give "们"; base "中国" and text "国人" share '国' and
                // give "人". When the result would be empty, the full text is committed.
                val rem = when {
                    base.isNotEmpty() && text.startsWith(base) -> text.removePrefix(base)
                    base.isNotEmpty() && base.last() == text.first() -> text.drop(1)
                    else -> text
                }
                commitText(rem.ifEmpty { text })
                if (!sensitiveMode) prefs.bumpWord(text)
                afterCommitWord(text, committed = rem.ifEmpty { text })   // 用完整 text 更新上下文；上屏部分另传
                finishCommit()
            } else if (pick >= 0 && !isAssoc) {
                // pick is an index into pageCands, the visible window, not into the full list.
                pickCandidate(pick)
            } else {
                // 其他：直接上屏并记录词频
                commitText(text)
                if (!sensitiveMode) prefs.bumpWord(text)
                afterCommitWord(text)
                finishCommit()
            }
            prefs.bumpKey("space")
            updateBar()
        }
        return root
    }

    /**
     * Resets all per-field input state first, so that applyEditorInfo can then force the symbol
     * panel or Latin mode for this field before the keys are rebuilt.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        composing = ""; clearSentence(); associations = emptyList()
        lastCommitted = null; prevCommitted = null; assocCtx = ""; ctxAfter = ""
        latinMode = false; symPanel = false; symPanelLocked = false; symPage = 0
        capsMode = CapsMode.LOWER; candScrollRow = 0
        keyboardView.capsState = 0
        clearPhrase(); clearSpState()
        val qp = prefs.quickPhrases()
        quickSet = qp.toSet()
        quickCache = qp.take(6)
        keyboardView.adjustable = prefs.adjustable; keyboardView.dark = prefs.isDark(this)
        keyboardView.themeIndex = prefs.themeIndex
        keyboardView.debugTouchLog = debugAutomation
        applyEditorInfo(info)
        updateBar(); rebuild()
    }

    /**
     * Stored counts are flushed each time an editor loses input.
     */
    override fun onFinishInput() { prefs.flush(); super.onFinishInput() }

    /**
     * Only CJK Unified Ideographs (U+4E00 to U+9FFF) count as context. ctxAfter takes at most two
     * such characters after the cursor. assocCtx is refreshed from the 16 characters before the
     * cursor only when a character follows the cursor. Suggestions are recomputed only while
     * nothing is composing in Chinese mode, and that call may wait for the dictionary to load.
     */
    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        if (!::keyboardView.isInitialized) return
        ctxAfter = try {
            currentInputConnection?.getTextAfterCursor(2, 0)
                ?.filter { it.code in 0x4E00..0x9FFF }?.toString() ?: ""
        } catch (_: Exception) { "" }
        if (ctxAfter.isNotEmpty()) {
            val before = try {
                currentInputConnection?.getTextBeforeCursor(16, 0)
                    ?.filter { it.code in 0x4E00..0x9FFF }?.toString() ?: ""
            } catch (_: Exception) { "" }
            if (before.isNotEmpty()) assocCtx = before.takeLast(16)
        }
        if (composing.isEmpty() && !latinMode && !symPanel) {
            val pred = assocCtx.takeLast(2)
            if (pred.isNotEmpty() || ctxAfter.isNotEmpty()) {
                associations = getDecoder().getAssociations(pred, ctxAfter, 12, prefs.tailAssoc,
                    prevCommitted?.takeIf { it.isNotEmpty() && !(it[0] in 'a'..'z' || it[0] in 'A'..'Z') })
                updateBar()
            }
        }
    }

    /**
     * Decides, per editor, whether learning is off, whether the symbol panel opens locked, whether
     * Latin mode starts, and which label the enter key shows.
     */
    private fun applyEditorInfo(info: EditorInfo?) {
        sensitiveMode = false
        // Defaults before the null check: no editor action, and the sensitive flag is cleared.
        editorAction = EditorInfo.IME_ACTION_NONE
        keyboardView.enterLabel = "回车"
        if (info == null) return
        val cls = info.inputType and InputType.TYPE_MASK_CLASS
        val vari = info.inputType and InputType.TYPE_MASK_VARIATION
        // password variations
        sensitiveMode = vari == InputType.TYPE_TEXT_VARIATION_PASSWORD || vari == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD ||
            vari == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
        // Under debug automation, learning is off in every field unless the learn command turned
        // it back on.
        if (debugAutomation && !learnOverride) sensitiveMode = true
        // number, phone and datetime classes
        when (cls) {
            // Number, phone and date fields open the symbol panel locked, so a typed symbol does
            // not close it.
            InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE, InputType.TYPE_CLASS_DATETIME -> { symPanel = true; symPanelLocked = true }
        }
        // URI and e-mail variations
        when (vari) {
            InputType.TYPE_TEXT_VARIATION_URI, InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
            InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS -> latinMode = true
        }
        // IME_MASK_ACTION; unlisted actions keep the plain "回车" label, as do multi-line text
        // fields, where sendEnter inserts a newline.
        val action = info.imeOptions and EditorInfo.IME_MASK_ACTION
        editorAction = action
        // Same multi-line test as sendEnter, so the label and the enter behaviour agree.
        val multi = (info.inputType and android.text.InputType.TYPE_CLASS_TEXT) != 0 &&
            (info.inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        keyboardView.enterLabel = if (multi) "回车" else when (action) {
            EditorInfo.IME_ACTION_GO -> "前往"
            EditorInfo.IME_ACTION_SEARCH -> "搜索"
            EditorInfo.IME_ACTION_SEND -> "发送"
            EditorInfo.IME_ACTION_NEXT -> "下一项"
            EditorInfo.IME_ACTION_DONE -> "完成"
            else -> "回车"
        }
    }

    /**
     * Cycles through five shapes. An unknown shape, including "triangle" or "t9", restarts at
     * qwerty; for example "normal" at index 4 goes to (4+1) % 5 = 0, qwerty.
     */
    private fun cycleShape() {
        val order = listOf("qwerty", "sp26", "sp12", "semicircle", "normal")
        val names = mapOf("qwerty" to "26键全拼", "sp26" to "26键双拼",
            "sp12" to "12键声韵双拼", "semicircle" to "侧边半圆·双字母", "normal" to "普通模式")
        val idx = order.indexOf(prefs.shape)
        val next = order[(if (idx < 0) 0 else (idx + 1) % order.size)]
        prefs.shape = next
        onSettingsChanged()
        Toast.makeText(this, "键盘形态：${names[next]}（长按设置键进入设置页）", Toast.LENGTH_SHORT).show()
    }

    /**
     * A service has no task of its own, so the activity is started with FLAG_ACTIVITY_NEW_TASK.
     */
    private fun openSettings() {
        try {
            val intent = Intent(this, SettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e(TAG_DEBUG, "openSettings failed", e)
        }
    }

    /**
     * Only one dialog at a time. The input-method dialog window type lets the service show it
     * above the app.
     */
    private fun showPointerSvcDialog() {
        if (pointerDialog?.isShowing == true) return
        val d = AlertDialog.Builder(this)
            .setTitle("启用屏幕鼠标服务")
            .setMessage("在键盘外点击屏幕需要「箪指输入法 · 屏幕鼠标」无障碍服务。\n\n" +
                "启用路径：设置 → 无障碍 → 箪指输入法 · 屏幕鼠标。")
            .setPositiveButton("去开启") { _, _ ->
                try {
                    startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
            .setNegativeButton("暂不", null)
            .create()
        d.window?.setType(WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG)
        d.show(); pointerDialog = d
    }

    /**
     * The keyboard never takes the full-screen extract mode.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!::keyboardView.isInitialized) return
        rootView?.let { applyImeHeight(it); it.requestLayout() }
        keyboardView.dark = prefs.isDark(this)
        rebuild()
    }

    /**
     * Sets the window height. Landscape uses 52% of the screen height minus the navigation bar.
     * Portrait non-normal shapes use the full screen height. Portrait "normal" sizes from the
     * keys; for example a long side of 2400 gives 600, clamped to 560, and with keyScale 1 and a
     * 120 px bar the height is (560+95)/0.92 + 120, or 831 px.
     */
    private fun applyImeHeight(root: View) {
        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val screenH = resources.displayMetrics.heightPixels
        var h = if (landscape) (screenH * 0.52f).toInt() else screenH
        var nav = root.rootWindowInsets?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) it.getInsets(WindowInsets.Type.navigationBars()).bottom
            else @Suppress("DEPRECATION") it.systemWindowInsetBottom
        } ?: 0
        // Fallbacks when the insets report no bar: first the gap between the maximum window height
        // and the display height, then the system navigation_bar_height dimension.
        if (nav <= 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val maxH = wm.maximumWindowMetrics.bounds.height()
                if (maxH > screenH) nav = maxH - screenH
            } catch (_: Exception) {}
        }
        if (nav <= 0) {
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
                .takeIf { it > 0 }?.let { nav = resources.getDimensionPixelSize(it) }
        }
        if (landscape) h -= nav
        // portrait normal mode sizes the window from the keyboard content height
        if (!landscape && ::keyboardView.isInitialized &&
            shapeToMode(prefs.shape) == LayoutMode.NORMAL) {
            val m = resources.displayMetrics
            val contentH = maxOf(m.widthPixels, m.heightPixels) * 0.25f
            val clamped = contentH.coerceIn(240f, 560f)
            h = ((keyboardView.keyScale * clamped + 95f) / 0.92f).toInt() + nav
        }
        if (::keyboardView.isInitialized) {
            // A change in the bottom inset triggers a posted rebuild, so keys are laid out again
            // against the new inset after this layout pass.
            val insetAdj = keyboardView.bottomInsetPx != nav.toFloat()
            keyboardView.bottomInsetPx = nav.toFloat()
            if (insetAdj) keyboardView.post { if (::keyboardView.isInitialized) rebuild() }
        }
        root.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            h)
        try { window?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, h) } catch (_: Exception) {}
    }

    override fun onWindowShown() {
        super.onWindowShown()
        rootView?.let { applyImeHeight(it); it.requestLayout() }
    }

    /**
     * When the view reports an area top inside its own height, only the region the view builds
     * takes touches and the rest passes to the app below; otherwise the whole frame is touchable.
     * In no-avoid mode the content and visible tops are set to the full window height, so the app
     * is not resized. Otherwise they are set to the area top when it is positive, and a top of 0
     * keeps the values from super.
     */
    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        val kv = if (::keyboardView.isInitialized) keyboardView else null
        val avoid = kv?.insetsTopY() ?: 0
        // 诊断：记录本次 onComputeInsets 的调用次数 + 最终返回的顶部 insets
        kv?.let {
            it.dbgInsetsCalls++
            it.dbgLastInsetsTop = avoid
            it.dbgLastInsetsAt = android.os.SystemClock.uptimeMillis()
        }
        // 只有键盘自己给出的区域接收触摸，其余触摸交给下方的 App 窗口
        if (kv != null && avoid in 0 until kv.height) {
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
            kv.buildTouchableRegion(outInsets.touchableRegion)
            if (outInsets.touchableRegion.isEmpty) {
                // 区域为空时兜底：从顶边到 view 底部整块可触
                outInsets.touchableRegion.set(0, avoid, kv.width, kv.height)
            }
        } else {
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_FRAME
        }
        val rv = rootView
        if (rv != null && prefs.noAppAvoid) {
            // 不避让模式：内容区顶边设为整个窗口高度，App 不因键盘调整布局
            val chrome = rv.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
            outInsets.contentTopInsets = chrome
            outInsets.visibleTopInsets = chrome
            return
        }
        val contentTop = kv?.insetsTopY() ?: 0   // 与 touchableRegion 顶边一致
        if (contentTop > 0) {
            outInsets.contentTopInsets = contentTop
            outInsets.visibleTopInsets = contentTop
        }
    }

    // ── 重建键盘 ──────────────────────────────────────────────
    private fun rebuild() {
        if (!::keyboardView.isInitialized) return
        // view 尚未测量出尺寸时跳过
        val vw = keyboardView.measuredWidth
        val vh = keyboardView.measuredHeight
        if (vw <= 0 || vh <= 0) return
        val mode = shapeToMode(prefs.shape)
        val isN = (mode == LayoutMode.NORMAL)
        val orient = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Orientation.LANDSCAPE else Orientation.PORTRAIT
        // Key frequency data read from prefs, passed to LayoutEngine.build as the key order.
        val order = com.syririx.ime.keyboard.FrequencyData.order(prefs)

        // NORMAL：按屏幕长边的 1/4 取键区高度；其他模式：键盘可用高度减去把手与候选区
        val keyH = if (isN)
            (maxOf(resources.displayMetrics.widthPixels,
                   resources.displayMetrics.heightPixels) * 0.25f).coerceIn(240f, 560f)
        else ((keyboardView.effHeightPx() - keyboardView.handleHeightPx()
            - keyboardView.candBandHeightPx() - 12f).coerceIn(120f, 824f))
        // 按缩放比例得到键区高度；NORMAL 不超过去掉把手后的可用高度
        val availH = if (isN)
            (keyboardView.keyScale * keyH).coerceAtMost(
                keyboardView.effHeightPx() - keyboardView.handleHeightPx() - 8f)
        else keyboardView.keyScale * keyH
        // Two-letter keys are built only for shapes other than QWERTY, SP26, SP12 and NORMAL, only
        // off the symbol panel, and only when the dualKeys setting is on.
        val keys = LayoutEngine.build(
            mode, prefs.hand, orient, order,
            if (isN) minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).toFloat()
            else vw * keyboardView.keyScale, availH, prefs.getOffsets(),
            symPanel, symPage,
            dual = prefs.dualKeys && !symPanel
                    && mode != LayoutMode.QWERTY && mode != LayoutMode.SP26
                    && mode != LayoutMode.SP12 && mode != LayoutMode.NORMAL,
            symLocked = symPanelLocked
        )

        // 中/英键：显示当前语言在前
        if (!symPanel) keys.find { it.id == "cnen" }?.label = if (latinMode) "英/中" else "中/英"
        // 换手键：右手模式显示 "左/右"，否则显示 "右/左"
        keys.find { it.id == "handswitch" }?.label =
            if (prefs.hand == Hand.RIGHT) "左/右" else "右/左"

        keyboardView.applyKeys(keys)
        // NORMAL 模式候选条位于按键上方
        keyboardView.candAboveKeys = isN
        // NORMAL：垂直恒底；竖屏水平居左，横屏按 kbPosX
        if (isN) {
            keyboardView.unitY = 1f
            keyboardView.unitX = if (orient == Orientation.PORTRAIT) 0f else prefs.kbPosX
        } else if (orient == Orientation.PORTRAIT) {
            keyboardView.unitY = prefs.kbdPos
            keyboardView.unitX = prefs.kbPosX
        } else {
            keyboardView.unitY = prefs.kbdPos
            keyboardView.unitX = prefs.kbPosX
        }
        if (mode == LayoutMode.SP12 && latinMode) {
            // SP12 英文：禁用 F:10–F:12 三个键
            for (k in keys) {
                if (k.id == "F:10" || k.id == "F:11" || k.id == "F:12") {
                    k.enabled = false
                }
            }
        }
        // 字母长按只在 26 键中文的字母页启用
        keyboardView.letterLongEnabled = (mode == LayoutMode.SP26) && !latinMode && !symPanel
        // Always off after a rebuild.
        keyboardView.gridMode = false
        // 六边形类布局按键位距离计算邻键，其余布局不设动态邻键
        getDecoder().setDynamicNeighbors(
            if (mode == LayoutMode.QWERTY || mode == LayoutMode.SEMICIRCLE
                || mode == LayoutMode.TRIANGLE || mode == LayoutMode.NORMAL) buildHexNeighborMap(keys) else null
        )
        // 非左手模式候选条右对齐
        keyboardView.candAlignEnd = (prefs.hand != Hand.LEFT)
        // 把实际最大键半径写回设置，并写出诊断信息
        val realR = keys.maxOfOrNull { if (it.hexR > 0) it.hexR else it.radius } ?: prefs.keyRadiusPx
        // Uses hexR where a key has one, otherwise its radius. When no keys were built, the stored
        // value is kept.
        prefs.keyRadiusPx = realR
        writeDump()
    }

    /**
     * Maps each letter key's first character to nearby letters, nearest first, with the key's
     * corner letter placed ahead of them. A key counts as near when its centre lies within 1.9
     * radii for hex keys or 2.3 for others; for example a hex radius of 50 px gives 95 px. When
     * two keys share a character, the key processed later overwrites the earlier entry.
     */
    private fun buildHexNeighborMap(keys: List<KeyModel>): Map<Char, List<Char>> {
                val hk = keys.filter { it.type == KeyType.LETTER }
        
        // 基于物理距离计算每个字母键的近邻，按距离排序
        val rawMap = HashMap<Char, List<Char>>()
        for(k in hk) {
            val charLabel = k.label.lowercase().firstOrNull() ?: continue
            val kHexR = if (k.hexR > 0) k.hexR else k.radius
            // 邻接判定半径：六边形键 1.9 倍，其余 2.3 倍
            val edgeDist = kHexR * (if (k.hexR > 0) 1.9f else 2.3f) 
            
            val ns = mutableListOf<Pair<Float, Char>>()
            for (kk in hk) {
                if (kk.id == k.id) continue
                val dx = kk.cx - k.cx
                val dy = kk.cy - k.cy
                val distSq = dx * dx + dy * dy
                if (distSq <= edgeDist * edgeDist) {
                    val nChar = kk.label.lowercase().firstOrNull() ?: continue
                    ns.add(Pair(Math.sqrt(distSq.toDouble()).toFloat(), nChar))
                }
            }
            // 按距离从小到大排序
            if (ns.size > 1) ns.sortWith(NeighborDistanceComparator())
            
            // 为主键提取邻居列表（角标字符在前）
            val uniqueNs = LinkedHashSet<Char>()
            if (k.altLabel.isNotEmpty()) {
                k.altLabel.lowercase().firstOrNull()?.let { uniqueNs.add(it) }
            }
            for (pair in ns) uniqueNs.add(pair.second)
            if (uniqueNs.isNotEmpty()) rawMap[charLabel] = uniqueNs.toMutableList()
            
            // 双向邻接：带角标的键，其角标字符也以该键字符及同一组近邻为邻居
            if (k.altLabel.isNotEmpty()) {
                // The corner letter gets the main letter first and then the same neighbours. A
                // later key whose main letter is this corner letter replaces this entry.
                val altCharLabel = k.altLabel.lowercase().firstOrNull()
                if (altCharLabel != null && altCharLabel != charLabel) {
                    val altUniqueNs = LinkedHashSet<Char>()
                    altUniqueNs.add(charLabel) // 反向连通
                    for (pair in ns) altUniqueNs.add(pair.second)
                    rawMap[altCharLabel] = altUniqueNs.toMutableList()
                }
            }
        }
        return rawMap
    }

    
    /**
     * Moves the keyboard to the bottom and saves that position. It does not rebuild the keys.
     */
    private fun resetPosition() {
        keyboardView.unitY = 1f
        prefs.kbdPos = 1f
        android.widget.Toast.makeText(
            this, "键盘已复位到底部（可拖动顶部把手条移动）", android.widget.Toast.LENGTH_SHORT
        ).show()
    }


    // ── Helpers ───────────────────────────────────────────────
    private fun shapeToMode(shape: String) = when (shape) {
        "normal"     -> LayoutMode.NORMAL
        "qwerty"     -> LayoutMode.QWERTY
        "t9"         -> LayoutMode.QWERTY
        "sp12"       -> LayoutMode.SP12
        "sp26"       -> LayoutMode.SP26
        "triangle"   -> LayoutMode.TRIANGLE
        else         -> LayoutMode.SEMICIRCLE
    }

    // 滑动起始键：与已发拼音末字母相同则去掉该字母后重打；已包含则忽略；否则追加
    private fun glideBegin(k: KeyModel) {
        // Two-letter keys: a glide enters its keys through the same two-letter path as taps.
        if (isDual && !latinMode && !symPanel) { handleDualKeyTap(k); return }
        val ch = k.label.lowercase().firstOrNull()?.toString() ?: return
        if (sentPinyin.endsWith(ch)) {
            sentPinyin = sentPinyin.dropLast(1)
            associations = emptyList()
            candScrollRow = 0
            refreshCandidates()
            syncComposing()
            handleChar(ch)
            return
        }
        if (sentPinyin.contains(ch)) return
        handleChar(ch)
    }

    // 滑动经过的键：追加其首字母
    private fun glideAppend(k: KeyModel) {
        if (isDual && !latinMode && !symPanel) { handleDualKeyTap(k); return }
        val ch = k.label.lowercase().firstOrNull()?.toString() ?: return
        handleChar(ch)
    }

    // 滑动结束：路径至少两键且开启自动上屏时，首候选覆盖全部已发拼音则直接上屏
    private fun glideFinish(size: Int) {
        if (size < 2 || sentPinyin.isEmpty()) return
        if (!prefs.glideAutoCommit) return
        if ((candPinyinLen.firstOrNull() ?: 0) >= sentPinyin.length && candidates.isNotEmpty())
            pickCandidate(0)
    }

    /**
     * Gives feedback, then feeds auto hand detection with the key's x-centre as a fraction of the
     * width, skipping sensitive fields. It switches hands only when the suggestion differs from
     * both the current hand and the last suggestion. Letters are checked in priority order: sp12,
     * then sp26, then two-letter keys, then plain characters.
     */
    private fun onKey(key: KeyModel) {
        if (prefs.vibrateLevel > 0) vibrateKey()
        playClick()
        if (debugAutomation) Log.i(TAG_DEBUG, "KEY tap id=${key.id} label=${key.label} type=${key.type} composing=[$composing]")
        // 左右手自动识别
        if (prefs.autoDetect && lastWidth > 0 && !sensitiveMode &&
            (key.type == KeyType.LETTER || key.type == KeyType.SPACE || key.type == KeyType.DELETE)) {
            detector.add(key.cx / lastWidth)
            detector.suggest()?.let { s -> if (s != prefs.hand && s != lastSuggested) {
                switchHand(); lastSuggested = s } }
        }
        when (key.type) {
            KeyType.LETTER, KeyType.SYM -> {
                if (key.type == KeyType.LETTER && isSp12() && !symPanel) { if (latinMode) handleSp12Latin(key.id) else handleSp12Key(key.id); return }
                // sp26：中文模式把字母送入双拼缓冲；须先于 isDual 判断
                if (key.type == KeyType.LETTER && isSp26() && !latinMode && !symPanel) { handleSp26(key.label.lowercase().firstOrNull()?.toString().orEmpty()); return }
                if (key.type == KeyType.LETTER && isDual && !latinMode && !symPanel) { handleDualKeyTap(key); return }
                // 有副标且本次点中副字时取副字（英文大写态转大写），否则取主字
                val ch = if (key.altLabel.isNotEmpty())
                    if (keyboardView.lastTapAlt)
                        // Uppercasing the corner letter here does not consume SHIFT_ONCE;
                        // handleChar applies and clears it.
                        if (capsMode != CapsMode.LOWER && latinMode) key.altLabel.uppercase() else key.altLabel
                    else key.label
                else key.label
                handleChar(ch)
            }
            KeyType.SPACE -> handleSpace()
            KeyType.DELETE -> handleDelete()
            KeyType.SWITCH_CN_EN -> handleCnEn()
            KeyType.SWITCH_SYM_NUM -> handleSym()
            KeyType.CAPS -> handleCaps()
            KeyType.HANDSWITCH -> switchHand()
            KeyType.ENTER -> handleEnter()
            KeyType.SETTINGS -> cycleShape()
            KeyType.PUNCT -> handlePunct(key)
            KeyType.CURSOR -> handleCursor(key.id == "curleft")
            KeyType.MOUSE -> keyboardView.togglePointerMode()
            KeyType.PAGE_NEXT -> nextCandidatePage()
            KeyType.POSITION -> resetPosition()
            KeyType.HIDE -> requestHideSelf(0)
            else -> {}
        }
    }

    // 大写键三段循环：小写 → 首字母大写 → 全大写（再点取消）；中文模式下先切到英文
    private fun handleCaps() {
        capsMode = when (capsMode) {
            CapsMode.LOWER -> CapsMode.SHIFT_ONCE
            CapsMode.SHIFT_ONCE -> CapsMode.CAPS_LOCK
            CapsMode.CAPS_LOCK -> CapsMode.LOWER
        }
        if (!latinMode && !symPanel) handleCnEn()
        updateCapsKey()
        val tip = when (capsMode) {
            CapsMode.LOWER -> "小写"
            CapsMode.SHIFT_ONCE -> "首字母大写"
            CapsMode.CAPS_LOCK -> "全大写（再按取消）"
        }
        Toast.makeText(this, tip, Toast.LENGTH_SHORT).show()
    }
    // 直接进全大写（Caps Lock）；中文模式下先切到英文
    fun lockCaps() {
        capsMode = CapsMode.CAPS_LOCK
        if (!latinMode && !symPanel) handleCnEn()
        updateCapsKey()
        Toast.makeText(this, "全大写锁定", Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns from the symbol panel. On sp12 it takes the first visible candidate. On sp26 a lone
     * pending key is closed to its first syllable. With nothing pending, enter goes to the editor;
     * otherwise Latin commits its letters, Chinese commits the first visible candidate, or, with
     * none, the confirmed words plus the raw pinyin.
     */
    private fun handleEnter() {
        // 符号面板：回车返回主键盘
        if (symPanel) { symPanel = false; symPage = 0; rebuild(); return }
        // sp12：有候选时回车确认首个候选，否则发送回车
        if (isSp12() && !latinMode) { if (pageCands.isNotEmpty()) pickCandidate(0) else sendEnter(); return }
        // sp26：缓冲只剩一个键时按其首个音节收入，然后清空缓冲
        if (isSp26() && sp26Buf.isNotEmpty()) {
            if (sp26Buf.length == 1) {
                val syls = Shuangpin.decode26(sp26Buf[0], null)
                if (syls.isNotEmpty()) { sp26Syls.add(syls[0]); sp26LastAlts = listOf(syls[0]) }
            }
            sp26Buf = ""; refreshSp26()
        }
        if (sentPinyin.isEmpty() && sentStack.isEmpty() && composing.isEmpty()) { sendEnter(); return }
        if (latinMode) { commitText(composing); finishCommit() }
        else if (pageCands.isNotEmpty()) pickCandidate(0)            // 上屏首候选
        else { commitText(sentCommittedText() + sentPinyin); finishCommit() }   // 无候选：上屏已发拼音累积段
        updateBar()
    }

    private fun handlePunct(key: KeyModel) {
        val s = key.label
        val full = when (s) { "。"->"。"; "，"->"，"; "？"->"？"; else -> key.label }
        val half = when (s) { "。"->"."; "，"->","; "？"->"?"; else -> key.label }
        // Half-width forms are used on the symbol panel, in Latin mode, and after a printable
        // non-space ASCII character.
        val ch = if (symPanel || latinMode || prevCharIsAscii()) half else full
        // 标点上屏前清空联想与词组状态
        lastCommitted = null; associations = emptyList(); clearPhrase()
        val ic = currentInputConnection
        if (composing.isEmpty() && ic != null && !latinMode && !symPanel) {
            // An opening symbol commits its pair. After the commit the selection end sits after
            // the closer, so end - 1 places the cursor between the two. Because straight quotes
            // are openers, the step-over check below only applies to closers that are not openers,
            // such as ")" or "】".
            val close = closeFor(ch)
            if (close != null) {
                // 补闭对标点上屏并把光标放到中间
                commitText(ch + close)
                ic.getExtractedText(ExtractedTextRequest(), 0)?.let {
                    val abs = it.startOffset + it.selectionEnd - 1
                    ic.setSelection(abs, abs)
                }
                updateBar(); return
            }
            // 智能配对：光标后紧跟同一个闭标点时跳过不重复输入
            val et = ic.getExtractedText(ExtractedTextRequest(), 0)
            if (et != null && SMART_PAIR_VALUES.contains(ch)) {
                val sel = et.startOffset + et.selectionEnd
                val rel = sel - et.startOffset
                // If the character right after the cursor is the same closer, the cursor moves
                // past it instead of inserting a second one.
                if (rel >= 0 && rel < (et.text ?: "").length && (et.text ?: "")[rel].toString() == ch) {
                    ic.setSelection(sel + 1, sel + 1); updateBar(); return
                }
            }
        }
        commitText(ch); updateBar()
    }

    private fun closeFor(k: String): String? = SMART_PAIR[k]

    /**
     * Code points 0x21 to 0x7E are printable ASCII without the space, so a space before the cursor
     * keeps full-width punctuation.
     */
    private fun prevCharIsAscii(): Boolean {
        return try {
            val s = currentInputConnection?.getTextBeforeCursor(1, 0)?.toString().orEmpty()
            s.isNotEmpty() && s[0].code in 0x21..0x7e
        } catch (e: Exception) { false }
    }

    // 光标键移动一格：无已发拼音、上屏前缀和未定输入时移动输入框光标，否则按退格处理
    private fun handleCursor(back: Boolean) {
        if (sentPinyin.isNotEmpty() || sentStack.isNotEmpty() || composing.isNotEmpty()) { handleDelete(); return }
        val ic = currentInputConnection ?: return
        val et = try { ic.getExtractedText(ExtractedTextRequest(), 0) } catch (_: Exception) { null } ?: return
        val text = et.text ?: return
        val start = (et.startOffset + et.selectionStart).coerceAtLeast(0)
        val end = (et.startOffset + et.selectionEnd).coerceIn(start, et.startOffset + text.length)
        try {
            if (back) {
                if (start > 0) ic.setSelection(start - 1, start - 1)
            } else {
                if (end < et.startOffset + text.length) ic.setSelection(end + 1, end + 1)
            }
        } catch (_: Exception) {}
    }

    // 同步大写状态到大写键（0/1/2 = 小写/单次/锁定）
    private fun updateCapsKey() { keyboardView.capsState = when (capsMode) {
        CapsMode.LOWER -> 0; CapsMode.SHIFT_ONCE -> 1; CapsMode.CAPS_LOCK -> 2 } }

    // 撤销：先请求编辑框撤销；若稍后文本未变，再删除上次上屏的 lastCommitLen 个字符
    private fun undo() {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(1024, 0)?.toString()
        try { ic.performContextMenuAction(android.R.id.undo) } catch (_: Exception) {}
        Handler(Looper.getMainLooper()).postDelayed({
            val after = currentInputConnection?.getTextBeforeCursor(1024, 0)?.toString()
            if (before != null && after == before && lastCommitLen > 0) {
                repeat(lastCommitLen) { currentInputConnection?.deleteSurroundingText(1, 0) }
            }
            lastCommitLen = 0   // the commit is undone; a second undo has nothing to remove
        }, 80)
    }

    // 发送回车：多行文本框换行；否则执行输入框的编辑动作，无动作时换行
    private fun sendEnter() {
        val ic = currentInputConnection ?: return
        val info = currentInputEditorInfo
        val multi = info != null && (info.inputType and android.text.InputType.TYPE_CLASS_TEXT) != 0 &&
            (info.inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        if (multi) { ic.commitText("\n", 1); return }
        if (((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION).let { it == EditorInfo.IME_ACTION_NONE || it == EditorInfo.IME_ACTION_UNSPECIFIED }) { ic.commitText("\n", 1); return }
        ic.performEditorAction((info?.imeOptions ?: 0) and EditorInfo.IME_MASK_ACTION)
    }

    // 按键震动：强度 0 关，1 为 8ms，2 为 14ms
    private fun vibrateKey(ms: Long = if (prefs.vibrateLevel >= 2) 14L else 8L) {
        if (prefs.vibrateLevel <= 0) return
        try {
            val vib = getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                vib.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
            else @Suppress("DEPRECATION") vib.vibrate(ms)
        } catch (_: Exception) {}
    }

    // 按键提示音：强度 0 静音，1/2 对应不同音量；仅在铃声模式为正常时播放
    private fun playClick() {
        val lvl = prefs.soundLevel
        if (lvl <= 0) return
        try {
            if (soundPool == null) {
                val attrs = android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                soundPool = android.media.SoundPool.Builder().setMaxStreams(2)
                    .setAudioAttributes(attrs).build()
                clickSampleId = soundPool?.load(this, R.raw.key_click, 1) ?: 0
            }
            val am = getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager ?: return
            if (am.ringerMode != android.media.AudioManager.RINGER_MODE_NORMAL) return
            val vol = if (lvl >= 2) 1.0f else 0.45f
            soundPool?.play(clickSampleId, vol, vol, 1, 0, 1.0f)
        } catch (_: Exception) {}
    }


    private fun isSp26() = prefs.shape == "sp26"

    private fun isSp12() = prefs.shape == "sp12"

    private val isDual get() = prefs.shape == "semicircle"


    /**
     * Resets the shuangpin and two-letter state. Candidates and sentPinyin are left as they are.
     */
    private fun clearSpState() {
        sp26Buf = ""; sp26Syls.clear()
        sp12Sheng = -1; sp12Sets.clear()
        dualPaths.clear()
    }

    /**
     * Keys are buffered in pairs. The second key decodes the pair, keeps the first syllable and
     * remembers all readings. If no syllable matches, the two raw letters are kept as the syllable
     * and no alternatives are stored.
     */
    private fun handleSp26(ch: String) {
        if (ch.isEmpty()) return
        prefs.bumpKey("L:$ch")
        sp26Buf += ch
        if (sp26Buf.length >= 2) {
            val k1 = sp26Buf[0]; val k2 = sp26Buf[1]; sp26Buf = ""
            val syls = Shuangpin.decode26(k1, k2)
            sp26LastAlts = syls
            if (syls.isNotEmpty()) sp26Syls.add(syls[0])
            else { sp26Syls.add("$k1$k2"); sp26LastAlts = emptyList() }
        }
        refreshSp26()
    }

    /**
     * A long press enters the key's default syllable in one step, only in Chinese sp26 mode.
     */
    private fun onLetterLongPress(k: KeyModel) {
        if (!isSp26() || latinMode || symPanel) return
        val ch = k.label.lowercase().firstOrNull() ?: return
        val syl = Shuangpin.defaultSyllable(ch) ?: return
        prefs.bumpKey(k.id)
        sp26Syls.add(syl); sp26LastAlts = listOf(syl)
        refreshSp26()
    }

    /**
     * Rebuilds sentPinyin from the decoded syllables, clears everything when nothing is pending,
     * and otherwise refreshes candidates. When the last pair has several readings, up to 24 extra
     * candidates are placed before the normal ones: first two-syllable words joining the previous
     * syllable to each reading, then single characters taken in turn from each reading (a1, b1,
     * a2, b2 and so on).
     */
    private fun refreshSp26() {
        sentPinyin = sp26Syls.joinToString("")
        associations = emptyList(); candScrollRow = 0
        if (sentPinyin.isEmpty() && sentStack.isEmpty()) {
            candidates = emptyList(); candPinyinLen = emptyList()
            pageCands = emptyList(); pageLens = emptyList()
            sentenceCount = 0; composing = ""
            updateBar(); return
        }
        refreshCandidates()
        if (sp26LastAlts.size > 1) {
            val extra = LinkedHashSet<String>()
            if (sp26Syls.size >= 2) {
                val prev = sp26Syls[sp26Syls.size - 2]
                val pairWords = sp26LastAlts.mapNotNull {
                    getDecoder().exactMatches("$prev$it", 1).firstOrNull()
                }.sortedByDescending { getDecoder().logFreq(it) }
                extra += pairWords
            }
            val its = sp26LastAlts.sortedByDescending { sp12SylScore(it) }
                .map { getDecoder().singleChars(it).iterator() }
            // 轮流从各音节的单字序列中取字，凑满 24 个为止
            var progressed = true
            while (extra.size < 24 && progressed) {
                progressed = false
                for (it in its) { if (it.hasNext()) { extra += it.next(); progressed = true }
                    if (extra.size >= 24) break }
            }
            if (extra.isNotEmpty()) {
                candidates = (extra.filter { it !in candidates } + candidates).take(CAND_LIMIT)
                // After extras are added, every candidate is marked as consuming all of
                // sentPinyin, so picking one commits rather than confirming a prefix.
                candPinyinLen = List(candidates.size) { sentPinyin.length }
            }
        }
        syncComposing(); updateBar()
    }

    /**
     * An "I:" key with group 1 to 6 only stores a pending initial. An "F:" key decodes a final
     * together with that initial, or with none, and consumes the initial. Only the last two
     * syllable sets are kept.
     */
    private fun handleSp12Key(id: String) {
        if (id.startsWith("I:")) {
            val g = id.substring(2).toIntOrNull() ?: return
            if (g in 1..6) { sp12Sheng = g; updateBar() }
            return
        }
        if (!id.startsWith("F:")) return
        val yun = id.substring(2).toIntOrNull() ?: return
        val syls = Shuangpin.decode12(if (sp12Sheng in 1..6) sp12Sheng else null, yun)
        sp12Sheng = -1
        if (syls.isEmpty()) { updateBar(); return }
        sp12Sets += syls.toSet()
        while (sp12Sets.size > 2) sp12Sets.removeAt(0)
        refreshSp12()
    }

    /**
     * With two sets, each pairing of their syllables contributes its top exact word; these are
     * ranked by log frequency and cut to 20. Single characters of the last set's syllables follow,
     * best syllable first, until 480 entries. Every length is 0 because the sp12 pick path commits
     * directly.
     */
    private fun refreshSp12() {
        associations = emptyList(); candScrollRow = 0
        val cands = LinkedHashSet<String>()
        if (sp12Sets.size >= 2) {
            val s1 = sp12Sets[sp12Sets.size - 2]; val s2 = sp12Sets.last()
            val pairs = ArrayList<String>()
            for (x in s1) for (y in s2)
                pairs += getDecoder().exactMatches("$x$y", 1).firstOrNull() ?: continue
            pairs.sortByDescending { getDecoder().logFreq(it) }
            cands += pairs
            if (cands.size > 20) { val v = cands.toList(); cands.clear(); cands += v.take(20) }
        }
        for (s in listOf(sp12Sets.lastOrNull()).filterNotNull())
            for (x in s.sortedByDescending { sp12SylScore(it) }) {
                for (w in getDecoder().singleChars(x)) {
                    cands += w
                    if (cands.size >= 480) break
                }
                if (cands.size >= 480) break
            }
        candidates = cands.toList()
        candPinyinLen = List(candidates.size) { 0 }
        composing = sp12Sets.joinToString("'") { sp12TopSyllable(it) }
        updateBar()
    }

    private fun sp12TopSyllable(set: Set<String>): String =
        set.maxByOrNull { sp12SylScore(it) } ?: ""

    /**
     * Log frequency of the syllable's top exact word, or -99 when there is none. When learning is
     * allowed, 0.3 times the user counts of its first 12 single characters is added; for example
     * -6.0 plus 0.3*20 gives 0.0.
     */
    private fun sp12SylScore(syl: String): Double {
        var s = getDecoder().exactMatches(syl, 1).firstOrNull()?.let { getDecoder().logFreq(it) } ?: -99.0
        if (!sensitiveMode || learnOverride) s += 0.3 * getDecoder().singleChars(syl).take(12).sumOf { prefs.wordFreq(it) }
        return s
    }

    /**
     * Letters outside a to z are ignored, and a key with neither letter does nothing.
     */
    private fun handleDualKeyTap(key: KeyModel) {
        prefs.bumpKey(key.id)
        // 按键上的主、副两个字母
        val letters = mutableListOf<Char>()
        val c1 = key.label.lowercase().firstOrNull()
        if (c1 != null && c1 in 'a'..'z') letters += c1
        if (key.altLabel.isNotEmpty()) {
            val c2 = key.altLabel.lowercase().firstOrNull()
            if (c2 != null && c2 in 'a'..'z') letters += c2
        }
        if (letters.isEmpty()) return
        handleDualLetters(letters)
    }

    /**
     * Extends every path with every tapped letter and keeps an extension only if it is still a
     * syllable prefix. A prefix that is already a full syllable also opens a closed branch, keyed
     * with "|" so the two stay distinct. If nothing extends, the tap is ignored. Paths are capped
     * at 200 by score, and composing shows the best one.
     */
    private fun handleDualLetters(letters: List<Char>) {
        val cur = if (dualPaths.isEmpty()) listOf("" to "") else dualPaths
        val next = LinkedHashMap<String, Pair<String, String>>()
        for ((syl, pre) in cur) for (c in letters) {
            val np = pre + c
            if (np in PinyinSyllables.SYL_PREFIXES) {
                next["$syl$np"] = syl to np
                if (PinyinSyllables.isSyllable(np))
                    next["$syl$np|"] = "$syl$np" to ""  // |=新建分支（有效音节后）
            }
        }
        if (next.isEmpty()) return
        var list = next.values.toMutableList()
        if (list.size > 200)
            list = list.sortedByDescending { (s, p) ->
                getDecoder().exactMatches(s + p, 1).firstOrNull()?.let { getDecoder().logFreq(it) } ?: -99.0
            }.take(200).toMutableList()
        dualPaths = list
        val top = dualPaths.maxByOrNull { (s, p) ->
            getDecoder().exactMatches(s + p, 1).firstOrNull()?.let { getDecoder().logFreq(it) } ?: -99.0
        }
        val syl = top?.first ?: ""; val seg = top?.second ?: ""
        composing = syl + seg
        refreshDualCands()
    }

    // 双拼路径按其首个精确匹配词的词频降序，依次收集候选
    private fun refreshDualCands() {
        associations = emptyList()
        candScrollRow = 0
        val order = LinkedHashMap<String, Int>()
        val sorted = dualPaths.sortedByDescending { (done, pre) ->
            getDecoder().exactMatches("$done$pre", 1).firstOrNull()?.let { getDecoder().logFreq(it) } ?: -99.0
        }
        for ((done, pre) in sorted) {
            val full = done + pre
            var n = 0
            if (pre.isEmpty()) {
                for (c in getDecoder().exactMatches(full, 20)) {
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
                for (c in getDecoder().getCandidates(full, 20, false, false)) {
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
            } else if (getDecoder().isSingleSyllable(pre)) {
                for (c in getDecoder().getCandidates(full, 15, false, false)) {
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
                for (c in getDecoder().singleChars(pre)) {
                    if (n >= 20) break
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
            } else {
                for (c in getDecoder().getCandidates(full, 20, false, false)) {
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
            }
            if (order.size >= 480) break
        }
        candidates = order.keys.toList()
        candPinyinLen = List(candidates.size) { composing.length }
        updateBar()
    }

    // 从头逐字母重放，重建双拼路径
    private fun rebuildDualPaths(s: String) {
        dualPaths.clear()
        dualPaths.add("" to "")
        for (c in s) {
            handleDualLetters(listOf(c))
            if (dualPaths.isEmpty()) return
        }
    }

    // 12 键英文：同键 800ms 内连击循环该键字母，否则追加首字母
    private fun handleSp12Latin(id: String) {
        val letters = Shuangpin.SP12_LATIN[id] ?: return
        val now = SystemClock.uptimeMillis()
        if (composing.isNotEmpty() && now - sp12LastKeyAt < 800L && sp12LastKeyId == id) {
            val cur = composing.last().lowercaseChar().toString()
            val i = letters.indexOf(cur)
            if (i >= 0) {
                var next = letters[(i + 1) % letters.size]
                val s = composing.dropLast(1)
                if (composing.last().isUpperCase()) next = next.uppercase(Locale.ROOT)
                composing = s + next
                sp12LastKeyAt = now
                updateBar()
                return
            }
        }
        val c0 = letters[0]
        composing += when (capsMode) {
            CapsMode.LOWER -> c0
            CapsMode.SHIFT_ONCE -> {
                capsMode = CapsMode.LOWER
                updateCapsKey()
                c0.uppercase(Locale.ROOT)
            }
            CapsMode.CAPS_LOCK -> c0.uppercase(Locale.ROOT)
        }
        sp12LastKeyAt = now
        sp12LastKeyId = id
        updateBar()
    }

    /**
     * Commits an sp12 word. A bigram is learned only when both words start with something other
     * than an ASCII letter. It records the phrase, extends the CJK-only context, clears all
     * pending state and shows tail associations if that setting is on.
     */
    private fun sp12Commit(w: String) {
        commitText(w)
        if (!sensitiveMode) prefs.bumpWord(w)
        val prev = prevCommitted
        if (prev != null && prev[0] !in 'a'..'z' && prev[0] !in 'A'..'Z' &&
            w.isNotEmpty() && w[0] !in 'a'..'z' && w[0] !in 'A'..'Z' &&
            (!sensitiveMode || learnOverride)
        ) {
            getDecoder().learnBigram(prev, w)
            prefs.bumpBigram(prev, w)
        }
        // 仅非拉丁开头的提交作为上文
        prevCommitted = w.takeIf { it.isNotEmpty() && it[0] !in 'a'..'z' && it[0] !in 'A'..'Z' }
        lastCommitted = w.takeIf { it.isNotEmpty() && it[0] !in 'a'..'z' && it[0] !in 'A'..'Z' }
        recordPhrase(w)
        assocCtx = (assocCtx + w).filter { it in '\u4e00'..'\u9fff' }.takeLast(16)
        clearSpState()
        clearSentence()
        composing = ""
        candScrollRow = 0
        associations = if (prefs.tailAssoc)
            getDecoder().getAssociations(assocCtx.takeLast(2), limit = 12, tail = true, prevWord = lastCommitted)
        else emptyList()
        updateBar()
    }

    /**
     * On the symbol panel the character is committed and an unlocked panel closes. In Latin mode
     * the caps state is applied and SHIFT_ONCE ends after one letter. In Chinese mode the letter
     * joins sentPinyin and the candidates are recomputed.
     */
    private fun handleChar(ch: String) {
        if (debugAutomation) {
            Log.i(TAG_DEBUG, "char '$ch' thread=${Thread.currentThread().name}")
        }
        if (symPanel) {
            commitText(ch)
            if (!symPanelLocked) {
                symPanel = false
                symPage = 0
                rebuild()
            }
            return
        }
        lastCommitted = null
        associations = emptyList()
        candScrollRow = 0
        if (latinMode) {
            val out = when (capsMode) {
                CapsMode.LOWER -> ch
                CapsMode.SHIFT_ONCE -> {
                    capsMode = CapsMode.LOWER
                    updateCapsKey()
                    ch.uppercase(Locale.ROOT)
                }
                CapsMode.CAPS_LOCK -> ch.uppercase(Locale.ROOT)
            }
            composing += out
            candidates = emptyList()
            candPinyinLen = emptyList()
        } else {
            sentPinyin += ch
            refreshCandidates()
            prefs.bumpKey("L:$ch")
        }
        syncComposing()
        updateBar()
    }

    /**
     * Builds candidates in this order: a date or time shortcut, a pinned jianpin word, the
     * whole-sentence decode, single characters of the first syllable, exact matches, then the rest
     * ranked by scoreOf. Each candidate records how much pinyin it consumes. For example, a
     * first-syllable character for a 2-letter head syllable of a 5-letter input consumes 2
     * letters, and 3 remain pending.
     */
    private fun refreshCandidates() {
        val py = sentPinyin
        if (py.isEmpty()) {
            candidates = emptyList()
            candPinyinLen = emptyList()
            sentenceCount = 0
            return
        }
        val order = LinkedHashMap<String, Int>()
        var head = 0
        if (prefs.sentence) {
            val s = getSentenceDecoder().decode(py)
            // A sentence shorter than two characters is not shown as the head.
            if (s != null && s.length >= 2) {
                order[s] = py.length
                head = 1
            }
        }
        sentenceCount = head
        var firstSylChars: List<String> = emptyList()
        val firstSyl = getDecoder().headSyllableOf(py)
        // First-syllable characters are added only when the input is longer than one syllable.
        if (firstSyl != null && !getDecoder().isSingleSyllable(py)) {
            firstSylChars = getDecoder().singleChars(firstSyl)
            for (c in firstSylChars) order.putIfAbsent(c, firstSyl.length)
        }
        if (prefs.sentence) {
            for (c in getSentenceDecoder().firstWordCandidates(py, SENT_WORD_LIMIT)) {
                order.putIfAbsent(c.word, c.pinyinLen)
            }
        }
        if (getDecoder().isSingleSyllable(py)) {
            for (c in getDecoder().getCandidates(py, CAND_LIMIT, false, false)) order.putIfAbsent(c, py.length)
            for (c in getDecoder().singleChars(py)) order.putIfAbsent(c, py.length)
        }
        for (w in getDecoder().getCandidates(py, CAND_LIMIT, prefs.fuzzy, prefs.correct)) {
            order.putIfAbsent(w, py.length)
        }
        val headList = order.keys.take(head).toList()
        var midList: List<String> = emptyList()
        var restList: List<String> = emptyList()
        try {
            // If this step throws, all non-head candidates are simply ranked by score.
            val exact = LinkedHashSet(getDecoder().exactMatches(py, CAND_LIMIT, prefs.fuzzy))
            val tail = order.keys.drop(head).toList()
            midList = tail.filter { it in exact }
            restList = rankCandidates(tail.filter { it !in exact })
            if (debugAutomation) {
                Log.i(TAG_DEBUG, "refresh py=$py head=$head order=${order.size} exact=${exact.size} mid=${midList.size}")
            }
        } catch (e: Exception) {
            Log.e(TAG_DEBUG, "refresh exact failed, fallback", e)
            restList = rankCandidates(order.keys.drop(head).toList())
        }
        // 日期/时间/星期快捷候选
        val dynamicQuick = when (py) {
            "rq" -> SimpleDateFormat("M月d日", Locale.CHINA).format(Date())
            "sj" -> SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())
            "xq" -> SimpleDateFormat("EEEE", Locale.CHINA).format(Date())
            else -> null
        }
        // The shortcut gets the full input length, so picking it commits at once.
        if (dynamicQuick != null) order.putIfAbsent(dynamicQuick, py.length)
        val merged0 = (listOfNotNull(dynamicQuick) + headList + firstSylChars + midList + restList).distinct().take(CAND_LIMIT)
        val pinned = getDecoder().jianpinPin(py)
        val merged = if (dynamicQuick != null) {
            listOf(dynamicQuick) + (listOfNotNull(pinned) + merged0).filter { it != dynamicQuick }.distinct()
        } else if (pinned != null) {
            listOf(pinned) + merged0.filter { it != pinned }
        } else {
            merged0
        }
        candidates = merged
        // Words missing from order, such as a pinned jianpin word, consume the whole input.
        candPinyinLen = merged.map { order[it] ?: py.length }
    }

    private fun rankCandidates(list: List<String>): List<String> {
        if (list.size <= 1) return list
        return list.sortedByDescending { scoreOf(it) }
    }

    private fun scoreOf(w: String): Double =
        getDecoder().logFreq(w) * ALPHA_STATIC + prefs.wordFreq(w) * BETA_USER

    // ===== 选词 =====
    private fun pickCandidate(index: Int) {
        if (isSp12()) {
            val w = pageCands.getOrNull(index) ?: return
            sp12Commit(w); return
        }
        val word = pageCands.getOrNull(index) ?: return
        val consumed = pageLens.getOrNull(index) ?: sentPinyin.length
        if (consumed < sentPinyin.length && consumed > 0) {
            val consumedPy = sentPinyin.substring(0, consumed)
            if (isSp26()) {
                var off = 0
                val remaining = ArrayList<String>()
                for (s in sp26Syls) {
                    if (off >= consumed) remaining.add(s)
                    off += s.length
                }
                sp26Syls.clear()
                sp26Syls.addAll(remaining)
                sp26LastAlts = emptyList()
            }
            sentStack.add(word to consumedPy)
            sentPinyin = sentPinyin.substring(consumed)
            candScrollRow = 0
            refreshCandidates()
            syncComposing()
        } else {
            commitText(sentCommittedText() + word)
            if (!sensitiveMode) prefs.bumpWord(word)
            afterCommitWord(word, sentPinyin.take(consumed))
            finishCommit()
        }
    }

    // ===== 空格 / 双连空格 =====
    private fun handleSpace() {
        prefs.bumpKey("space")
        if (symPanel) { commitText(" "); return }
        if (latinMode) {
            if (composing.isNotEmpty()) {
                commitText(composing)
                if (!sensitiveMode) prefs.bumpEnWord(composing)
                recordEnPhrase(composing)
                lastCommitted = null; associations = emptyList(); finishCommit(); updateBar()
            } else doubleSpaceOrSpace()
            return
        }
        if (isSp12()) {
            sp12Sheng = -1                                 // 清掉待定声母
            if (pageCands.isNotEmpty()) pickCandidate(0) else doubleSpaceOrSpace()
            return
        }
        if (isSp26() && sp26Buf.isNotEmpty()) {            // 未补全的单个声母收尾成音节
            if (sp26Buf.length == 1) {
                val alts = Shuangpin.decode26(sp26Buf[0], null)
                if (alts.isNotEmpty()) { sp26Syls.add(alts[0]); sp26LastAlts = listOf(alts[0]) }
            }
            sp26Buf = ""; refreshSp26()
        }
        if (latinMode) {
            if (composing.isNotEmpty()) {
                commitText(composing); lastCommitted = null; associations = emptyList(); finishCommit(); updateBar()
            } else doubleSpaceOrSpace()
            return
        }
        when {
            sentPinyin.isEmpty() && sentStack.isEmpty() && composing.isEmpty() -> doubleSpaceOrSpace()
            else -> {
                if (pageCands.isNotEmpty()) pickCandidate(0)
                else { commitText(sentCommittedText() + sentPinyin); finishCommit() }
                updateBar()
            }
        }
    }

    /**
     * The first space is committed as is. A second within 350 ms adds ". " or "。" after it,
     * leaving for example " 。", and resets the timer so a third space starts over.
     */
    private fun doubleSpaceOrSpace() {
        val now = SystemClock.uptimeMillis()
        if (now - lastSpaceAt < 350 && lastSpaceAt != 0L) {
            lastSpaceAt = 0L
            commitText(if (latinMode || symPanel) ". " else "。")
        } else {
            lastSpaceAt = now
            commitText(" ")
        }
        lastCommitted = null; associations = emptyList(); updateBar()
    }

    // ===== 退格 =====
    private fun deleteBackward() {
        val ic = currentInputConnection ?: return
        val sel = try { ic.getSelectedText(0) } catch (_: Exception) { null }
        if (sel != null && sel.isNotEmpty()) { ic.commitText("", 1); return }
        ic.deleteSurroundingTextInCodePoints(1, 0)
    }

    /**
     * Deletes the innermost pending unit first. In sp12 that is the pending initial, then a
     * syllable set. In two-letter mode it is the last letter, followed by a path replay. In sp26
     * it is the pending key, then the last syllable, whose initial key becomes pending again. Then
     * pinyin letters, then confirmed words, and finally the editor text, trimming one character
     * off the association context.
     */
    private fun handleDelete() {
        prefs.bumpKey("delete")
        if (symPanel) { deleteBackward(); return }
        if (latinMode) {
            if (composing.isNotEmpty()) { composing = composing.dropLast(1); updateBar() }
            else deleteBackward()
            return
        }
        if (isSp12()) {
            when {
                sp12Sheng >= 0 -> sp12Sheng = -1
                sp12Sets.isNotEmpty() -> { sp12Sets.removeAt(sp12Sets.lastIndex); refreshSp12() }
                else -> deleteBackward()
            }
            return
        }
        if (isDual && !symPanel) {
            if (composing.isNotEmpty()) {
                composing = composing.dropLast(1)
                if (composing.isEmpty()) dualPaths.clear() else rebuildDualPaths(composing)
                refreshDualCands()
            } else deleteBackward()
            return
        }
        if (isSp26()) {
            if (sp26Buf.isNotEmpty()) {                  // 退输中声母
                sp26Buf = ""; updateBar(); return
            } else if (sp26Syls.isNotEmpty()) {           // 撤最后一个整音节 → 还原为待输声母
                val last = sp26Syls.removeAt(sp26Syls.lastIndex)
                sp26Buf = Shuangpin.shengKeyOf(last)?.toString() ?: ""
                sp26LastAlts = emptyList(); refreshSp26(); return
            }
        }
        if (sentPinyin.isNotEmpty()) {                   // 删一个拼音字母
            sentPinyin = sentPinyin.dropLast(1)
            associations = emptyList(); candScrollRow = 0
            refreshCandidates(); syncComposing(); updateBar()
        } else if (sentStack.isNotEmpty()) {            // 撤上一词，把其音节供回重选
            val (_, lastPy) = sentStack.removeAt(sentStack.lastIndex)
            sentPinyin = lastPy + sentPinyin
            associations = emptyList(); candScrollRow = 0
            refreshCandidates(); syncComposing(); updateBar()
        } else {
            deleteBackward()
            lastCommitted = null; prevCommitted = null; associations = emptyList()
            if (assocCtx.isNotEmpty()) assocCtx = assocCtx.dropLast(1)
            updateBar()
        }
    }

    // ===== 中/英切换 =====
    private fun handleCnEn() {
        if (symPanel) {
            symPanel = false; symPanelLocked = false; symPage = 0
            rebuild(); return
        }
        latinMode = !latinMode
        keyboardView.glideEnabled = !latinMode && prefs.shape != "qwerty" && prefs.shape != "sp26" && prefs.shape != "sp12"
        if (isSp12()) sp12LastKeyId = ""
        composing = ""
        enPhraseBuf.setLength(0)
        clearSentence()
        candScrollRow = 0
        updateBar()
        rebuild()
    }


    /**
     * Each press moves the unlocked panel one step. With three pages: closed, then page 1, 2, 3,
     * then closed. A locked panel closes on the next press.
     */
    private fun handleSym() {
        when {
            !symPanel -> {            // 打开第1页，非锁定
                symPanel = true; symPanelLocked = false; symPage = 0
            }
            symPanelLocked -> {       // 锁定模式再按：退出
                symPanel = false; symPanelLocked = false; symPage = 0
            }
            symPage < SYM_PAGE_COUNT - 1 -> symPage++  // 翻页
            else -> {                 // 末页后关闭
                symPanel = false; symPage = 0
            }
        }
        composing = ""
        clearSentence()
        candScrollRow = 0
        updateBar()
        rebuild()
    }

    /**
     * A locked panel stays open after symbols are typed and closes only through this key or the
     * language key.
     */
    fun lockSymPanel() {
        symPanel = true; symPanelLocked = true; symPage = 0
        composing = ""
        clearSentence()
        candScrollRow = 0
        updateBar()
        rebuild()
        Toast.makeText(this, "符号面板已锁定：再点「返回」键退出", Toast.LENGTH_SHORT).show()
    }

    // ===== 候选选中后：联想 =====
    private fun afterCommitWord(word: String, pinyin: String? = null, committed: String? = null) {
        val prev = prevCommitted
        lastCommitted = word
        if (prev != null && !(prev[0] in 'a'..'z' || prev[0] in 'A'..'Z') &&
            word.isNotEmpty() && !(word[0] in 'a'..'z' || word[0] in 'A'..'Z') &&
            (!sensitiveMode || learnOverride)
        ) {
            getDecoder().learnBigram(prev, word)
            prefs.bumpBigram(prev, word)
        }
        prevCommitted = if (word.isNotEmpty() && word[0] in '\u4e00'..'\u9fff') word else null
        val ctxWord = committed ?: word
        if (ctxWord.isNotEmpty() && !(ctxWord[0] in 'a'..'z' || ctxWord[0] in 'A'..'Z')) {
            assocCtx = (assocCtx + ctxWord).filter { it in '\u4e00'..'\u9fff' }.takeLast(16)
        }
        val ctx2 = assocCtx.takeLast(2)
        associations = getDecoder().getAssociations(ctx2, ctxAfter, 12, prefs.tailAssoc,
            if (word.isNotEmpty() && !(word[0] in 'a'..'z' || word[0] in 'A'..'Z')) word else null)
        recordPhrase(word, pinyin)
    }

    /**
     * Clearing lastSpaceAt keeps a space right after a commit from being read as a double space.
     */
    private fun finishCommit() {
        composing = ""
        clearSentence()
        candScrollRow = 0
        lastSpaceAt = 0L
        dualPaths.clear()
    }

    private fun clearSentence() {
        sentStack.clear(); sentPinyin = ""
        sp26Buf = ""; sp26Syls.clear(); sp26LastAlts = emptyList()
        enCands = emptyList()
        sp12Sheng = -1; sp12Sets.clear()
        sentenceCount = 0
        candidates = emptyList(); candPinyinLen = emptyList()
        pageCands = emptyList(); pageLens = emptyList()
    }

    // 当前整句已确认部分的文字
    private fun sentCommittedText() = sentStack.joinToString("") { it.first }

    // 中文跟手缓冲 = 已确认文字 + 当前未确定拼音
    private fun syncComposing() {
        if (!latinMode && !symPanel) composing = sentCommittedText() + sentPinyin
        if (latinMode) refreshEnCandidates()
    }


    /**
     * Joins English words committed within 6 seconds, with no separator, up to 24 characters, and
     * counts the joined string; for example "new" then "york" counts "newyork". Words with
     * characters outside printable ASCII are skipped.
     */
    private fun recordEnPhrase(word: String) {
        if (sensitiveMode && !learnOverride) return
        if (word.isEmpty() || word.any { it.code !in 0x21..0x7e }) return
        val now = SystemClock.uptimeMillis()
        if (now - lastEnPhraseAt > PHRASE_GAP_MS) enPhraseBuf.setLength(0)
        lastEnPhraseAt = now
        if (enPhraseBuf.length + word.length > 24) enPhraseBuf.setLength(0)
        enPhraseBuf.append(word)
        if (enPhraseBuf.length in 2..24) {
            prefs.bumpEnWord(enPhraseBuf.toString())
        }
    }

    private fun refreshEnCandidates() {
        if (!latinMode) return
        val cands = if (composing.isEmpty()) emptyList() else prefs.enCandidates(composing)
        enCands = cands
        if (debugAutomation) android.util.Log.i(TAG_DEBUG,
            "enCand comp=$composing dictSize=${prefs.enDict().size} -> $cands")
        keyboardView.setCandidateData(composing, cands, emptyList())
    }

    // ── 学词 ──

    /**
     * 学词频：首次 30000，每多用一次 +5000，上限 100000。
     */
    private fun phraseFreqOf(count: Int): Int {
        return ((count - 1).coerceAtLeast(0) * PHRASE_STEP_FREQ + PHRASE_BASE_FREQ).coerceAtMost(PHRASE_MAX_FREQ)
    }


    /** 短时间内连续上屏的词拼接成词组，学入自定义词库。 */
    private fun recordPhrase(word: String, pinyin: String? = null) {
        if (sensitiveMode && !learnOverride) return
        if (word.isEmpty() || word.first() in 'a'..'z' || word.first() in 'A'..'Z') return
        if (word.all { PHRASE_STOPWORDS.contains(it) }) return
        val now = android.os.SystemClock.uptimeMillis()
        if (now - lastPhraseAt > PHRASE_GAP_MS) clearPhrase()
        lastPhraseAt = now
        if (phraseBuf.length + word.length > 10) { phraseBuf.clear(); phrasePinyinBuf.clear() }
        val isMulti = word.length >= 2
        val bufHadMulti = phraseBuf.length >= 2
        phraseBuf.append(word); phrasePinyinBuf.append(pinyin ?: "")
        if (phraseBuf.length !in 2..10) return

        val phrase = phraseBuf.toString()
        val n = prefs.bumpPhrase(phrase)
        val base = if (!isMulti && !bufHadMulti)
            ((n - 1) * 500 + 3000).coerceAtMost(PHRASE_MAX_FREQ)
        else phraseFreqOf(n)
        getDecoder().addCustomWord(phrase, base,
            phrasePinyinBuf.toString().takeIf { it.length == phraseBuf.length })
    }

    private fun clearPhrase() { phraseBuf.clear(); phrasePinyinBuf.clear(); lastPhraseAt = 0 }

    // ── 手切换 ──
    private fun switchHand() {
        // The hand being left counts as suggested, so auto-detect doesn't switch straight back.
        lastSuggested = prefs.hand
        val newHand = if (prefs.hand == Hand.RIGHT) Hand.LEFT else Hand.RIGHT
        prefs.hand = newHand
        keyboardView.hand = prefs.hand
        vibrateKey()
        Toast.makeText(this, if (prefs.hand == Hand.RIGHT) "已切换为右手模式" else "已切换为左手模式", Toast.LENGTH_SHORT).show()
        rebuild()
    }

    // ── 候选条：滚动分页 ──
    // 候选区行数随键盘形制变：普通=5 行、其余=3 行。每行 candCols 个候选位（普通5/其余4）。


    private fun candCols(): Int = if (prefs.shape == "normal") 5 else 4
    private fun candRows(): Int = if (prefs.shape == "normal") 5 else 3
    /** 当前展示的候选列表（中文 candidates / 英文 enCands；符号面板时为空），用于滚动分页。 */
    private fun candActiveList():List<String> = if(symPanel) emptyList() else if(latinMode) enCands else candidates
    /**
     * For example, 30 candidates in 4 columns fill 8 rows; with 3 rows visible the last start row
     * is 5.
     */
    private fun candMaxRow(): Int { val n = candActiveList().size; if (n==0) return 0; val tr=(n + candCols()-1)/candCols(); return kotlin.math.max(0, tr-candRows()) }
    /**
     * An empty list still counts as one page. For example, 30 candidates at 12 per page give 3
     * pages.
     */
    private fun pageCount(): Int { val n = candActiveList().size; if (n==0) return 1; return kotlin.math.max(1, (n + pageSize() - 1)/pageSize()) }
    /** 普通形制每页 25 个候选；其余形制每页 CAND_PAGE 个。 */
    private fun pageSize(): Int = if (prefs.shape == "normal") 25 else CAND_PAGE
    /**
     * The page shown from row [row]. The last page's row is clamped to candMaxRow(), which lies
     * above that page's own first row, so any row at or past candMaxRow() is the last page.
     */
    private fun pageOfRow(row: Int, pc: Int): Int = if (row >= candMaxRow()) pc - 1 else (row / candRows()).coerceIn(0, pc - 1)

    /** 翻到下一页（循环）。 */
    private fun nextCandidatePage() {
        // From the middle page of three, the next page starts at row min(2*3, 5) = 5. From the
        // last page it wraps to row 0.
        val pc = pageCount()
        if (pc <= 1) return
        val cur = pageOfRow(candScrollRow, pc)
        val np = (cur+1) % pc
        candScrollRow = (np* candRows()).coerceAtMost(candMaxRow())
        updateBar()
    }
    /** 在视图线程上翻页并等待完成（最多 5 秒）。 */
    private fun nextCandidatePageSync() {
        val v = if (::keyboardView.isInitialized) keyboardView.handler else null
        if (v != null && v.looper != android.os.Looper.myLooper()) {
            val latch = java.util.concurrent.CountDownLatch(1)
            v.post { try { nextCandidatePage() } catch (e: Exception) { } finally { latch.countDown() } }
            try { latch.await(5, java.util.concurrent.TimeUnit.SECONDS) } catch (e: Exception) {}
        } else {
            nextCandidatePage()
        }
    }
    private fun prevCandidatePage() {
        val pc = pageCount()
        if (pc <= 1) return
        val cur = pageOfRow(candScrollRow, pc)
        val np = (cur-1+pc) % pc
        candScrollRow = (np* candRows()).coerceAtMost(candMaxRow())
        updateBar()
    }
    /**
     * Moves by whole rows, clamped to the first and last start rows.
     */
    private fun scrollCandidateRows(delta: Int) {
        if (delta == 0) return
        val maxRow = candMaxRow()
        if (maxRow <= 0) return
        candScrollRow = (candScrollRow + delta).coerceIn(0, maxRow)
        updateBar()
    }
    /**
     * Picks the active list and clamps the scroll row. It takes pageSize entries from row*cols,
     * with matching pinyin lengths, and sends the composing text, that slice, page numbers and
     * suggestions to the view. For example, row 5 of 30 candidates covers indices 20 to 29. A
     * pending sp12 initial is shown after "+". Quick phrases appear only when nothing else fills
     * the bar and debug automation is off.
     */
    private fun updateBar() {
        if (!::keyboardView.isInitialized) return
        val pageSize = pageSize()
        val list: List<String> = if(symPanel) emptyList() else if(latinMode) enCands else candidates
        val pc = pageCount()
        val comp = if (sp12Sheng in 1..6 && !latinMode && !symPanel) {
            val sheng = Shuangpin.SP12_SHENG[sp12Sheng]?.firstOrNull() ?: ""
            composing + "+" + sheng
        } else composing
        // 输入变化时，候选滚回第 0 行。
        if (comp != lastBarComp) { candScrollRow = 0 }
        lastBarComp = comp
        val maxRow = if (list.isEmpty()) 0 else kotlin.math.max(0, (list.size + candCols() - 1)/ candCols() - candRows())
        if (candScrollRow > maxRow) candScrollRow = maxRow
        if (candScrollRow < 0) candScrollRow = 0
        val start = (candScrollRow * candCols()).coerceAtMost(kotlin.math.max(0, list.size-1))
        val end = (start + pageSize).coerceAtMost(list.size)
        pageCands = if (list.isEmpty()) emptyList() else list.subList(start, end)
        pageLens = if (candPinyinLen.isNotEmpty() && list.isNotEmpty()) candPinyinLen.subList(start, end) else emptyList()
        val pageDisp = if (pc<=1) 0 else pageOfRow(candScrollRow, pc)
        val sc = if (candScrollRow==0) sentenceCount else 0
        val assoc: List<String> = if (composing.isEmpty() && !latinMode && !symPanel) associations else emptyList()
        val quick: List<String> = if (composing.isEmpty() && pageCands.isEmpty() && assoc.isEmpty() && !latinMode && !symPanel && !debugAutomation) quickCache else emptyList()
        keyboardView.setCandidateData(comp, pageCands, assoc + quick, pageDisp, pc, sc)
    }

    /**
     * Every commit goes through here, so undo knows its length and the debug log sees it. The log
     * keeps only its last 40000 characters.
     */
    private fun commitText(text: String) {
        currentInputConnection?.commitText(text, 1)
        lastCommitLen = text.length
        if (text.isNotEmpty()) {
            commitLog.append(text)
            if (commitLog.length > 40000) commitLog.delete(0, commitLog.length - 40000)
        }
    }

}
