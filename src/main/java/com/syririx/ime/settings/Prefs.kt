/*
 * Stores keyboard settings, an English word dictionary, usage counters and quick phrases in one
 * SharedPreferences store. Settings and dictionary edits go straight to disk through putNow, while
 * high-frequency counter writes from typing go through putBuffered into an in-memory map that
 * flush later writes in one batch. Counter reads check that map before the store, so a value is
 * visible as soon as it is written. Because a buffered entry would overwrite the store on the next
 * flush, every direct write or clear also removes the matching buffered keys.
 */
package com.syririx.ime.settings

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.os.Handler
import android.os.Looper
import com.syririx.ime.keyboard.FrequencyData
import com.syririx.ime.model.Hand

/** 轻量偏好存取（SharedPreferences） */
class Prefs(context: Context) {

    /**
     * Setting getters read this store directly, because their setters never leave a value in the
     * buffer; only counter reads go through the buffered getters.
     */
    private val sp: SharedPreferences =
        context.getSharedPreferences("", Context.MODE_PRIVATE)

    /* ===== 写入缓冲 =====
     * 键盘频繁写入走内存缓冲，定时/定量落盘；设置类写入仍立即落盘。
     * 内部读取先查缓冲，不影响读取语义。
     */
    private val buffer = HashMap<String, Any?>()
    /**
     * Bound to the main looper, so a deferred flush always runs on the main thread.
     */
    private val flushHandler = Handler(Looper.getMainLooper())
    private val flushTask = Runnable { flush() }
    /**
     * Counts buffered writes since the last flush, including repeated writes to the same key; it
     * feeds the 30-write limit in putBuffered.
     */
    private var dirtyCount = 0
    /**
     * Uptime of the last flush. It starts at 0, so after startup the first buffered write usually
     * flushes at once.
     */
    private var lastFlushAt = 0L

    /** 强制落盘全部缓冲 */
    fun flush() {
        if (buffer.isEmpty()) return
        // The map is copied and then cleared, so the loop below iterates a fixed set of entries
        // and the buffer is empty straight away.
        val snapshot = HashMap(buffer)
        buffer.clear(); dirtyCount = 0; lastFlushAt = android.os.SystemClock.uptimeMillis()
        val ed = sp.edit()
        for ((k, v) in snapshot) {
            when (v) {
                // A null value deletes the key. Types without a matching putter, such as the count
                // strings from writeCount, are stored as text.
                null -> ed.remove(k)
                is Int -> ed.putInt(k, v)
                is Long -> ed.putLong(k, v)
                is Float -> ed.putFloat(k, v)
                is Boolean -> ed.putBoolean(k, v)
                else -> ed.putString(k, v.toString())
            }
        }
        // apply() commits to memory at once and writes to disk in the background.
        ed.apply()
    }

    /**
     * Example: a flush happens, then 29 more writes arrive within 500 ms; each one pushes the
     * pending flush 500 ms later. The 30th write reaches FLUSH_DIRTY_MAX and flushes at once, as
     * does any write made more than 500 ms after the last flush.
     */
    private fun putBuffered(key: String, value: Any?) {
        buffer[key] = value
        dirtyCount++
        val now = android.os.SystemClock.uptimeMillis()
        // 打字密集时合批（<30 次且距上次落盘 <500ms 时延后落盘），否则立即落盘
        if (dirtyCount < FLUSH_DIRTY_MAX && now - lastFlushAt < FLUSH_INTERVAL_MS) {
            // The old callback is removed first, so at most one deferred flush is ever queued.
            flushHandler.removeCallbacks(flushTask)
            flushHandler.postDelayed(flushTask, FLUSH_INTERVAL_MS)
        } else {
            flushHandler.removeCallbacks(flushTask); flush()
        }
    }

    /** 立即落盘（设置类写入用，保证不丢） */
    private fun putNow(key: String, value: Any?) {
        // The buffered copy is dropped first; otherwise a later flush would overwrite this value
        // with the older buffered one.
        buffer.remove(key)
        val ed = sp.edit()
        when (value) {
            null -> ed.remove(key)
            is Int -> ed.putInt(key, value)
            is Long -> ed.putLong(key, value)
            is Float -> ed.putFloat(key, value)
            is Boolean -> ed.putBoolean(key, value)
            else -> ed.putString(key, value.toString())
        }
        ed.apply()
    }

    /**
     * A buffered value counts only if it is an Int; otherwise the stored value or def is returned.
     */
    private fun getIntBuffered(key: String, def: Int): Int {
        val v = buffer[key]; return if (v is Int) v else sp.getInt(key, def)
    }

