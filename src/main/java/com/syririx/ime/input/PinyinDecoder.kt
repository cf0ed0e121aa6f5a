package com.syririx.ime.input

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ln

/**
 * 拼音解码器。词典 = assets/[DICT_ASSET] + filesDir/[CLOUD_LEXICON_FILE](若有),每行"词 拼音 词频",
 * 拼音音节以 ' 分隔(也可整串或留空,留空时由各字读音展开多音字)。构造时同步加载。
 * 加载后索引里的列表只整体替换、不原地修改,读线程可与加词、学习并发。
 */
class PinyinDecoder(context: Context) {

    data class Cand(val word: String, val freq: Int)

    private val words = ConcurrentHashMap<String, MutableList<Cand>>()        // "zhong guo" → 多字词
    private val sylChars = ConcurrentHashMap<String, MutableList<Cand>>()     // 音节 → 单字
    private val charPy = HashMap<Char, MutableList<Cand>>()                   // 字 → 读音(Cand.word 为音节)
    private val keysOf = ConcurrentHashMap<String, List<String>>()            // 词 → 全部读音键
    private val prefixIndex = ConcurrentHashMap<String, MutableList<Cand>>()  // 首字母串(n 记作 l) → 词
    private val initsPrefixes: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val heads = ConcurrentHashMap<Char, MutableList<Cand>>()          // 首字 → 联想词
    private val freqOf = ConcurrentHashMap<String, Int>()
    private val bigram = ConcurrentHashMap<String, ConcurrentHashMap<String, Double>>()
    private val charTrans = ConcurrentHashMap<String, Double>()
    private val dictWords = HashMap<String, Pair<List<String>, Int>>()            // 词典自带的词 → (读音键, 词频)
    @Volatile private var neighbors: Map<Char, List<Char>>? = null

    @Volatile var sentenceReady = false
        private set

    init { load(context) }

    private fun load(context: Context) {
        context.assets.open(DICT_ASSET).bufferedReader().useLines { it.forEach(::addLine) }
        charPy.values.forEach { it.sortWith(ReadingsByFreqComparator()) }
        File(context.filesDir, CLOUD_LEXICON_FILE).takeIf { it.exists() }?.forEachLine { addLine(it) }
        words.replaceAll { _, l -> l.sortedWith(WordsByFreqComparator()).distinctBy { it.word }.toMutableList() }
        for (l in words.values) for (c in l) heads.getOrPut(c.word[0]) { ArrayList() } += c
        heads.replaceAll { _, l -> l.sortedWith(AssocHeadsByFreqComparator()).distinctBy { it.word }.take(ASSOC_N).toMutableList() }
        buildSylChars()
        buildPrefixIndex()
        for ((w, keys) in keysOf) dictWords[w] = keys to (freqOf[w] ?: 0)
        sentenceReady = true
    }

    private fun addLine(line: String) {
        val f = line.split('\t', ' ')
        val freq = f.getOrNull(2)?.toIntOrNull() ?: return
        val w = f[0]
        val keys = readingsOf(w, f[1].ifEmpty { null })
        if (keys.isEmpty()) return
        for (k in keys) if (w.length == 1) charPy.getOrPut(w[0]) { ArrayList() } += Cand(k, freq)
            else words.getOrPut(k) { ArrayList() } += Cand(w, freq)
        keysOf.merge(w, keys) { a, b -> (a + b).distinct() }
        freqOf.merge(w, freq) { a, b -> maxOf(a, b) }
    }

    private fun buildSylChars() {
        for ((ch, rs) in charPy) for (r in rs) sylChars.getOrPut(r.word) { ArrayList() } += Cand(ch.toString(), r.freq)
        sylChars.replaceAll { _, l -> l.sortedWith(SyllableCharsByFreqComparator()).distinctBy { it.word }.toMutableList() }
    }

