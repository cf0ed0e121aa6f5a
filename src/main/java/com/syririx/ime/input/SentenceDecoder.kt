/*
 * Turns a pinyin string into its lowest-cost sentence and into ranked first-word candidates. Both
 * paths get a cached graph of syllable edges from ensureGraph. From a position they walk up to
 * MAX_WORD_SYL syllables, joining them with spaces to query the decoder's word and
 * single-character tables. decode relaxes costs forward and traces back pointers into lastTrace,
 * while firstWordCandidates only scores words starting at 0. Both give nothing until
 * decoder.sentenceReady is true.
 */
package com.syririx.ime.input

import kotlin.math.ln

/**
 * 整句解码(整句候选条的数据源)。
 *
 * 对完整拼音串做 Viterbi 整句最优:
 *
 *  1. 切分:按位置的音节图,显式 ' 作为断点。
 *  2. 动态规划:从每个可达位置出发,沿音节图最多连走 [MAX_WORD_SYL] 个音节,
 *     多音节串用 sylLookup 取词,首音节另用 sylCharLookup 取单字。
 *  3. 代价:`Σ cost(word) + transCost(prev,next)`;词 freq 越高代价越低。
 */
class SentenceDecoder(private val decoder: PinyinDecoder) {

    /** 词代价 = -ln(freq+1) + PEN,越高频越靠前;单字额外惩罚,长词有奖励。 */
    private fun wordCost(w: String, freq: Int): Double =
        -ln(freq + 1.0) + PEN_WORD - (w.length - 1) * BONUS_LONG + if (w.length == 1) PEN_SINGLE else 0.0

    fun decode(pinyin: String): String? {
        if (!decoder.sentenceReady) return null
        val g = ensureGraph(pinyin) ?: return null
        val n = g.n
        val cost = DoubleArray(n + 1) { INF }
        val backWord = arrayOfNulls<String>(n + 1)
        val backFrom = IntArray(n + 1) { -1 }
        val lastChar = arrayOfNulls<Char>(n + 1)
        cost[0] = 0.0
        val seq = StringBuilder()
        // Edges only point forward, so in ascending seg order each cost[seg] is final before it is
        // extended, and unreachable positions are skipped.
        for (seg in 0 until n) if (cost[seg] < INF) extend(g, seg, seg, seq, 0, cost, backWord, backFrom, lastChar)
        if (cost[n] >= INF) return null
        val out = StringBuilder()
        val trace = StringBuilder()
        var pos = n
        var guard = 0
        // Back pointers are followed from n to 0; a missing word, a pointer that does not move
        // backward, or more than n steps returns null.
        while (pos > 0) {
            val w = backWord[pos] ?: return null
            out.insert(0, w)
            trace.insert(0, "[${backFrom[pos]}->$pos:${backWord[pos]}@${"%.2f".format(cost[pos])}]")
            val from = backFrom[pos]
            if (from < 0 || from >= pos) return null
            pos = from
            if (++guard > n) return null
        }
        lastTrace = trace.toString()
        return out.toString().ifEmpty { null }
    }

    /** 从 start 出发,沿音节图向后扩展,松弛每个可达终点的代价。 */
    private fun extend(
        g: Graph, start: Int, pos: Int, seq: StringBuilder, depth: Int,
        cost: DoubleArray, backWord: Array<String?>, backFrom: IntArray, lastChar: Array<Char?>
    ) {
        // Read once from start because the recursion keeps start as the word origin, so every
        // candidate here is a word spanning start..j.
        val baseCost = cost[start]
        val prevChar = lastChar[start]
        for ((j, syl) in g.edges[pos]) {
            val pre = seq.length
            if (pre > 0) seq.append(' ')
            seq.append(syl)
            val joined = seq.toString()
            val ent = decoder.sylLookup(joined)
            if (ent != null) for (c in ent) {
                // The transition sees only the last character of the best path into start, so the
                // DP state is the position alone, not the previous character.
                val total = wordCost(c.word, c.freq) + baseCost + decoder.transCost(prevChar, c.word.first())
                if (total < cost[j]) { cost[j] = total; backWord[j] = c.word; backFrom[j] = start; lastChar[j] = c.word.last() }
            }
            if (pre == 0) {
                // 首音节:另取单字候选
                val chars = decoder.sylCharLookup(syl)
                if (chars != null) for (c in chars) {
                    val total = wordCost(c.word, c.freq) + baseCost + decoder.transCost(prevChar, c.word.first())
                    if (total < cost[j]) { cost[j] = total; backWord[j] = c.word; backFrom[j] = start; lastChar[j] = c.word.last() }
                }
            }
            // Depth counts joined syllables, capping words at MAX_WORD_SYL syllables; seq is then
            // truncated so sibling edges reuse the same prefix.
            if (depth + 1 < MAX_WORD_SYL && j < g.n) extend(g, start, j, seq, depth + 1, cost, backWord, backFrom, lastChar)
            seq.setLength(pre)
        }
    }

