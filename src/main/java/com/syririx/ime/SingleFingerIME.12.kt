package com.syririx.ime

import android.inputmethodservice.InputMethodService
import android.widget.Toast
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.model.Hand
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView

class SingleFingerIME : InputMethodService() {

    companion object {
        /** 当前运行的输入法实例。 */
        @Volatile private var _instance: SingleFingerIME? = null
        fun getInstance(): SingleFingerIME? = _instance
    }

    private enum class CapsMode { LOWER, SHIFT_ONCE, CAPS_LOCK }

    private lateinit var prefs: Prefs
    private lateinit var keyboardView: KeyboardView

    private var composing = ""
    private var candidates: List<String> = emptyList()   // 当前候选
    private var candPinyinLen: List<Int> = emptyList()   // 每个候选对应消耗的拼音位数
    private var associations: List<String> = emptyList() // 无输入时联想词
    private var enCands: List<String> = emptyList()      // 英文候选
    private var latinMode = false
    private var symPanel = false
    private var sensitiveMode = false
    private var learnOverride = false
    private var sp12Sheng = 0

    /** 候选条当前页快照。 */
    private var pageCands: List<String> = emptyList()
    private var pageLens: List<Int> = emptyList()
    /** 无输入且无候选、无联想时展示的快捷词缓存。 */
    private var quickCache: List<String> = emptyList()
    private var lastCommitLen = 0
    /** 上屏文本滚动日志（最多保留 40000 字符）。 */
    private val commitLog = StringBuilder()
    private var sentenceCount = 0
    /** 连续学词：短时间内连续上屏的词拼成词组，存入自定义词库。 */
    private val phraseBuf = StringBuilder()
    private val phrasePinyinBuf = StringBuilder()
    private var lastPhraseAt = 0L

    private var lastSuggested: Hand? = null

    /** 候选区当前滚动到的首行。 */
    private var candScrollRow = 0

    private var debugAutomation = false

    private fun refreshEnCandidates() {
        if (!latinMode) return
        val cands = if (composing.isEmpty()) emptyList() else prefs.enCandidates(composing)
        enCands = cands
        if (debugAutomation) android.util.Log.i("SFDUMP",
            "enCand comp=$composing dictSize=${prefs.enDict().size} -> $cands")
        keyboardView.setCandidateData(composing, cands, emptyList())
    }

    // ── 学词 ──

    /**
     * 学词频：首次 30000，每多用一次 +5000，上限 100000。
     */
    private fun phraseFreqOf(count: Int): Int {
        // Count 1 (or less) gives 30000 and count 3 gives 40000. From count 15 on, the value stays
        // at 100000.
        return ((count - 1).coerceAtLeast(0) * 5000 + 30000).coerceAtMost(100000)
    }

    /** 全部由这些字组成的词不学。 */
    private val PHRASE_STOPWORDS = "的了是我你他她它们和就都而及与这那一不在有个对以把被过也"

    /** 短时间内连续上屏的词拼接成词组，学入自定义词库。 */
    private fun recordPhrase(word: String, pinyin: String? = null) {
        if (sensitiveMode && !learnOverride) return
        if (word.isEmpty() || word.first() in 'a'..'z' || word.first() in 'A'..'Z') return
        if (word.all { PHRASE_STOPWORDS.contains(it) }) return
        val now = android.os.SystemClock.uptimeMillis()
        // A gap of more than 6 seconds since the last word starts a new phrase.
        if (now - lastPhraseAt > 6000) clearPhrase()
        lastPhraseAt = now
        // The buffer resets before appending when the total would exceed 10 characters. A single
        // word longer than 10 still fails the range check below.
        if (phraseBuf.length + word.length > 10) { phraseBuf.clear(); phrasePinyinBuf.clear() }
        val isMulti = word.length >= 2
        // Read before the append, so it reflects only earlier words in the buffer.
        val bufHadMulti = phraseBuf.length >= 2
        phraseBuf.append(word); phrasePinyinBuf.append(pinyin ?: "")
        // A lone one-character word is buffered but not learned until a second word joins it.
        if (phraseBuf.length !in 2..10) return

        val phrase = phraseBuf.toString()
        val n = prefs.bumpPhrase(phrase)
        // Single characters joined only into other single characters learn slowly: n=1 gives 3000,
        // n=2 gives 3500, and the cap is reached at n=195.
        val base = if (!isMulti && !bufHadMulti)
            ((n - 1) * 500 + 3000).coerceAtMost(100000)
        else phraseFreqOf(n)
        getDecoder().addCustomWord(phrase, base,
            phrasePinyinBuf.toString().takeIf { it.length == phraseBuf.length })
    }

    private fun clearPhrase() { phraseBuf.clear(); phrasePinyinBuf.clear(); lastPhraseAt = 0 }

    // ── 手切换 ──
    private fun switchHand() {
        val newHand = if (prefs.getHand() == Hand.RIGHT) Hand.LEFT else Hand.RIGHT
        prefs.setHand(newHand)
        keyboardView.setHand(prefs.getHand())
        lastSuggested = null
        vibrateKey()
        Toast.makeText(this, if (prefs.getHand() == Hand.RIGHT) "已切换为右手模式" else "已切换为左手模式", Toast.LENGTH_SHORT).show()
        rebuild()
    }

