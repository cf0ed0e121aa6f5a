package com.syririx.ime

import android.content.Context
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.widget.Toast
import com.syririx.ime.detect.HandDetector
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.model.Hand
import com.syririx.ime.model.KeyModel
import com.syririx.ime.model.KeyType
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView

class SingleFingerIME : InputMethodService() {

    private lateinit var prefs: Prefs
    private lateinit var keyboardView: KeyboardView
    private lateinit var detector: HandDetector

    private var debugAutomation = false
    private var composing = ""
    // 已发送的拼音累积段
    private var sentPinyin = ""
    private var latinMode = false
    private var symPanel = false
    private var symPage = 0
    private var capsMode = CapsMode.LOWER
    private val sentStack = ArrayList<Pair<String, String>>()
    private var candidates: List<String> = emptyList()
    private var candPinyinLen: List<Int> = emptyList() // 每个候选覆盖的拼音长度
    private var associations: List<String> = emptyList()
    private var pageCands: List<String> = emptyList() // 当前页显示的候选
    private var candScrollRow = 0          // 候选面板的滚动行
    private var sensitiveMode = false

    private var lastSuggested: Hand? = null
    private var soundPool: SoundPool? = null
    private var clickSampleId = 0
    private var lastCommitted: String? = null   // 最近一次上屏内容
    private var lastWidth = 0
    // 上一次上屏的字符数，撤销时用
    private var lastCommitLen = 0

    // 双拼(26键)缓冲、已解出的音节及最近的备选
    private var sp26Buf = ""
    private var sp26LastAlts: List<String> = emptyList()
    private val sp26Syls = ArrayList<String>()

    private enum class CapsMode { LOWER, SHIFT_ONCE, CAPS_LOCK }

    // 成对标点：开标点 → 闭标点
    private val SMART_PAIR = mapOf(
        "“" to "”", "\"" to "\"", "‘" to "’", "'" to "'",
        "（" to "）", "(" to ")",
        "【" to "】", "[" to "]",
        "{" to "}",
        "《" to "》", "<" to ">"
    )

    // 滑动起始键：与已发拼音末字母相同则去掉该字母后重打；已包含则忽略；否则追加
    private fun glideBegin(k: KeyModel) {
        val ch = k.label.lowercase().firstOrNull()?.toString() ?: return
        // If the glide starts on the letter that already ends the sent pinyin, that letter is
        // removed and candidates are refreshed before it is typed again. This keeps the letter
        // from being doubled.
        if (sentPinyin.endsWith(ch)) {
            sentPinyin = sentPinyin.dropLast(1)
            associations = emptyList()
            candScrollRow = 0
            refreshCandidates()
            syncComposing()
            handleChar(ch)
            return
        }
        // A letter that appears anywhere in the sent pinyin is ignored as a glide start.
        if (sentPinyin.contains(ch)) return
        handleChar(ch)
    }

    // 滑动经过的键：追加其首字母
    private fun glideAppend(k: KeyModel) {
        val ch = k.label.lowercase().firstOrNull()?.toString() ?: return
        handleChar(ch)
    }

    // 滑动结束：路径至少两键且开启自动上屏时，首候选覆盖全部已发拼音则直接上屏
    private fun glideFinish(size: Int) {
        if (size < 2 || sentPinyin.isEmpty()) return
        if (!prefs.glideAutoCommit) return
        // For example, with sent pinyin "nihao" (5 letters), the first candidate is committed only
        // if it covers at least 5 letters.
        if ((candPinyinLen.firstOrNull() ?: 0) >= sentPinyin.length && candidates.isNotEmpty())
            pickCandidate(0)
    }

