package com.syririx.ime

import android.content.Context
import android.content.IntentFilter
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import com.syririx.ime.detect.HandDetector
import com.syririx.ime.input.PinyinDecoder
import com.syririx.ime.input.SentenceDecoder
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

class SingleFingerIME : InputMethodService() {

    private lateinit var prefs: Prefs
    @Volatile private var decoderInstance: PinyinDecoder? = null
    @Volatile private var sentenceDecoderInstance: SentenceDecoder? = null
    /**
     * Released in the loader's finally block, so waiters also wake when loading fails; the decoder
     * fields then stay null.
     */
    private val dictLatch = CountDownLatch(1)   // 词典加载完成门闩
    private lateinit var keyboardView: KeyboardView
    private var detector: HandDetector? = null
    private var debugAutomation = false    // cacheDir/sf_debug_on 存在时写完整 dump 文件

    private val commitLog = StringBuilder()
    private var composing = ""
    private var candidates: List<String> = emptyList()
    private var latinMode = false        // 英文输入模式
    private var symPanel  = false        // 整页符号面板开关
    private var symPage   = 0            // 符号面板当前页
    private var learnOverride = false
    private var associations: List<String> = emptyList()
    private var assocCtx = ""
    private var ctxAfter = ""
    private val phraseBuf = StringBuilder()  // 累积短语缓冲
    private var sp26Buf = ""               // 整句模式缓冲
    private val sp26Syls = ArrayList<String>()  // 每音节拼音
    private var dualPaths = listOf<Pair<String, String>>()  // 双拼多路字母流
    private var sentenceCount = 0
    private var lastCommitted: String? = null  // 上一次上屏的词
    private var prevCommitted: String? = null  // 上上一次上屏的词
    private var cmdThread: Thread? = null    // 命令监听线程
    private var candScrollRow = 0            // 候选展开面板行滚动位移