    private fun getStringBuffered(key: String, def: String?): String? {
        // A count kept in the older Int format reads as def, so readCount falls back to it.
        val v = buffer[key]; return if (v is String) v else try { sp.getString(key, def) } catch (_: ClassCastException) { def }
    }

    /** 首次引导是否完成 */
    var onboardingDone: Boolean
        get() = sp.getBoolean("onboardingDone", false)
        set(v) = putNow("onboardingDone", v)

    /* ===== 云端 ===== */
    var cloudServer: String
        get() = sp.getString("cloudServer", "http://127.0.0.1:8765") ?: ""
        set(v) = putNow("cloudServer", v)

    /** 上次上传云端的时间（ms） */
    var lastCloudUpload: Long
        get() = sp.getLong("lastCloudUpload", 0L)
        set(v) = putNow("lastCloudUpload", v)

    /* ===== 键盘 ===== */
    var shape: String
        get() = sp.getString("shape", "qwerty") ?: "qwerty"
        set(v) = putNow("shape", v)

    /**
     * Any stored value other than "left", including a missing one, maps to Hand.RIGHT.
     */
    var hand: Hand
        get() = if ((sp.getString("hand", "right") ?: "right") == "left") Hand.LEFT else Hand.RIGHT
        set(v) = putNow("hand", if (v == Hand.LEFT) "left" else "right")

    var adjustable: Boolean
        get() = sp.getBoolean("adjustable", false)
        set(v) = putNow("adjustable", v)

    var glideAutoCommit: Boolean
        get() = sp.getBoolean("glideAutoCommit", true)
        set(v) = putNow("glideAutoCommit", v)

    /** 英文词典（词→使用次数） */
    fun enDict(): MutableMap<String, Int> {
        // The format is "word|count" pairs joined by ';'. Example: "hello|3;hi|x" gives {hello=3,
        // hi=1}, because a count that will not parse becomes 1. An empty string yields a single
        // piece with no '|', so the map comes back empty.
        val raw = sp.getString("enDict", "") ?: return mutableMapOf()
        val m = mutableMapOf<String, Int>()
        raw.split(';').forEach {
            // A piece without exactly one '|' is skipped.
            val p = it.split('|'); if (p.size == 2) m[p[0]] = p[1].toIntOrNull() ?: 1
        }
        return m
    }
    fun bumpEnWord(w: String) {
        // Only words of two or more printable ASCII characters with no spaces are learned; each
        // accepted call adds 1 and rewrites the whole serialized dictionary right away.
        if (w.length < 2 || w.any { it.code !in 33..126 }) return
        val m = enDict(); m[w] = (m[w] ?: 0) + 1
        putNow("enDict", m.entries.joinToString(";") { "${it.key}|${it.value}" })
    }

    /** 手动添加（频率用作排序权重，越大越靠前） */
    fun addEnWord(w: String, freq: Int = 1) {
        val ww = w.trim()
        if (ww.length < 2 || ww.any { it.code !in 33..126 }) return
        // Unlike bumpEnWord, this replaces any existing count with freq, raised to at least 1.
        val m = enDict(); m[ww] = freq.coerceAtLeast(1)
        putNow("enDict", m.entries.joinToString(";") { "${it.key}|${it.value}" })
    }
    fun removeEnWord(w: String) {
        // Nothing is written when the word was absent.
        val m = enDict(); if (m.remove(w) == null) return
        putNow("enDict", m.entries.joinToString(";") { "${it.key}|${it.value}" })
    }
    /** 改频率（调排序权重） */
    fun setEnWordFreq(w: String, freq: Int) {
        // Only existing words are changed; an unknown word is ignored instead of being added.
        if (!enDict().containsKey(w)) return
        val m = enDict(); m[w] = freq.coerceAtLeast(1)
        putNow("enDict", m.entries.joinToString(";") { "${it.key}|${it.value}" })
    }
    /** 按前缀联想英文词（自己添加/学到的，前缀>=2 时才有结果） */
    fun enCandidates(prefix: String, limit: Int = 8): List<String> {
        // Matching ignores case, and a word must be longer than the prefix, so an exact match is
        // never suggested.
        if (prefix.length < 2) return emptyList()
        val pl = prefix.lowercase()
        // Example: prefix "he" with {hello=3, help=3, he=9, hex=1} gives [hello, help, hex]. Ties
        // in count are ordered by word, and "he" is excluded.
        return enDict().entries
            .filter { it.key.length > prefix.length && it.key.lowercase().startsWith(pl) }
            .sortedWith(compareByDescending<Map.Entry<String, Int>> { it.value }.thenBy { it.key })
            .take(limit).map { it.key }
    }
    var personalized: Boolean
        get() = sp.getBoolean("personalized", false)
        set(v) = putNow("personalized", v)

