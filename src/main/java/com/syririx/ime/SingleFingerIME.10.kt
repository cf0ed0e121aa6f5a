package com.syririx.ime

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.util.Log
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.settings.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SingleFingerIME : InputMethodService() {

    private lateinit var prefs: Prefs

    // ===== 输入状态 =====
    private var composing = ""
    private var sentPinyin = ""           // 全拼缓冲，供候选与整句解码
    private var candidates: List<String> = emptyList()
    private var candPinyinLen: List<Int> = emptyList()  // 各候选所消耗的拼音长度
    private var associations: List<String> = emptyList()
    private var lastCommitted: String? = null
    private var assocCtx = ""
    private var prevCommitted: String? = null   // 上次提交（二元上文）
    private var latinMode = false
    private var candScrollRow = 0  // 候选栏翻页行
    private var sensitiveMode = false   // 敏感输入模式：不记词频、不学二元
    private var learnOverride = false   // 敏感模式下仍学习二元的开关
    private var sentenceCount = 0  // 并列首位的整句候选数
    private var debugAutomation = false
    private var sp12LastKeyAt = 0L        // 12键双拼多击循环（同键短时连击循环该键所有字母）
    private var sp12LastKeyId: String? = null
    private var symPanel = false          // 符号面板模式
    private var symPanelLocked = false    // 面板锁定：上屏后不自动切回字母
    private var symPage = 0

    private var capsMode = CapsMode.LOWER
    private var dualPaths: MutableList<Pair<String, String>> = mutableListOf()

    private enum class CapsMode {
        LOWER,
        SHIFT_ONCE,
        CAPS_LOCK
    }

    // 双拼路径按其首个精确匹配词的词频降序，依次收集候选
    private fun refreshDualCands() {
        associations = emptyList()
        candScrollRow = 0
        val order = LinkedHashMap<String, Int>()
        // Paths with no exact match sort last at -99.0; otherwise the path whose first exact word
        // has the highest log frequency is read first, so its candidates win ties in the map
        // below.
        val sorted = dualPaths.sortedByDescending { (done, pre) ->
            getDecoder().exactMatches("$done$pre", 1).firstOrNull()?.let { getDecoder().logFreq(it) } ?: -99.0
        }
        for ((done, pre) in sorted) {
            val full = done + pre
            var n = 0
            if (pre.isEmpty()) {
                for (c in getDecoder().exactMatches(full, 20)) {
                    // putIfAbsent returns null only for a new key, so n counts just the candidates
                    // this path added; duplicates keep the earlier path's position.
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
                    // Single characters only fill this path up to 20 new entries.
                    if (n >= 20) break
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
            } else {
                for (c in getDecoder().getCandidates(full, 20, false, false)) {
                    if (order.putIfAbsent(c, full.length) == null) n++
                }
            }
            // Checked after a whole path, so the total can pass 480 before collection stops.
            if (order.size >= 480) break
        }
        candidates = order.keys.toList()
        // Every dual-path candidate is taken to consume the entire composing string.
        candPinyinLen = List(candidates.size) { composing.length }
        updateBar()
    }

    // 从头逐字母重放，重建双拼路径
    private fun rebuildDualPaths(s: String) {
        dualPaths.clear()
        dualPaths.add("" to "")
        for (c in s) {
            handleDualLetters(listOf(c))
            // Once no path survives, the remaining letters are not replayed.
            if (dualPaths.isEmpty()) return
        }
    }

    // 12 键英文：同键 800ms 内连击循环该键字母，否则追加首字母
    private fun handleSp12Latin(id: String) {
        val letters = Shuangpin.SP12_LATIN[id] ?: return
        val now = SystemClock.uptimeMillis()
        // Cycling needs the same key again within 800 ms and something to replace; otherwise the
        // key's first letter is appended.
        if (composing.isNotEmpty() && now - sp12LastKeyAt < 800L && sp12LastKeyId == id) {
            val cur = composing.last().lowercaseChar().toString()
            // If the last character isn't one of this key's letters, fall through and append
            // instead.
            val i = letters.indexOf(cur)
            if (i >= 0) {
                // Wraps around: with three letters, index 2 goes back to 0.
                var next = letters[(i + 1) % letters.size]
                val s = composing.dropLast(1)
                // Keeps the case of the letter being replaced.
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

    private fun sp12Commit(w: String) {
        commitText(w)
        if (!sensitiveMode) prefs.bumpWord(w)
        val prev = prevCommitted
        // prevCommitted is never empty, so prev[0] is safe. A bigram is learned only between two
        // commits that don't start with an ASCII letter, and in sensitive mode only with
        // learnOverride.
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
        // Keeps only characters in U+4E00..U+9FFF, capped at the last 16; associations read the
        // last 2.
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

    private fun handleChar(ch: String) {
        if (debugAutomation) {
            Log.i("SFDUMP", "char '$ch' thread=${Thread.currentThread().name}")
        }
        if (symPanel) {
            commitText(ch)
            // An unlocked panel returns to letters after one symbol.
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
            // Key usage is counted only for pinyin input, even in sensitive mode.
            prefs.bumpKey("L:$ch")
        }
        syncComposing()
        updateBar()
    }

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
            // A one-character sentence isn't pinned; head records whether slot 0 is the sentence.
            if (s != null && s.length >= 2) {
                order[s] = py.length
                head = 1
            }
        }
        sentenceCount = head
        var firstSylChars: List<String> = emptyList()
        val firstSyl = getDecoder().headSyllableOf(py)
        // For multi-syllable input, first-syllable characters consume only that syllable, e.g.
        // "nihao" gives them length 2 of 5.
        if (firstSyl != null && !getDecoder().isSingleSyllable(py)) {
            firstSylChars = getDecoder().singleChars(firstSyl)
            // putIfAbsent keeps the first pinyin length recorded for a word.
            for (c in firstSylChars) order.putIfAbsent(c, firstSyl.length)
        }
        if (prefs.sentence) {
            for (c in getSentenceDecoder().firstWordCandidates(py, 24)) {
                order.putIfAbsent(c.word, c.pinyinLen)
            }
        }
        if (getDecoder().isSingleSyllable(py)) {
            for (c in getDecoder().getCandidates(py, 100, false, false)) order.putIfAbsent(c, py.length)
            for (c in getDecoder().singleChars(py)) order.putIfAbsent(c, py.length)
        }
        for (w in getDecoder().getCandidates(py, 100, prefs.fuzzy, prefs.correct)) {
            order.putIfAbsent(w, py.length)
        }
        val headList = order.keys.take(head).toList()
        var midList: List<String> = emptyList()
        var restList: List<String> = emptyList()
        try {
            val exact = LinkedHashSet(getDecoder().exactMatches(py, 100, prefs.fuzzy))
            val tail = order.keys.drop(head).toList()
            // Exact matches keep insertion order; only the remainder is re-ranked.
            midList = tail.filter { it in exact }
            restList = rankCandidates(tail.filter { it !in exact })
            if (debugAutomation) {
                Log.i("SFDUMP", "refresh py=$py head=$head order=${order.size} exact=${exact.size} mid=${midList.size}")
            }
        } catch (e: Exception) {
            Log.e("SFDUMP", "refresh exact failed, fallback", e)
            // On failure, everything after the sentence is ranked together.
            restList = rankCandidates(order.keys.drop(head).toList())
        }
        // 日期/时间/星期快捷候选
        val dynamicQuick = when (py) {
            "rq" -> SimpleDateFormat("M月d日", Locale.CHINA).format(Date())
            "sj" -> SimpleDateFormat("HH:mm", Locale.CHINA).format(Date())
            "xq" -> SimpleDateFormat("EEEE", Locale.CHINA).format(Date())
            else -> null
        }
        if (dynamicQuick != null) order.putIfAbsent(dynamicQuick, py.length)
        val merged0 = (listOfNotNull(dynamicQuick) + headList + firstSylChars + midList + restList).take(100)
        val pinned = getDecoder().jianpinPin(py)
        // A date/time quick entry outranks the jianpin pin, which then comes second.
        val merged = if (dynamicQuick != null) {
            listOf(dynamicQuick) + (listOfNotNull(pinned) + merged0).filter { it != dynamicQuick }
        } else if (pinned != null) {
            listOf(pinned) + merged0.filter { it != pinned }
        } else {
            merged0
        }
        candidates = merged
        // Words missing from order, such as the pinned one, consume the whole pinyin.
        candPinyinLen = merged.map { order[it] ?: py.length }
    }
}