    private fun tapNow(sx: Float, sy: Float) {
        if (!::keyboardView.isInitialized) return
        val kv = keyboardView
        val loc = IntArray(2); kv.getLocationOnScreen(loc)
        val lx = sx - loc[0]; val ly = sy - loc[1]
        val now = SystemClock.uptimeMillis()
        // Both events are dispatched synchronously on the caller's thread; the up is stamped 60 ms
        // after the down.
        val down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, lx, ly, 0)
        val up = MotionEvent.obtain(now, now + 60, MotionEvent.ACTION_UP, lx, ly, 0)
        try { kv.dispatchTouchEvent(down); kv.dispatchTouchEvent(up) }
        catch (_: Exception) {}
        finally { down.recycle(); up.recycle() }
    }

    private fun injectDrag(pts: List<Pair<Float, Float>>) {
        // A drag needs at least a start point and an end point.
        if (!::keyboardView.isInitialized || pts.size < 2) return
        // Screen offset is taken before posting; points are converted to view-local coordinates
        // inside the runnable.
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
                    // Timestamps are synthetic: with 3 points, moves are at t0+25 and t0+50, and
                    // the up is at t0+75.
                    val mv = MotionEvent.obtain(t0, t0 + 25L * i, MotionEvent.ACTION_MOVE, px - loc[0], py - loc[1], 0)
                    keyboardView.dispatchTouchEvent(mv); mv.recycle()
                    // Sleeps on the view thread, blocking it for 25 ms per move while the drag
                    // runs.
                    Thread.sleep(25L)
                }
                val (xe, ye) = pts.last()
                val up = MotionEvent.obtain(t0, t0 + 25L * pts.size, MotionEvent.ACTION_UP, xe - loc[0], ye - loc[1], 0)
                keyboardView.dispatchTouchEvent(up); up.recycle()
            } catch (_: Exception) {}
        }
    }

    private fun debugReset() {
        val h = if (::keyboardView.isInitialized) keyboardView.handler else null
        val act = {
            commitLog.setLength(0); composing = ""; clearSentence(); clearSpState(); candScrollRow = 0; associations = emptyList()
            lastCommitted = null; prevCommitted = null; assocCtx = ""; ctxAfter = ""
            // 清用户学习痕迹（个人词 + bigram）+ 内存 bigram
            prefs.clearPersonalWords(); prefs.clearBigrams(); decoder.clearUserBigram()
            updateBar(); rebuild()
        }
        // Runs on the view thread when attached, otherwise inline on the caller.
        if (h != null) h.post(act) else act()
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        prefs = Prefs(this)
        // Checked only once, at creation.
        debugAutomation = File(cacheDir, "sf_debug_on").exists()
        // 词典在后台线程加载，完成（或失败）后打开 dictLatch
        val customWords = prefs.customPhraseEntries()
        Thread {
            try {
                val d = PinyinDecoder(this)
                // 用户自定义短语加入词典，频次由 phraseFreqOf 给出
                for ((w, n) in customWords) d.addCustomWord(w, phraseFreqOf(n))
                sentenceDecoderInstance = SentenceDecoder(d)
                // Published last, after the sentence decoder. A reader that sees a non-null
                // decoder through this volatile write also sees sentenceDecoderInstance.
                decoderInstance = d
            } catch (t: Throwable) {
                Log.e("SFDUMP", "dict load failed", t)
            } finally {
                dictLatch.countDown()
            }
        }.apply { name = "sf-dict"; isDaemon = true; start() }
        detector = HandDetector()
        val f = IntentFilter("com.syririx.ime.DEBUG")
        try {
            // Context.RECEIVER_NOT_EXPORTED is only available from API 33.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(debugReceiver, f, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("UnspecifiedRegisterReceiverFlag")
                registerReceiver(debugReceiver, f)
            }
        } catch (_: Exception) {}
        startCmdLoop()
        if (debugEnabled()) startCmdServer()
    }

    override fun onDestroy() {
        // Registration may have failed silently, so unregistering can throw.
        try { unregisterReceiver(debugReceiver) } catch (_: Exception) {}
        prefs.flush()
        cmdThread?.interrupt(); cmdThread = null
        super.onDestroy()
        // Cleared only if no newer instance has replaced this one.
        if (instance === this) instance = null
    }

    // ============ dump ============
    private fun writeDump() {
        if (!debugEnabled()) return
        try {
            val kv = if (::keyboardView.isInitialized) keyboardView.dumpLayoutJson() else "{\"keys\":[],\"cands\":[]}"
            Log.i("SFDUMP", "DUMP $kv")
            Log.i("SFDUMP", "STATE composing=[$composing] candN=${candidates.size} sentence=$sentenceCount")
            // 仅调试自动化开启时写完整 dump 文件
            if (!debugAutomation) return
            val dump = StringBuilder()
            // Drops the closing brace of the layout JSON so the fields below extend the same
            // object. This relies on kv ending in "}", which the fallback at 146 also does.
            dump.append(kv); dump.setLength(dump.length - 1)
            dump.append(",\"commit\":").append(jstr(commitLog.toString()))
            dump.append(",\"composing\":").append(jstr(composing))
            dump.append(",\"shape\":\"").append(prefs.shape).append("\"")
            dump.append(",\"mode\":\"").append(if (symPanel) "sym" else if (latinMode) "en" else "cn").append("\"")
            dump.append(",\"symPage\":").append(symPage)
            dump.append(",\"lrn\":").append(learnOverride)
            dump.append(",\"pbuf\":").append(jstr(phraseBuf.toString()))
            dump.append(",\"sbuf\":").append(jstr(sp26Buf))
            dump.append(",\"ssyl\":").append(jstr(sp26Syls.joinToString(" ")))
            dump.append(",\"dpaths\":").append(jstr(dualPaths.joinToString(" ")))
            // 编辑框当前文本
            val ed = currentInputConnection?.let { ic ->
                try { ic.getExtractedText(null, 0)?.text } catch (_: Exception) { null }
            }?.toString() ?: ""
            dump.append(",\"editorText\":").append(jstr(ed))
            // Limited to the last 3000 characters before the cursor.
            val before = currentInputConnection?.let { ic ->
                try { ic.getTextBeforeCursor(3000, 0)?.toString() } catch (_: Exception) { null }
            } ?: ""
            dump.append(",\"edBefore\":").append(jstr(before))
            dump.append("}")
            File(cacheDir, "sf_dump.json").writeText(dump.toString())
            Log.i("SFDUMP", "dump ok ${dump.length}B")
        } catch (e: Exception) { Log.e("SFDUMP", "dump failed", e) }
    }

    /** 在键盘视图线程上同步写 dump，最多等待 5 秒；已在该线程或无 handler 时直接写。 */
    private fun writeDumpSync() {
        val vh = if (::keyboardView.isInitialized) keyboardView.handler else null
        // Posting and waiting from the view's own looper would block until the timeout, so that
        // case writes directly.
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
        // Written on the view thread and read after await; countDown/await makes the write
        // visible. On a 5 s timeout it stays false and is reported as a miss.
        var done = false
        vh.post {
            try { done = keyboardView.tapKeyById(id) } catch (_: Exception) {}
            finally { latch.countDown() }
        }
        try { latch.await(5, TimeUnit.SECONDS) } catch (_: Exception) {}
        if (!done) Log.w("SFDUMP", "tapkey miss id=$id")
        // Recorded as "$id:$done", for example "<id>:false" after a miss or timeout.
        if (::keyboardView.isInitialized) keyboardView.dbgLastTapKey = "$id:$done"
    }

    /**
     * Backslashes are escaped first, so the backslashes added by the later replacements are not
     * doubled again.
     */
    private fun jstr(s: String): String {
        val t = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\t", "\\t")
        return "\"$t\""
    }

    companion object {
        @Volatile private var instance: SingleFingerIME? = null
    }
}