    var autoDetect: Boolean
        get() = sp.getBoolean("autoDetect", false)
        set(v) = putNow("autoDetect", v)

    /* ===== 外观 ===== */

    /** 深色模式：0=跟随系统, 1=浅色, 2=深色 */
    var darkMode: Int
        get() = sp.getInt("darkMode", 0)
        set(v) = putNow("darkMode", v.coerceIn(0, 2))

    /** 是否深色（跟随系统时按系统夜间模式） */
    fun isDark(context: Context): Boolean = when (darkMode) {
        // The setter limits darkMode to 0..2, so only 0 normally reaches the system night-mode
        // branch.
        1 -> false
        2 -> true
        else -> (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }

    /** 兼容旧代码（等于"是否显式选了深色"） */
    var dark: Boolean
        get() = darkMode == 2
        set(v) = putNow("darkMode", if (v) 2 else 1)

    var fuzzy: Boolean
        get() = sp.getBoolean("fuzzy", false)
        set(v) = putNow("fuzzy", v)

    var correct: Boolean
        get() = sp.getBoolean("correct", true)
        set(v) = putNow("correct", v)

    var tailAssoc: Boolean
        get() = sp.getBoolean("tailAssoc", true)
        set(v) = putNow("tailAssoc", v)

    var sentence: Boolean
        get() = sp.getBoolean("sentence", true)
        set(v) = putNow("sentence", v)

    var noAppAvoid: Boolean
        get() = sp.getBoolean("noAppAvoid", true)
        set(v) = putNow("noAppAvoid", v)

    /** 主题序号 0-7 */
    var themeIndex: Int
        get() = sp.getInt("themeIndex", 0)
        set(v) = putNow("themeIndex", v.coerceIn(0, 7))

    /** 震动强度 0-2，0=无 */
    var vibrateLevel: Int
        get() = sp.getInt("vibrateLevel", 1)
        set(v) = putNow("vibrateLevel", v.coerceIn(0, 2))

    /** 按键音 0-2，0=无 */
    var soundLevel: Int
        get() = sp.getInt("sound_level", 0)
        set(v) = putNow("sound_level", v.coerceIn(0, 2))

    /** 兼容：震动开关 ≡ level>0 */
    var vibrate: Boolean
        get() = vibrateLevel > 0
        set(v) = putNow("vibrateLevel", if (v) 1 else 0)

    /* ===== 位置调整 ===== */

    /** 键盘高度占屏比 */
    var imeHeight: Float
        get() = sp.getFloat("imeHeight", 0.68f)
        set(v) = putNow("imeHeight", v)

    /** 候选区缩放 0.6–1.5 */
    var candScale: Float
        get() = sp.getFloat("candScale", 1.0f)
        set(v) = putNow("candScale", v.coerceIn(0.6f, 1.5f))

    /** 单键偏移 id -> (dx, dy)（"q|-6,4;a|2,-3"） */
    fun getOffsets(): Map<String, Pair<Float, Float>> {
        // Format "id|dx,dy" joined by ';'. Pieces missing the '|' or the comma are dropped.
        val raw = sp.getString("offsets", "") ?: ""
        if (raw.isEmpty()) return emptyMap()
        return raw.split(";").mapNotNull {
            // limit = 2 splits only at the first '|'; everything after it is taken as the
            // coordinate part.
            val p = it.split("|", limit = 2)
            if (p.size < 2) return@mapNotNull null
            val xy = p[1].split(",")
            if (xy.size < 2) return@mapNotNull null
            p[0] to (xy[0].toFloat() to xy[1].toFloat())
        }.toMap()
    }
    fun setOffset(id: String, dx: Float, dy: Float) {
        // The whole map is read, changed and written back as one string.
        val m = getOffsets().toMutableMap(); m[id] = dx to dy
        val raw = m.entries.joinToString(";") { "${it.key}|${it.value.first},${it.value.second}" }
        putNow("offsets", raw)
    }
    fun clearOffsets() = putNow("offsets", "")

    /** 键盘整体垂直位置 */
    var kbdPos: Float
        get() = sp.getFloat("kbdPos", 1f)
        set(v) = putNow("kbdPos", v)

    /** 按键缩放倍率 */
    var keyScale: Float
        get() = sp.getFloat("keyScale", 1f)
        set(v) = putNow("keyScale", v)

    // 键盘左右位置
    var kbPosX: Float
        get() = sp.getFloat("kbPosX", 1f)
        set(v) = putNow("kbPosX", v)
    // 按键圆角(px)
    var keyRadiusPx: Float
        get() = sp.getFloat("keyRadiusPx", 58f)
        set(v) = putNow("keyRadiusPx", v)

    /** 按键使用计数（走缓冲） */
    fun bumpKey(id: String) {
        // Counters are Ints under "pc_" + id and are read back through the buffer, so quick
        // repeated taps count correctly before a flush.
        val k = "pc_" + id
        putBuffered(k, getIntBuffered(k, 0) + 1)
    }
    /** 个性化字序（按使用频率降序）；没用过的按全局先验顺序排在后面，稳定不抖 */
    fun personalLetterOrder(): List<Char> {
        // Only keys "pc_L:" + char feed this order. Example: GLOBAL_ORDER [e, t, a] with t=5, a=5,
        // e=0 gives [t, a, e]. The sort is stable, so tied letters keep their global order.
        val used = FrequencyData.GLOBAL_ORDER.mapNotNull { c ->
            val n = getIntBuffered("pc_L:" + c, 0); if (n > 0) c to n else null
        }.sortedByDescending { it.second }.map { it.first }
        val rest = FrequencyData.GLOBAL_ORDER.filter { it !in used }
        return used + rest
    }
    /** 清除按键计数 */
    fun clearPersonal() {
        // 同时从缓冲删除这些键，否则随后落盘会复活旧值
        val ed = sp.edit()
        // Only the letter counters, pc_space and pc_delete are cleared; other "pc_" ids stay.
        for (c in FrequencyData.GLOBAL_ORDER) { ed.remove("pc_L:" + c); buffer.remove("pc_L:" + c) }
        ed.remove("pc_space"); ed.remove("pc_delete")
        buffer.remove("pc_space"); buffer.remove("pc_delete")
        ed.apply()
    }

    /** 读取计数：(次数, 更新时间 ms) */
    private fun readCount(key: String): Pair<Int, Long> {
        // Counts are stored as "count|wallClockMillis" strings.
        val raw = getStringBuffered(key, null)
        if (raw.isNullOrEmpty()) {
            // An older Int count is used when no string exists. A positive count is given the
            // current time, so its decay starts from zero age.
            return getIntBuffered(key, 0).let { if (it > 0) it to System.currentTimeMillis() else 0 to 0L } // 兼容旧 Int
        }
        var c = 0; var t = 0L
        // Missing or unreadable parts become 0. A count with time 0 makes the decayed frequency
        // methods return 0.0.
        val p = raw.split("|")
        c = p.getOrNull(0)?.toIntOrNull() ?: 0
        t = p.getOrNull(1)?.toLongOrNull() ?: 0L
        return c to t
    }
    private fun writeCount(key: String, count: Int) =
        putBuffered(key, "$count|${System.currentTimeMillis()}")   // 键盘频发写→走缓冲

    fun bumpWord(word: String) {
        // The count is capped at 999, and every bump also resets the timestamp used for decay.
        val k = W + word; val c = readCount(k).first
        writeCount(k, (c + 1).coerceAtMost(999)) // 上限 999
    }
    /** 词频（按半衰期指数衰减：长期不用的词逐渐掉权重） */
    fun wordFreq(word: String): Double {
        val (c, t) = readCount(W + word)
        if (c <= 0 || t <= 0) return 0.0
        val ageMs = (System.currentTimeMillis() - t).coerceAtLeast(0)
        // Example: count 8 last bumped 60 days ago gives 8 × 0.5^(60/30) = 2.0. The age is clamped
        // at 0 if the clock has moved backwards.
        return c * Math.pow(0.5, ageMs.toDouble() / HALF_LIFE_MS)
    }
    fun clearPersonalWords() {
        // Buffered word keys are dropped as well; otherwise the next flush would write them back.
        val ed = sp.edit(); sp.all.keys.filter { it.startsWith(W) }.forEach { ed.remove(it) }
        buffer.keys.filter { it.startsWith(W) }.forEach { buffer.remove(it) }
        ed.apply()
    }

    /** 个人短语计数 +1，返回新计数（上限 999，短于 2 字不记） */
    fun bumpPhrase(phrase: String): Int {
        // Phrases shorter than 2 characters return 0 without writing anything.
        if (phrase.length < 2) return 0
        val k = P + phrase; val c = readCount(k).first
        val next = (c + 1).coerceAtMost(999)
        writeCount(k, next)
        return next
    }
    /** 短语原始计数 */
    fun phraseFreq(phrase: String): Int = readCount(P + phrase).first
    fun removePhrase(phrase: String) {
        if (phrase.isEmpty()) return
        // Written directly and also removed from the buffer, so the next flush cannot bring the
        // phrase back.
        sp.edit().remove(P + phrase).apply()   // 清这一个短语：立即落盘防复活
        buffer.remove(P + phrase)
    }
    /** 设置短语计数。count<=0 等效移除 */
    fun setPhraseCount(phrase: String, count: Int) {
        if (phrase.length < 2) return
        // A count of 0 or less removes the phrase instead of storing it.
        if (count <= 0) { removePhrase(phrase); return }
        writeCount(P + phrase, count.coerceAtMost(999))
    }
    /** 手动添加短语：取已有计数与 count 的较大者，上限 999 */
    fun addPhrase(phrase: String, count: Int = 1) {
        if (phrase.length < 2) return
        val c = readCount(P + phrase).first
        // Adding never lowers an existing count; for example, an existing 5 with count 3 stays 5.
        writeCount(P + phrase, maxOf(c, count).coerceAtMost(999))
    }

    /** 用户二元组「prev|cur」计数 +1；任一为空不记 */
    fun bumpBigram(prev: String, cur: String) {
        if (prev.isEmpty() || cur.isEmpty()) return
        // Key is "b_" + prev + "|" + cur; userBigramAll splits it back at the first '|'.
        val k = B + prev + "|" + cur
        val c = readCount(k).first
        writeCount(k, (c + 1).coerceAtMost(999))
    }
    /** 二元组词频（按半衰期指数衰减） */
    fun bigramFreq(prev: String, cur: String): Double {
        val (c, t) = readCount(B + prev + "|" + cur)
        if (c <= 0 || t <= 0) return 0.0
        val ageMs = (System.currentTimeMillis() - t).coerceAtLeast(0)
        return c * Math.pow(0.5, ageMs.toDouble() / HALF_LIFE_MS)
    }
    fun clearBigrams() {
        // 同时删缓冲，防复活
        val ed = sp.edit(); sp.all.keys.filter { it.startsWith(B) }.forEach { ed.remove(it) }
        buffer.keys.filter { it.startsWith(B) }.forEach { buffer.remove(it) }
        ed.apply()
    }
    /** 全部用户二元组（上文, 下文, 词频） */
    fun userBigramAll(): List<Triple<String, String, Double>> {
        val out = mutableListOf<Triple<String, String, Double>>()
        val seen = mutableSetOf<String>()
        // Stored keys come first. bigramFreq reads the buffer first, so each result reflects the
        // newest count.
        for ((k, _) in sp.all) if (k.startsWith(B)) {
            val rest = k.removePrefix(B); val i = rest.indexOf('|')
            // Skips keys where the '|' is first or last, which would leave an empty prev or cur.
            if (i <= 0 || i >= rest.length - 1) continue
            val prev = rest.substring(0, i); val cur = rest.substring(i + 1)
            val f = bigramFreq(prev, cur)
            if (f > 0) { out += Triple(prev, cur, f); seen.add(k) }
        }
        // Keys that exist only in the buffer are added here; seen stops a key found in both places
        // from being listed twice.
        for (k in buffer.keys) if (k.startsWith(B) && k !in seen) {
            val rest = k.removePrefix(B); val i = rest.indexOf('|')
            if (i <= 0 || i >= rest.length - 1) continue
            val prev = rest.substring(0, i); val cur = rest.substring(i + 1)
            val f = bigramFreq(prev, cur)
            if (f > 0) out += Triple(prev, cur, f)
        }
        return out
    }
    /** 用户词明细（词, 计数），按计数降序 */
    fun userWordEntries(): List<Pair<String, Int>> {
        val list = mutableListOf<Pair<String, Int>>()
        val seen = mutableSetOf<String>()
        for ((k, v) in sp.all) if (k.startsWith(W)) {
            val word = k.removePrefix(W)
            // The raw count is used here with no decay applied.
            val c = (v as? Int) ?: readCount(k).first     // 旧格式 Int 计数直接取
            if (c > 0) { list += word to c; seen.add(k) }
        }
        // Adds words that exist only in the buffer; the descending sort below is stable, so equal
        // counts keep their discovery order.
        for (k in buffer.keys) if (k.startsWith(W) && k !in seen) {
            val c = readCount(k).first; if (c > 0) list += k.removePrefix(W) to c
        }
        list.sortByDescending { it.second }
        return list
    }
    /** 导入用户词：只在导入计数更高时覆盖 */
    fun importUserWord(word: String, count: Int) {
        if (word.isEmpty()) return
        // An import only raises a count and stamps it with the current time.
        if (count > readCount(W + word).first) writeCount(W + word, count.coerceAtMost(999))
    }
    /**
     * Returns the raw count with no decay, for comparison with imported counts.
     */
    fun wordFreqRaw(word: String): Int = readCount(W + word).first
    /** 导入短语：只在导入计数更高时覆盖 */
    fun importPhrase(phrase: String, serverFreq: Int) {
        if (phrase.length < 2) return
        val local = readCount(P + phrase).first
        // Local counts higher than the imported one are kept.
        if (serverFreq > local) writeCount(P + phrase, serverFreq.coerceAtMost(999))
    }
    /** 自定义短语明细（短语, 计数），按计数降序 */
    fun customPhraseEntries(): List<Pair<String, Int>> {
        val list = mutableListOf<Pair<String, Int>>()
        val seen = mutableSetOf<String>()
        for ((k, v) in sp.all) if (k.startsWith(P)) {
            val word = k.removePrefix(P)
            val c = (v as? Int) ?: readCount(k).first
            if (c > 0) { list += word to c; seen.add(k) }
        }
        // Adds phrases that exist only in the buffer, as userWordEntries does for words.
        for ((k, _) in buffer) if (k.startsWith(P) && k !in seen) {
            val c = readCount(k).first; if (c > 0) list += k.removePrefix(P) to c
        }
        list.sortByDescending { it.second }
        return list
    }
    fun clearPhrases() {
        val ed = sp.edit(); sp.all.keys.filter { it.startsWith(P) }.forEach { ed.remove(it) }
        buffer.keys.filter { it.startsWith(P) }.forEach { buffer.remove(it) }
        ed.apply()
    }

    var dualKeys: Boolean
        get() = sp.getBoolean("dual_keys", false)
        set(v) = putNow("dual_keys", v)

    /* ===== 快速短语（点一下直接上屏） ===== */
    private val DEFAULT_QUICK = listOf("你好，请问有什么可以帮您？", "","不好意思，刚才在忙","","我在路上，马上到", "谢谢","", "请问现在方便通话吗？")
    /** 按换行分隔，没有自定义时用默认 */
    fun quickPhrases(): List<String> {
        val s = sp.getString("quick_phrases", "") ?: ""
        // Blank lines are dropped. When no non-blank line remains, the built-in defaults are
        // returned and nothing is saved.
        val list = s.split("\n").filter { it.isNotBlank() }
        return if (list.isEmpty()) DEFAULT_QUICK else list
    }
    fun addQuickPhrase(phrase: String) {
        if (phrase.isBlank()) return
        val cur = sp.getString("quick_phrases", "") ?: ""
        // A new phrase is appended as its own line, unless the stored list is blank.
        putNow("quick_phrases", if (cur.isBlank()) phrase else "$cur\n$phrase")
    }
    fun removeQuickPhrase(phrase: String) {
        val cur = sp.getString("quick_phrases", "") ?: ""
        // Removes every line equal to phrase, working only on the stored list. If nothing is left,
        // an empty string is stored and quickPhrases falls back to the defaults.
        val list = cur.split("\n").filter { it.isNotBlank() && it != phrase }
        putNow("quick_phrases", list.joinToString("\n"))
    }

    private companion object {
        /** 计数族键前缀：用户词 / 自组短语 / 二元组 */
        const val W = "w_"
        /**
         * Prefixes keep the counter families apart, so each clear or listing method can pick its
         * own keys from sp.all and the buffer.
         */
        const val P = "p_"
        const val B = "b_"
        /** 词频半衰期 30 天 */
        const val HALF_LIFE_MS = 30L * 24 * 3600 * 1000L
        /** 缓冲累计写入达到此数即落盘 */
        const val FLUSH_DIRTY_MAX = 30
        /** 缓冲落盘间隔 */
        const val FLUSH_INTERVAL_MS = 500L
    }
}