    private fun buildPrefixIndex() {
        for ((k, l) in words + sylChars) {
            val ini = matchCoreInits(k.split(' '))
            prefixIndex.getOrPut(ini) { ArrayList() } += l
            for (i in 1..ini.length) initsPrefixes += ini.substring(0, i)
        }
        prefixIndex.replaceAll { _, l -> l.sortedWith(PrefixIndexByFreqComparator()).distinctBy { it.word }.toMutableList() }
    }

    /** 读音键("yin hang"):给定的拼音优先,否则由各字读音展开,整串拼音只作筛选。 */
    private fun readingsOf(word: String, pinyin: String?): List<String> {
        val syls = pinyin?.split('\'', ' ')?.filter { it.isNotEmpty() }
        if (syls != null && syls.size == word.length && syls.all(PinyinSyllables::isSyllable)) return listOf(syls.joinToString(" "))
        val flat = pinyin?.filter { it in 'a'..'z' }
        return expandPolyphone(word).filter { flat == null || it.replace(" ", "") == flat }
    }

    /** 每字取最常用的两个读音组合,按读音词频和取前 [MAX_READINGS] 种。 */
    private fun expandPolyphone(word: String): List<String> {
        var acc = listOf(Cand("", 0))
        for (ch in word) {
            val rs = charPy[ch] ?: return emptyList()
            acc = acc.flatMap { a -> rs.take(2).map { Cand((a.word + " " + it.word).trim(), a.freq + it.freq) } }
                .sortedWith(ReadingCombosByFreqComparator()).take(MAX_READINGS)
        }
        return acc.map { it.word }
    }

    private fun matchCoreInits(syls: List<String>): String =
        syls.joinToString("", transform = SyllableInitial).replace('n', 'l')

    // ── 查词 ──

    fun exactMatches(pinyin: String, limit: Int, fuzzy: Boolean = false): List<String> =
        find(pinyin, limit, fuzzy, exact = true, correct = false)

    fun getCandidates(pinyin: String, limit: Int, fuzzy: Boolean, correct: Boolean): List<String> =
        find(pinyin, limit, fuzzy, exact = false, correct = correct)

    /** 分档:0 全拼精确,1 未完音节/简拼,2 模糊音,3 邻键纠一个字母;档内按词频。 */
    private fun find(pinyin: String, limit: Int, fuzzy: Boolean, exact: Boolean, correct: Boolean): List<String> {
        val s = pinyin.lowercase().filter { it in 'a'..'z' || it == '\'' }
        val tiers = List(4) { ArrayList<Cand>() }
        match(s, fuzzy, exact, tiers, 0)
        val nb = neighbors
        if (correct && nb != null) for (i in s.indices) for (c in nb[s[i]].orEmpty())
            match(s.substring(0, i) + c + s.substring(i + 1), false, true, tiers, 3)
        val out = LinkedHashSet<String>()
        for (t in tiers) addFrom(t, out, limit)
        return out.toList()
    }

    private fun match(s: String, fuzzy: Boolean, exact: Boolean, tiers: List<MutableList<Cand>>, minTier: Int) {
        for (toks in parse(s, exact)) for (c in prefixIndex[matchCoreInits(toks)].orEmpty()) {
            val t = keysOf[c.word].orEmpty().minOfOrNull { tierOf(toks, it, fuzzy, exact) } ?: NO
            if (t < NO) insertSorted(tiers[maxOf(t, minTier)], c)
        }
    }

    /** 切成音节或音节前缀(exact 时只要整音节),' 为断点;按首字母串前缀剪枝。 */
    private fun parse(s: String, exact: Boolean): List<List<String>> {
        val out = ArrayList<List<String>>()
        val cur = ArrayList<String>()
        fun dfs(i: Int) {
            if (out.size >= MAX_PARSES) return
            if (i == s.length) { if (cur.isNotEmpty()) out += ArrayList(cur); return }
            if (s[i] == '\'') return dfs(i + 1)
            for (j in minOf(s.length, i + 6) downTo i + 1) {
                val t = s.substring(i, j)
                if (!PinyinSyllables.isSyllable(t) && (exact || t !in PinyinSyllables.SYL_PREFIXES)) continue
                cur += t
                if (matchCoreInits(cur) in initsPrefixes) dfs(j)
                cur.removeAt(cur.lastIndex)
            }
        }
        dfs(0)
        return out
    }

