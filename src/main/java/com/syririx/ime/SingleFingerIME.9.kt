package com.syririx.ime

import android.inputmethodservice.InputMethodService
import com.syririx.ime.input.PinyinSyllables
import com.syririx.ime.input.Shuangpin
import com.syririx.ime.model.KeyModel
import com.syririx.ime.settings.Prefs

class SingleFingerIME : InputMethodService() {

    private lateinit var prefs: Prefs
    private var dualPaths: MutableList<Pair<String, String>> = ArrayList()

    private var composing = ""
    private var candidates: List<String> = emptyList()
    private var candPinyinLen: List<Int> = emptyList()
    private var associations: List<String> = emptyList()
    private var pageCands: List<String> = emptyList()
    private var pageLens: List<Int> = emptyList()

    private var symPanel = false
    private var latinMode = false
    private var candScrollRow = 0
    private var sentPinyin = ""
    private val sentStack = ArrayList<Pair<String, String>>()
    private var sensitiveMode = false
    private var learnOverride = false
    private var sentenceCount = 0

    private val isDual get() = prefs.shape == "semicircle"

    private var sp26Buf = ""
    private val sp26Syls = ArrayList<String>()
    private var sp26LastAlts: List<String> = emptyList()
    private var sp12Sheng = -1
    private val sp12Sets = ArrayList<Set<String>>()

    private fun clearSpState() {
        sp26Buf = ""; sp26Syls.clear()
        sp12Sheng = -1; sp12Sets.clear()
        dualPaths.clear()
    }

    private fun handleSp26(ch: String) {
        if (ch.isEmpty()) return
        prefs.bumpKey("L:$ch")
        sp26Buf += ch
        // Two keys make one syllable, so the buffer is cleared after each pair.
        if (sp26Buf.length >= 2) {
            val k1 = sp26Buf[0]; val k2 = sp26Buf[1]; sp26Buf = ""
            val syls = Shuangpin.decode26(k1, k2)
            sp26LastAlts = syls
            if (syls.isNotEmpty()) sp26Syls.add(syls[0])
            else { sp26Syls.add("$k1$k2"); sp26LastAlts = emptyList() }
        }
        refreshSp26()
    }

