package com.syririx.ime

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.widget.Toast
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.keyboard.LayoutEngine
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView

class SingleFingerIME : InputMethodService() {
    private lateinit var keyboardView: KeyboardView
    private lateinit var prefs: Prefs
    private var candScrollRow = 0
    private var sensitiveMode = false
    private var sentenceCount = 0

    private var composing = ""

    // 分步整句：逐词确认后压栈
    private val sentStack = ArrayList<Pair<String, String>>()  // (word, consumedPinyin)
    private var sentPinyin = ""            // 未确认尾
    private var candidates = listOf<String>()
    private var candPinyinLen = listOf<Int>()
    private var associations = listOf<String>()
    private var ctxAfter = ""
    private var pageCands = listOf<String>()
    private var pageLens = listOf<Int>()
    // 双拼逐码
    private val dualPaths = mutableListOf<Pair<String, String>>()
    private var sp26Buf = ""
    // 记录最后一次拆出的音节可能有的几种方案
    private var sp26LastAlts: List<String> = emptyList()

    // 双拼 26 键已拆出的音节
    private val sp26Syls = ArrayList<String>()
    private var enCands = listOf<String>()     // English word candidates
    private val enPhraseBuf = StringBuilder()  // connected English input → phrase learning
    private var lastEnPhraseAt = 0L
    private fun rankCandidates(list: List<String>): List<String> {
        if (list.size <= 1) return list
        return list.sortedByDescending { scoreOf(it) }
    }

    /**
     * The decoder log frequency counts fully and user frequency at 0.6 weight.
     */
    private fun scoreOf(w: String): Double =
        getDecoder().logFreq(w) * 1.0 + prefs.wordFreq(w) * 0.6