    private fun tierOf(toks: List<String>, key: String, fuzzy: Boolean, exact: Boolean): Int {
        val syls = key.split(' ')
        if (syls.size != toks.size) return NO
        var tier = 0
        for (i in toks.indices) {
            val t = toks[i]; val y = syls[i]
            val open = !exact && (i == toks.lastIndex || !PinyinSyllables.isSyllable(t))
            tier = maxOf(tier, when {
                t == y -> 0
                open && y.startsWith(t) -> 1
                fuzzy && (fz(t) == fz(y) || open && fz(y).startsWith(fz(t))) -> 2
                else -> return NO
            })
        }
        return tier
    }

    /** 模糊音归一:zh/ch/sh→z/c/s,n→l,ang/eng/ing→an/en/in。 */
    private fun fz(s: String): String = FUZZY.fold(s) { a, (r, to) -> a.replace(r, to) }

    private fun insertSorted(list: MutableList<Cand>, c: Cand) {
        val i = list.binarySearch(c, TierByFreqComparator())
        list.add(if (i < 0) -i - 1 else i, c)
    }

    private fun addFrom(src: List<Cand>, out: MutableCollection<String>, limit: Int, ok: (Cand) -> Boolean = AcceptAllCands) {
        for (c in src) { if (out.size >= limit) return; if (ok(c)) out += c.word }
    }

    fun singleChars(syllable: String): List<String> = sylChars[syllable].orEmpty().map { it.word }

    fun isSingleSyllable(s: String): Boolean = PinyinSyllables.isSyllable(s)

    /** 首个完整音节,其后须能切成音节(末段可未完),如 nihao → ni;简拼串为 null。 */
    fun headSyllableOf(pinyin: String): String? {
        val s = pinyin.lowercase()
        fun fits(i: Int): Boolean = i == s.length || s[i] == '\'' && fits(i + 1) || s.substring(i) in PinyinSyllables.SYL_PREFIXES ||
            (minOf(s.length, i + 6) downTo i + 1).any { PinyinSyllables.isSyllable(s.substring(i, it)) && fits(it) }
        return (minOf(s.length, 6) downTo 1).map { s.substring(0, it) }.firstOrNull { PinyinSyllables.isSyllable(it) && fits(it.length) }
    }

    /** 简拼串(如 zg)的置顶词:首字母全对上的最高频词。 */
    fun jianpinPin(pinyin: String): String? =
        if (PinyinSyllables.isJianpinInput(pinyin)) getCandidates(pinyin, 1, false, false).firstOrNull() else null

    fun sylLookup(syllables: String): List<Cand>? = words[syllables]

    fun sylCharLookup(syllable: String): List<Cand>? = sylChars[syllable]

    /** 字间转移代价:学过的相邻字越常见越低,无记录为 0。 */
    fun transCost(prev: Char?, next: Char): Double =
        if (prev == null) 0.0 else -ln(1.0 + (charTrans["$prev$next"] ?: 0.0))

    fun logFreq(word: String): Double = ln(1.0 + (freqOf[word] ?: 0))

    fun setDynamicNeighbors(map: Map<Char, List<Char>>?) { neighbors = map }

    // ── 用户词 ──

    fun addCustomWord(word: String, freq: Int, pinyin: String? = null) {
        val keys = readingsOf(word, pinyin)
        if (keys.isEmpty()) return
        val c = Cand(word, freq)
        for (k in keys) {
            val ini = matchCoreInits(k.split(' '))
            (if (word.length == 1) sylChars else words).compute(k) { _, l -> replaceAndSort(l, c) }
            prefixIndex.compute(ini) { _, l -> replaceAndSort(l, c) }
            for (i in 1..ini.length) initsPrefixes += ini.substring(0, i)
        }
        keysOf.merge(word, keys) { a, b -> (a + b).distinct() }
        freqOf.merge(word, freq) { a, b -> maxOf(a, b) }
        if (word.length > 1) heads.compute(word[0]) { _, l -> trimAssoc(l.orEmpty() + c) }
    }