    private fun onKey(key: KeyModel) {
        if (prefs.vibrateLevel > 0) vibrateKey()
        playClick()
        if (debugAutomation) Log.i("SFDUMP", "KEY tap id=${key.id} label=${key.label} type=${key.type} composing=[$composing]")
        // 左右手自动识别
        if (prefs.autoDetect && lastWidth > 0 && !sensitiveMode &&
            (key.type == KeyType.LETTER || key.type == KeyType.SPACE || key.type == KeyType.DELETE)) {
            // The key's horizontal position is divided by the last known keyboard width.
            detector.add(key.cx / lastWidth)
            // lastSuggested stops the keyboard from switching again to the hand it already
            // suggested.
            detector.suggest()?.let { s -> if (s != prefs.hand && s != lastSuggested) {
                lastSuggested = s; switchHand() } }
        }
        when (key.type) {
            KeyType.LETTER, KeyType.SYM -> {
                // sp12 letters are routed before the sp26 and dual checks. In Latin mode they
                // still go through sp12 Latin handling.
                if (key.type == KeyType.LETTER && isSp12() && !symPanel) { if (latinMode) handleSp12Latin(key.id) else handleSp12Key(key.id); return }
                // sp26：中文模式把字母送入双拼缓冲；须先于 isDual 判断
                if (key.type == KeyType.LETTER && isSp26() && !latinMode && !symPanel) { handleSp26(key.label.lowercase().firstOrNull()?.toString().orEmpty()); return }
                if (key.type == KeyType.LETTER && isDual() && !latinMode && !symPanel) { handleDualKeyTap(key); return }
                // 有副标且本次点中副字时取副字（英文大写态转大写），否则取主字
                val ch = if (key.altLabel.isNotEmpty())
                    if (keyboardView.lastTapAlt)
                        // The alternate label is uppercased only in Latin mode with caps on. The
                        // main label is sent unchanged.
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
        // Caps only applies to Latin input, so Chinese mode is switched to English first.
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

    private fun handleEnter() {
        // 符号面板：回车返回主键盘
        if (symPanel) { symPanel = false; symPage = 0; rebuild(); return }
        // sp12：有候选时回车确认首个候选，否则发送回车
        if (isSp12()) { if (pageCands.isNotEmpty()) pickCandidate(0) else sendEnter(); return }
        // sp26：缓冲只剩一个键时按其首个音节收入，然后清空缓冲
        if (isSp26() && sp26Buf.isNotEmpty()) {
            if (sp26Buf.length == 1) {
                val syls = Shuangpin.decode26(sp26Buf[0], null)
                if (syls.isNotEmpty()) { sp26Syls.add(syls[0]); sp26LastAlts = listOf(syls[0]) }
            }
            sp26Buf = ""; refreshSp26()
        }
        // With nothing pending, Enter behaves as a plain editor Enter.
        if (sentPinyin.isEmpty() && sentStack.isEmpty()) { sendEnter(); return }
        if (latinMode) { commitText(composing); finishCommit() }
        else if (pageCands.isNotEmpty()) pickCandidate(0)            // 上屏首候选
        else { commitText(sentCommittedText() + sentPinyin); finishCommit() }   // 无候选：上屏已发拼音累积段
        updateBar()
    }

    private fun handlePunct(key: KeyModel) {
        val s = key.label
        val full = when (s) { "。"->"。"; "，"->"，"; "？"->"？"; else -> key.label }
        val half = when (s) { "。"->"."; "，"->","; "？"->"?"; else -> key.label }
        // The half-width form is used in the symbol panel, in Latin mode, or right after an ASCII
        // character. Otherwise the full-width form is used.
        val ch = if (symPanel || latinMode || prevCharIsAscii()) half else full
        // 标点上屏前清空联想与词组状态
        lastCommitted = null; associations = emptyList(); clearPhrase()
        val ic = currentInputConnection
        if (composing.isEmpty() && ic != null && !latinMode && !symPanel) {
            val close = closeFor(ch)
            if (close != null) {
                // 补闭对标点上屏并把光标放到中间
                commitText(ch + close)
                ic.getExtractedText(null, 0)?.let {
                    // The pair was just committed with the cursor after the closing mark, so
                    // stepping back one puts it between the two. For example, if "（）" ends at
                    // offset 10, the cursor moves to 9.
                    val abs = it.startOffset + it.selectionEnd - 1
                    ic.setSelection(abs, abs)
                }
                updateBar(); return
            }
            // 智能配对：光标后紧跟同一个闭标点时跳过不重复输入
            val et = ic.getExtractedText(null, 0)
            // Skip this when the same closing mark sits right after the cursor. In that case the
            // cursor steps over the existing mark and nothing is inserted.
            if (et != null && SMART_PAIR_VALUES.contains(ch)) {
                val sel = et.startOffset + et.selectionEnd
                val rel = sel - et.startOffset
                if (rel >= 0 && rel < (et.text ?: "").length && (et.text ?: "")[rel].toString() == ch) {
                    ic.setSelection(sel + 1, sel + 1); updateBar(); return
                }
            }
        }
        commitText(ch); updateBar()
    }

    private fun closeFor(k: String): String? = SMART_PAIR[k]
    /**
     * This must stay below SMART_PAIR, because properties are initialized in declaration order and
     * SMART_PAIR has to be built first.
     */
    private val SMART_PAIR_VALUES: Set<String> = SMART_PAIR.values.toSet()

    private fun prevCharIsAscii(): Boolean {
        return try {
            val s = currentInputConnection?.getTextBeforeCursor(1, 0)?.toString().orEmpty()
            // 0x21..0x7e is printable ASCII without the space. After "a" the period key gives ".";
            // after a space or a Chinese character it gives "。".
            s.isNotEmpty() && s[0].code in 0x21..0x7e
        } catch (e: Exception) { false }
    }

    // 光标键移动一格：无已发拼音、上屏前缀和未定输入时移动输入框光标，否则按退格处理
    private fun handleCursor(back: Boolean) {
        if (sentPinyin.isNotEmpty() || sentStack.isNotEmpty() || composing.isNotEmpty()) { handleDelete(); return }
        val ic = currentInputConnection ?: return
        val et = try { ic.getExtractedText(null, 0) } catch (_: Exception) { null } ?: return
        val text = et.text ?: return
        val start = (et.startOffset + et.selectionStart).coerceAtLeast(0)
        // Offsets are made absolute by adding startOffset. end is clamped to at least start and at
        // most the end of the extracted text, so the forward move never goes past the text.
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
    private fun updateCapsKey() { keyboardView.setCapsState(when (capsMode) {
        CapsMode.LOWER -> 0; CapsMode.SHIFT_ONCE -> 1; CapsMode.CAPS_LOCK -> 2 }) }

    // 撤销：先请求编辑框撤销；若稍后文本未变，再删除上次上屏的 lastCommitLen 个字符
    private fun undo() {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(1024, 0)?.toString()
        try { ic.performContextMenuAction(android.R.id.undo) } catch (_: Exception) {}
        // After 80 ms, the 1024 characters before the cursor are compared again. If they are
        // unchanged, the editor ignored the undo, so lastCommitLen characters are deleted one at a
        // time.
        Handler(Looper.getMainLooper()).postDelayed({
            val after = currentInputConnection?.getTextBeforeCursor(1024, 0)?.toString()
            if (before != null && after == before && lastCommitLen > 0) {
                repeat(lastCommitLen) { currentInputConnection?.deleteSurroundingText(1, 0) }
            }
        }, 80)
    }

    // 发送回车：多行文本框换行；否则执行输入框的编辑动作，无动作时换行
    private fun sendEnter() {
        val ic = currentInputConnection ?: return
        val info = currentInputEditorInfo
        // Multi-line text fields always get a newline, even when they declare an editor action.
        val multi = info != null && (info.inputType and android.text.InputType.TYPE_CLASS_TEXT) != 0 &&
            (info.inputType and android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0
        if (multi) { ic.commitText("\n", 1); return }
        // imeOptions and 0xff extracts the editor action. 0 (unspecified) and 1 (none) have no
        // action to run, so they insert a newline.
        if (((info?.imeOptions ?: 0) and 0xff).let { it == 1/*NONE*/ || it == 0 }) { ic.commitText("\n", 1); return }
        ic.performEditorAction((info?.imeOptions ?: 0) and 0xff)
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
            // The pool and the click sample are created once, on the first click with sound
            // enabled, even if the ringer then suppresses playback.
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
            // Level 1 plays at 0.45 volume and level 2 plays at full volume.
            val vol = if (lvl >= 2) 1.0f else 0.45f
            soundPool?.play(clickSampleId, vol, vol, 1, 0, 1.0f)
        } catch (_: Exception) {}
    }


    private fun isSp26() = prefs.shape == "sp26"

    private fun isSp12() = prefs.shape == "sp12"

}
