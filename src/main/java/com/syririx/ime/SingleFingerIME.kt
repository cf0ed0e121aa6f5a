package com.syririx.ime

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.inputmethodservice.InputMethodService
import android.media.SoundPool
import android.util.Log
import android.view.View
import android.view.inputmethod.EditorInfo
import com.syririx.ime.detect.HandDetector
import com.syririx.ime.input.PinyinDecoder
import com.syririx.ime.input.SentenceDecoder
import com.syririx.ime.keyboard.LayoutEngine
import com.syririx.ime.model.Hand
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CountDownLatch

class SingleFingerIME : InputMethodService() {

    /** 字母键盘大小写状态：小写 / 单次大写 / 大写锁定。 */
    private enum class CapsMode { LOWER, SHIFT_ONCE, CAPS_LOCK }

    private lateinit var prefs: Prefs

    companion object {
        @Volatile private var instance: SingleFingerIME? = null
        fun getInstance(): SingleFingerIME? = instance

        private const val CAND_LIMIT = 100

        const val CMD_PORT = 38899
        const val BETA_USER = 0.6
        private const val ALPHA_STATIC = 1.0

        const val DEBUG_ACTION = "com.syririx.ime.DEBUG"
        const val DEBUG_FLAG = "sf_debug_on"
        private const val PHRASE_BASE_FREQ = 30000
        private const val PHRASE_GAP_MS = 6000L
        private const val PHRASE_MAX_FREQ = 100000
        private const val PHRASE_STEP_FREQ = 5000
        private const val SENT_WORD_LIMIT = 24

        const val TAG_DEBUG = "SFDUMP"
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
                owner.handleCmd(line!!)
                // 含 "dump" 的命令回写 sf_dump.json 内容，换行替换为空格，保证每条应答单行
                val resp = if (line!!.contains("\"dump\"")) {
                    try { File(owner.cacheDir, "sf_dump.json").readText() } catch (e: Exception) { "ok" }
                } else "ok"
                out.write(resp.replace('\n', ' ') + "\n")
                out.flush()
            }
        } catch (e: Exception) { Log.i(TAG_DEBUG, "cmdserver conn closed") }
        // 任何退出路径都关闭连接
        finally { try { c.close() } catch (ignored: Exception) {} }
    }
    }
    @Volatile private var decoderInstance: PinyinDecoder? = null
    @Volatile private var sentenceDecoderInstance: SentenceDecoder? = null
    private val dictLatch = CountDownLatch(1)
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
            sentenceDecoderInstance ?: SentenceDecoder(getDecoder()).also { sentenceDecoderInstance = it }
        }

    private var rootView: View? = null
    private var keyboardView: KeyboardView? = null
    private var detector: HandDetector? = null
    private var soundPool: SoundPool? = null
    private var composing = ""          // 当前输入中的拼音
    private var lastCommitted: String? = null   // 上一次上屏的词
    private var prevCommitted: String? = null
    private var lastWidth = 0           // 上次布局时的键盘宽度
    private var lastSuggested: Hand? = null
    private var sentenceCount = 0
    private val sentStack = ArrayList<Pair<String, String>>()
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
    private var sp12LastKeyAt = 0L

    private var candidates: List<String> = emptyList()
    private var candPinyinLen: List<Int> = emptyList()   // 各候选对应的拼音长度
    private var associations: List<String> = emptyList()
    private var candScrollRow = 0       // 候选区当前可见的起始行
    private var assocCtx = ""           // 联想上下文
    private var ctxAfter = ""
    private var lastBarComp = ""
    private var pageCands: List<String> = emptyList()
    private var pageLens: List<Int> = emptyList()
    private var quickSet: Set<String> = emptySet()
    private var quickCache: List<String> = emptyList()
    private val commitLog = StringBuilder()

    private var lastPhraseAt = 0L
    private var lastEnPhraseAt = 0L
    private var lastSpaceAt = 0L
    private var learnOverride = false
    private var sensitiveMode = false
    private val phraseBuf = StringBuilder()       // 自学短语的汉字串
    private val phrasePinyinBuf = StringBuilder() // 与 phraseBuf 对应的拼音
    private val PHRASE_STOPWORDS = "的了是我在有和就不也很吗呢吧啊呀哦嗯于对会要去行之以为着把被让给向从按照据没他她它这那"
    private var lastCommitLen = 0               // 刚上屏内容字数

    private var editorAction = EditorInfo.IME_ACTION_NONE
    private var pointerDialog: AlertDialog? = null
    private var symPanel = false               // 符号面板模式

    // 成对符号：左符号对应的右符号
    private val SMART_PAIR: Map<String, String> = mapOf(
        "(" to ")", "（" to "）", "[" to "]",
        "【" to "】", "《" to "》", "〈" to "〉",
        "「" to "」", "\"" to "\"", "'" to "'",
        "‘" to "’", "“" to "”"
    )
    private val SMART_PAIR_VALUES: Set<String> = SMART_PAIR.values.toSet()
    private var dualPaths: List<Pair<String, String>> = ArrayList()
    private var sp26Buf = ""
    private var sp26LastAlts: List<String> = emptyList()
    private val sp26Syls = ArrayList<String>()
    private var sp12Sheng = -1
    private val sp12Sets = ArrayList<Set<String>>()
    private var sp12LastKeyId = ""
    private var enCands: List<String> = emptyList()
    private val enPhraseBuf = StringBuilder()
    private val CAND_PAGE = 12                  // 候选分页：每页数量


    /**
     * 调试命令通道：cacheDir 下存在标记文件 sf_debug_on 时轮询 sf_cmd.json，
     * 改名为 sf_cmd.claimed 认领后读出内容交给 handleCmd；改名失败则删除命令文件。
     */
    private var cmdThread: Thread? = null
    private fun debugEnabled(): Boolean {
        // 可调试构建或存在标记文件时开启调试
        val flagDebuggable = (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        val on = flagDebuggable || File(cacheDir, DEBUG_FLAG).exists()
        debugAutomation = on
        return on
    }
    private fun startCmdLoop() {
        if (cmdThread?.isAlive == true) return
        val me = this
        cmdThread = Thread {
            val cmdFileLegacy = File(me.cacheDir, "sf_cmd.json")
            while (!Thread.currentThread().isInterrupted && SingleFingerIME.getInstance() === me) {
                try {
                    if (File(me.cacheDir, DEBUG_FLAG).exists()) {
                        if (cmdFileLegacy.exists()) {
                            val claimed = File(me.cacheDir, "sf_cmd.claimed")
                            if (cmdFileLegacy.renameTo(claimed)) {
                                val txt = claimed.readText(); claimed.delete()
                                if (txt.isNotBlank()) me.handleCmd(txt)
                            } else cmdFileLegacy.delete()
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
    private fun startCmdServer() {
        val me = this
        Thread {
            try {
                val ss = ServerSocket(CMD_PORT, 50, InetAddress.getLoopbackAddress())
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
        override fun onReceive(c: Context, intent: Intent?) {
            when (intent?.getStringExtra("cmd")) {
                "dump" -> writeDump()
                "reset" -> debugReset()
            }
        }
    }

}