    // ── 候选条：滚动分页 ──
    // 候选区行数随键盘形制变：普通=5 行、其余=3 行。每行 candCols 个候选位（普通5/其余4）。

    private val CAND_PAGE = 5

    private fun candCols(): Int = if (prefs.getShape() == "normal") 5 else 4
    private fun candRows(): Int = if (prefs.getShape() == "normal") 5 else 3
    /** 当前展示的候选列表（中文 candidates / 英文 enCands；符号面板时为空），用于滚动分页。 */
    private fun candActiveList():List<String> = if(symPanel) emptyList() else if(latinMode) enCands else candidates
    /**
     * Total rows minus visible rows. For example, 23 candidates in 4 columns make 6 rows, so with
     * 3 visible rows the maximum is 3.
     */
    private fun candMaxRow(): Int { val n = candActiveList().size; if (n==0) return 0; val tr=(n + candCols()-1)/candCols(); return kotlin.math.max(0, tr-candRows()) }
    private fun pageCount(): Int { val n = candActiveList().size; if (n==0) return 1; return kotlin.math.max(1, (n + CAND_PAGE - 1)/CAND_PAGE) }

    /** 翻到下一页（循环）。 */
    private fun nextCandidatePage() {
        val pc = pageCount()
        if (pc <= 1) return
        val cur = (candScrollRow / candRows()).coerceIn(0, pc-1)
        val np = (cur+1) % pc
        // The row is clamped so the last page still fills the window. With 23 candidates, 4
        // columns and 3 rows, the maximum row is 3.
        candScrollRow = (np* candRows()).coerceAtMost(candMaxRow())
        updateBar()
    }
    /** 在视图线程上翻页并等待完成（最多 5 秒）。 */
    private fun nextCandidatePageSync() {
        val v = if (::keyboardView.isInitialized) keyboardView.handler else null
        // Off the view thread, the page turn is posted to the view's looper and the caller blocks
        // for up to 5 seconds.
        if (v != null && v.looper != android.os.Looper.myLooper()) {
            val latch = java.util.concurrent.CountDownLatch(1)
            // The latch is counted down in finally, so a failing page turn cannot hold the caller
            // for the full wait.
            v.post { try { nextCandidatePage() } catch (e: Exception) { } finally { latch.countDown() } }
            try { latch.await(5, java.util.concurrent.TimeUnit.SECONDS) } catch (e: Exception) {}
        } else {
            nextCandidatePage()
        }
    }
    private fun prevCandidatePage() {
        val pc = pageCount()
        if (pc <= 1) return
        val cur = (candScrollRow / candRows()).coerceIn(0, pc-1)
        val np = (cur-1+pc) % pc
        candScrollRow = (np* candRows()).coerceAtMost(candMaxRow())
        updateBar()
    }
    private fun scrollCandidateRows(delta: Int) {
        if (delta == 0) return
        val maxRow = candMaxRow()
        if (maxRow <= 0) return
        candScrollRow = (candScrollRow + delta).coerceIn(0, maxRow)
        updateBar()
    }
    private fun updateBar() {
        if (!::keyboardView.isInitialized) return
        // 普通形制每页 25 个候选；其余形制每页 CAND_PAGE 个。
        val pageSize = if (prefs.getShape() == "normal") 25 else CAND_PAGE
        val list: List<String> = if(symPanel) emptyList() else if(latinMode) enCands else candidates
        val pc = if (list.isEmpty()) 1 else kotlin.math.max(1, (list.size + pageSize - 1) / pageSize)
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
        // Start stays at or below size-1 so subList never goes out of range.
        val start = (candScrollRow * candCols()).coerceAtMost(kotlin.math.max(0, list.size-1))
        val end = (start + pageSize).coerceAtMost(list.size)
        pageCands = if (list.isEmpty()) emptyList() else list.subList(start, end)
        // Sliced with the same bounds as pageCands, so each length lines up with its candidate.
        pageLens = if (candPinyinLen.isNotEmpty() && list.isNotEmpty()) candPinyinLen.subList(start, end) else emptyList()
        val pageDisp = if (pc<=1) 0 else (candScrollRow/candRows()).coerceIn(0,pc-1)
        // The sentence count is shown only while the first row is visible.
        val sc = if (candScrollRow==0) sentenceCount else 0
        val assoc: List<String> = if (composing.isEmpty() && !latinMode && !symPanel) associations else emptyList()
        val quick: List<String> = if (composing.isEmpty() && pageCands.isEmpty() && assoc.isEmpty() && !latinMode && !symPanel && !debugAutomation) quickCache else emptyList()
        keyboardView.setCandidateData(comp, pageCands, assoc + quick, pageDisp, pc, sc)
    }
    private var lastBarComp = ""

    private fun commitText(text: String) {
        currentInputConnection?.commitText(text, 1)
        lastCommitLen = text.length
        if (text.isNotEmpty()) {
            commitLog.append(text)
            // Oldest text is dropped from the front, keeping the last 40000 characters.
            if (commitLog.length > 40000) commitLog.delete(0, commitLog.length - 40000)
        }
    }

}