    fun removeCustomWord(word: String) {
        val keys = keysOf.remove(word) ?: return
        for (k in keys) {
            removeFromIndex(if (word.length == 1) sylChars else words, k, word)
            removeFromIndex(prefixIndex, matchCoreInits(k.split(' ')), word)
        }
        removeFromIndex(heads, word[0], word)
        freqOf.remove(word)
        // 词典自带的词删去用户所加后恢复其词典读音与词频
        dictWords[word]?.let { (dictKeys, freq) -> for (k in dictKeys) addCustomWord(word, freq, k) }
    }

    private fun replaceAndSort(list: List<Cand>?, c: Cand): MutableList<Cand> =
        (list.orEmpty().filterNot(CandHasWord(c.word)) + c)
            .sortedWith(IndexListByFreqComparator()).toMutableList()

    private fun <K : Any> removeFromIndex(map: ConcurrentHashMap<K, MutableList<Cand>>, key: K, word: String) {
        map.computeIfPresent(key) { _, l -> l.filterNot(CandHasWord(word)).toMutableList() }
    }

    private fun trimAssoc(list: List<Cand>): MutableList<Cand> =
        list.sortedWith(AddedAssocByFreqComparator()).distinctBy { it.word }.take(ASSOC_N).toMutableList()

    // ── 二元学习与联想 ──

    fun learnBigram(prev: String, word: String) = addBigram(prev, word, 1.0)

    fun loadUserBigram(list: List<Triple<String, String, Double>>) { for ((p, w, f) in list) addBigram(p, w, f) }

    fun clearUserBigram() { bigram.clear(); charTrans.clear() }

    private fun addBigram(prev: String, word: String, weight: Double) {
        if (prev.isEmpty() || word.isEmpty()) return
        bigram.getOrPut(prev) { ConcurrentHashMap() }.merge(word, weight) { a, b -> a + b }
        charTrans.merge("${prev.last()}${word.first()}", weight) { a, b -> a + b }
    }

    private fun bigramSuccessors(prev: String): List<String> =
        bigram[prev]?.entries?.sortedWith(SuccessorsByWeightComparator())?.map { it.key }.orEmpty()

    /** 学过的 prevWord 后继在前;其后是以上文(整段或末字)开头的词,按联想比较器排序。 */
    fun getAssociations(ctx: String, after: String = "", limit: Int, tail: Boolean, prevWord: String?): List<String> {
        val out = LinkedHashSet<String>()
        if (prevWord != null) out += bigramSuccessors(prevWord).take(limit)
        val pool = LinkedHashSet<String>()
        if (ctx.isNotEmpty()) {
            addFrom(heads[ctx[0]].orEmpty(), pool, ASSOC_N) { it.word.length > ctx.length && it.word.startsWith(ctx) }
            if (tail) addFrom(heads[ctx.last()].orEmpty(), pool, 2 * ASSOC_N)
        }
        out += pool.sortedWith(AssociationScoreComparator(after.take(1), ctx, this))
        return out.take(limit)
    }

    companion object {
        const val DICT_ASSET = "pinyin_dict.txt"
        /** CloudSync.mergeCloudIntoLexicon 写在 filesDir 下的云端词库,每行"词\t拼音\t词频"(拼音可空),启动时载入。 */
        const val CLOUD_LEXICON_FILE = "cloud_lexicon.txt"
        private const val ASSOC_N = 60
        private const val MAX_READINGS = 4
        private const val MAX_PARSES = 64
        private const val NO = 9
        private val FUZZY = listOf(Regex("^([zcs])h") to "\$1", Regex("^n(?!g$)") to "l", Regex("([aei]n)g$") to "\$1")
    }
}