    // ===== 选词 =====
    private fun pickCandidate(index: Int) {
        if (isSp12()) {
            val w = pageCands.getOrNull(index) ?: return
            sp12Commit(w); return
        }
        val word = pageCands.getOrNull(index) ?: return
        val consumed = pageLens.getOrNull(index) ?: sentPinyin.length
        // A pick that covers only part of the pending pinyin is pushed onto the sentence stack and
        // the rest stays open. A pick covering all of it, or with no length recorded, commits the
        // whole sentence. For example, "nihaoma" with 5 consumed stacks ("你好", "nihao") and leaves
        // "ma".
        if (consumed < sentPinyin.length && consumed > 0) {
            val consumedPy = sentPinyin.substring(0, consumed)
            if (isSp26()) {
                var off = 0
                val remaining = ArrayList<String>()
                // This keeps only the syllables that start at or after the consumed offset. For
                // example, ["ni","hao","ma"] start at offsets 0, 2 and 5, so consuming 5 keeps
                // ["ma"]. It relies on the syllable lengths adding up to the length of sentPinyin.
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
            // The consumed pinyin is taken here because finishCommit clears sentPinyin.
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
                prefs.bumpEnWord(composing)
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
        // A lone pending initial is closed off with its first decoded syllable before the sentence
        // is picked or committed.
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
            sentPinyin.isEmpty() && sentStack.isEmpty() -> doubleSpaceOrSpace()
            else -> {
                if (pageCands.isNotEmpty()) pickCandidate(0)
                else { commitText(sentCommittedText() + sentPinyin); finishCommit() }
                updateBar()
            }
        }
    }

    private fun doubleSpaceOrSpace() {
        val now = SystemClock.uptimeMillis()
        // Two spaces within 350 ms become a full stop. Resetting lastSpaceAt to 0 makes a third
        // quick space a plain space again.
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
        // When text is selected, committing an empty string replaces the selection instead of
        // deleting one character.
        if (sel != null && sel.isNotEmpty()) { ic.commitText("", 1); return }
        // Deleting by code points removes a surrogate pair, such as an emoji, as one unit.
        ic.deleteSurroundingTextInCodePoints(1, 0)
    }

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
                // Delete undoes the pending initial first, then the last key set, and only then
                // the committed text.
                sp12Sheng >= 0 -> sp12Sheng = -1
                sp12Sets.isNotEmpty() -> { sp12Sets.removeAt(sp12Sets.lastIndex); refreshSp12() }
                else -> deleteBackward()
            }
            return
        }
        if (isDual() && !symPanel) {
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
            // This undoes the last confirmed word and puts its pinyin back in front of the open
            // tail. For example, a stack of ("你好","nihao") with a tail of "ma" becomes "nihaoma".
            val (_, lastPy) = sentStack.removeAt(sentStack.lastIndex)
            sentPinyin = lastPy + sentPinyin
            associations = emptyList(); candScrollRow = 0
            refreshCandidates(); syncComposing(); updateBar()
        } else {
            deleteBackward()
            lastCommitted = null; prevCommitted = null; associations = emptyList()
            // The association context shrinks along with the deleted text.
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
        // Glide input is only offered in Chinese mode and not for the qwerty, sp26 or sp12 shapes.
        keyboardView.setGlideEnabled(!latinMode && prefs.shape != "qwerty" && prefs.shape != "sp26" && prefs.shape != "sp12")
        if (isSp12()) sp12LastKeyId = ""
        composing = ""
        enPhraseBuf.setLength(0)
        clearSentence()
        candScrollRow = 0
        updateBar()
        rebuild()
    }

    private var symPanel = false
    private var symPage = 0
    private var symPanelLocked = false
    private val SYM_PAGE_COUNT = LayoutEngine.SYM_PAGES.size

    private fun handleSym() {
        // Each press moves closed to page 0, then through the pages, and closes after the last
        // page. In locked mode a press closes the panel at once.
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
    private var lastCommitted: String? = null
    private var prevCommitted: String? = null
    private var assocCtx = ""       // 上下文窗口（只承载已选中文字）

    private var learnOverride = false
    private fun afterCommitWord(word: String, pinyin: String? = null, committed: String? = null) {
        val prev = prevCommitted
        lastCommitted = word
        // A bigram is learned only when neither word starts with an ASCII letter. In sensitive
        // mode it is learned only if learnOverride is set.
        if (prev != null && !(prev[0] in 'a'..'z' || prev[0] in 'A'..'Z') &&
            word.isNotEmpty() && !(word[0] in 'a'..'z' || word[0] in 'A'..'Z') &&
            (!sensitiveMode || learnOverride)
        ) {
            getDecoder().learnBigram(prev, word)
            prefs.bumpBigram(prev, word)
        }
        // Only a word starting with a CJK ideograph (U+4E00–U+9FFF) can be the left side of the
        // next bigram.
        prevCommitted = if (word.isNotEmpty() && word[0] in '\u4e00'..'\u9fff') word else null
        val ctxWord = committed ?: word
        if (ctxWord.isNotEmpty() && !(ctxWord[0] in 'a'..'z' || ctxWord[0] in 'A'..'Z')) {
            // The context keeps only CJK ideographs and at most the last 16 of them.
            assocCtx = (assocCtx + ctxWord).filter { it in '\u4e00'..'\u9fff' }.takeLast(16)
        }
        // Associations are looked up from the last two context characters.
        val ctx2 = assocCtx.takeLast(2)
        associations = getDecoder().getAssociations(ctx2, ctxAfter, 12, prefs.tailAssoc,
            if (word.isNotEmpty() && !(word[0] in 'a'..'z' || word[0] in 'A'..'Z')) word else null)
        recordPhrase(word, pinyin)
    }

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

    private var lastSpaceAt = 0L

    private var latinMode = false
    private var sp12Sheng = -1
    private val sp12Sets = ArrayList<Set<String>>()
    private var sp12LastKeyId = ""

    private fun recordEnPhrase(word: String) {
        if (sensitiveMode && !learnOverride) return
        // Only printable ASCII without spaces (0x21–0x7E) is learned.
        if (word.isEmpty() || word.any { it.code !in 0x21..0x7e }) return
        val now = SystemClock.uptimeMillis()
        // A gap of more than 6 s starts a new phrase.
        if (now - lastEnPhraseAt > 6000) enPhraseBuf.setLength(0)
        lastEnPhraseAt = now
        // A word that would push the buffer past 24 characters starts the buffer over, beginning
        // with that word.
        if (enPhraseBuf.length + word.length > 24) enPhraseBuf.setLength(0)
        enPhraseBuf.append(word)
        // For example, "ok" then "go" within 6 s bumps "okgo". A single-character buffer is never
        // bumped.
        if (enPhraseBuf.length in 2..24) {
            prefs.bumpEnWord(enPhraseBuf.toString())
        }
    }

}