    // LRU 图缓存:同一 pinyin 的 decode 与 firstWordCandidates 共享切分图,上限 4 条。
    private val graphCache = object : LinkedHashMap<String, Graph?>(8, 0.75f, true) {
        // Access order plus this override evicts the least recently used pinyin once a fifth entry
        // is added.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, Graph?>) = size > 4
    }

    /** 整句首段的候选,score 为词代价(越低越优)。 */
    data class SCand(val word: String, val pinyinLen: Int, val score: Double)

    fun firstWordCandidates(pinyin: String, limit: Int): List<SCand> {
        if (!decoder.sentenceReady) return emptyList()
        val g = ensureGraph(pinyin) ?: return emptyList()
        val out = ArrayList<SCand>(48)
        collect(g, 0, 0, StringBuilder(), 0, out)
        /**
         * Sorting ascending before the seen-set pass keeps only the lowest-score entry for a word
         * found under several spans.
         */
        out.sortBy { it.score }
        val seen = HashSet<String>(); val r = ArrayList<SCand>(limit)
        for (x in out) { if (seen.add(x.word)) r.add(x); if (r.size >= limit) break }
        return r
    }

    /** 收集从 start 出发的词候选,每次查表最多取 [WORD_TOP_N] 个。 */
    private fun collect(g: Graph, start: Int, pos: Int, seq: StringBuilder, depth: Int, out: MutableList<SCand>) {
        for ((j, syl) in g.edges[pos]) {
            val pre = seq.length
            if (pre > 0) seq.append(' ')
            seq.append(syl)
            val joined = seq.toString()
            val ent = decoder.sylLookup(joined)
            if (ent != null) {
                for (k in 0 until minOf(WORD_TOP_N, ent.size)) {
                    val c = ent[k]; out.add(SCand(c.word, j - start, wordCost(c.word, c.freq)))
                }
            }
            if (pre == 0) {
                // 首音节:另取单字候选
                val charResults = decoder.sylCharLookup(syl)
                if (charResults != null) for (k in 0 until minOf(WORD_TOP_N, charResults.size)) {
                    val c = charResults[k]; out.add(SCand(c.word, j - start, wordCost(c.word, c.freq)))
                }
            }
            // 全局剪枝:结果数达到 COLLECT_MAX 后不再向深处扩展
            if (depth + 1 < MAX_WORD_SYL && j < g.n && out.size < COLLECT_MAX) collect(g, start, j, seq, depth + 1, out)
            seq.setLength(pre)
        }
    }

    private fun ensureGraph(pinyin: String): Graph? {
        // containsKey is used because failed builds are cached as null and so are not rebuilt.
        if (graphCache.containsKey(pinyin)) return graphCache[pinyin]
        val g = build(pinyin)
        graphCache[pinyin] = g
        return g
    }

    // ── 切分图 ──
    private class Graph(val s: String, val edges: Array<ArrayList<Pair<Int, String>>>) { val n get() = s.length }

    /** 只保留 a..z,' 记为断点;每个位置的音节边最长 6 个字母,且不跨越其后的第一个断点。 */
    private fun build(pinyin: String): Graph? {
        val sb = StringBuilder(pinyin.length); val breaks = ArrayList<Int>(2)
        for (ch in pinyin) when {
            // A break records the letter count so far; apostrophes before any letter are dropped.
            ch == '\'' -> { if (sb.isNotEmpty()) breaks.add(sb.length) }
            ch in 'a'..'z' -> sb.append(ch)
            else -> Unit
        }
        val s = sb.toString()
        if (s.isEmpty() || s.length > MAX_LEN) return null
        breaks.sort()
        val n = s.length
        val edges = Array(n + 1) { ArrayList<Pair<Int, String>>(3) }
        for (i in 0 until n) {
            var lim = minOf(n, i + 6)
            // With breaks sorted, the first break after i caps the edge end: for "xi'an", s is
            // "xian", breaks is [2], and at i=0 lim becomes 2.
            for (b in breaks) { if (b <= i) continue; if (b < lim) lim = b; break }
            for (j in i + 1..lim) {
                val syl = s.substring(i, j)
                if (PinyinSyllables.isSyllable(syl)) edges[i].add(j to syl)
            }
        }
        if (edges[0].isEmpty()) return null
        return Graph(s, edges)
    }

    /** 最近一次成功 decode 的 Viterbi 回溯路径。 */
    var lastTrace: String = ""
        private set

    private companion object {
        const val MAX_LEN = 64
        const val MAX_WORD_SYL = 4
        /** collect 全局结果上限。 */
        const val COLLECT_MAX = 400
        // wordCost = -ln(freq+1) + PEN_WORD - (len-1)*BONUS_LONG + (len==1 ? PEN_SINGLE : 0)
        const val PEN_WORD = 5.5
        const val PEN_SINGLE = 12.0
        const val BONUS_LONG = 2.0
        const val WORD_TOP_N = 6
        const val INF = 1e18
    }
}