    private fun onLetterLongPress(k: KeyModel) {
        if (!isSp26 || latinMode || symPanel) return
        val ch = k.label.lowercase().firstOrNull() ?: return
        val syl = Shuangpin.defaultSyllable(ch) ?: return
        prefs.bumpKey(k.id)
        sp26Syls.add(syl); sp26LastAlts = listOf(syl)
        refreshSp26()
    }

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
        // Extra candidates are added only when the last pair decoded to more than one syllable.
        if (sp26LastAlts.size > 1) {
            val extra = LinkedHashSet<String>()
            if (sp26Syls.size >= 2) {
                val prev = sp26Syls[sp26Syls.size - 2]
                val pairWords = sp26LastAlts.mapNotNull {
                    decoder.exactMatches("$prev$it", 1).firstOrNull()
                }.sortedByDescending { decoder.logFreq(it) }
                extra += pairWords
            }
            val its = sp26LastAlts.sortedByDescending { sp12SylScore(it) }
                .map { decoder.singleChars(it).iterator() }
            // 轮流从各音节的单字序列中取字，凑满 24 个为止
            var progressed = true
            while (extra.size < 24 && progressed) {
                progressed = false
                for (it in its) { if (it.hasNext()) { extra += it.next(); progressed = true }
                    if (extra.size >= 24) break }
            }
            if (extra.isNotEmpty()) {
                // The extras go ahead of the normal candidates, without duplicates, up to 100 in
                // total. Each one consumes the whole sentPinyin.
                candidates = (extra.filter { it !in candidates } + candidates).take(100)
                candPinyinLen = List(candidates.size) { sentPinyin.length }
            }
        }
        syncComposing(); updateBar()
    }

    private fun handleSp12Key(id: String) {
        if (id.startsWith("I:")) {
            val g = id.substring(2).toIntOrNull() ?: return
            if (g in 1..6) { sp12Sheng = g; updateBar() }
            return
        }
        if (!id.startsWith("F:")) return
        val yun = id.substring(2).toIntOrNull() ?: return
        val syls = Shuangpin.decode12(if (sp12Sheng in 1..6) sp12Sheng else null, yun)
        // The initial is used up even when decoding fails.
        sp12Sheng = -1
        if (syls.isEmpty()) { updateBar(); return }
        sp12Sets += syls.toSet()
        // Only the last two finals are kept, because candidates use at most a pair of syllables.
        while (sp12Sets.size > 2) sp12Sets.removeAt(0)
        refreshSp12()
    }

    private fun refreshSp12() {
        associations = emptyList(); candScrollRow = 0
        val cands = LinkedHashSet<String>()
        if (sp12Sets.size >= 2) {
            val s1 = sp12Sets[sp12Sets.size - 2]; val s2 = sp12Sets.last()
            val pairs = ArrayList<String>()
            for (x in s1) for (y in s2)
                pairs += decoder.exactMatches("$x$y", 1).firstOrNull() ?: continue
            pairs.sortByDescending { decoder.logFreq(it) }
            cands += pairs
            // Keeps at most 20 two-syllable words before the single characters are appended.
            if (cands.size > 20) { val v = cands.toList(); cands.clear(); cands += v.take(20) }
        }
        for (s in listOf(sp12Sets.lastOrNull()).filterNotNull())
            for (x in s.sortedByDescending { sp12SylScore(it) }) {
                for (w in decoder.singleChars(x)) {
                    cands += w
                    if (cands.size >= 480) break
                }
                if (cands.size >= 480) break
            }
        candidates = cands.toList()
        candPinyinLen = List(candidates.size) { 0 }
        // Shows the best syllable of each set, joined by apostrophes.
        composing = sp12Sets.joinToString("'") { sp12TopSyllable(it) }
        updateBar()
    }

    private fun sp12TopSyllable(set: Set<String>): String =
        set.maxByOrNull { sp12SylScore(it) } ?: ""

    private fun sp12SylScore(syl: String): Double {
        // A syllable with no matching word gets a score of -99.
        var s = decoder.exactMatches(syl, 1).firstOrNull()?.let { decoder.logFreq(it) } ?: -99.0
        // Learned frequencies count unless sensitive mode is on and not overridden.
        if (!sensitiveMode || learnOverride) s += 0.3 * decoder.singleChars(syl).take(12).sumOf { prefs.wordFreq(it) }
        return s
    }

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

    private fun handleDualLetters(letters: List<Char>) {
        // Seeds an empty path so the first tap has something to extend.
        val cur = if (dualPaths.isEmpty()) listOf("" to "") else dualPaths
        val next = LinkedHashMap<String, Pair<String, String>>()
        // Each path is (closed syllables, open prefix). A letter extends the prefix only while it
        // stays a valid syllable prefix. A complete syllable also forks a closed path, keyed with
        // "|" so it doesn't overwrite the open one. For example, open "zh" plus 'a' keeps open
        // "zha" and, if "zha" is a syllable, adds closed "zha".
        for ((syl, pre) in cur) for (c in letters) {
            val np = pre + c
            if (np in PinyinSyllables.SYL_PREFIXES) {
                next["$syl$np"] = syl to np
                if (PinyinSyllables.isSyllable(np))
                    next["$syl$np|"] = "$syl$np" to ""  // |=新建分支（有效音节后）
            }
        }
        // If no letter extends any path, the tap is dropped and the paths stay as they were.
        if (next.isEmpty()) return
        var list = next.values.toMutableList()
        // Caps the number of paths at 200, keeping those whose spelling scores best as a word.
        if (list.size > 200)
            list = list.sortedByDescending { (s, p) ->
                decoder.exactMatches(s + p, 1).firstOrNull()?.let { decoder.logFreq(it) } ?: -99.0
            }.take(200).toMutableList()
        dualPaths = list
        val top = dualPaths.maxByOrNull { (s, p) ->
            decoder.exactMatches(s + p, 1).firstOrNull()?.let { decoder.logFreq(it) } ?: -99.0
        }
        val syl = top?.first ?: ""; val seg = top?.second ?: ""
        composing = syl + seg
        refreshDualCands()
    }

}
