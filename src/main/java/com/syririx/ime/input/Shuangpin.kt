package com.syririx.ime.input

/** Shuangpin decoding tables for the QWERTY (26-key) and 12-key-T9 schemes. */
object Shuangpin {

    data class KeyDef(val initial: String, val zeroEntry: Boolean, val finals: List<String>)

    // ---- QWERTY 26-key scheme -------------------------------------------
    val SP26: Map<Char, KeyDef> = mapOf(
        'a' to KeyDef("", true, listOf("a", "iong")),
        'b' to KeyDef("b", false, listOf("ui", "iang")),
        'c' to KeyDef("c", false, listOf("eng")),
        'd' to KeyDef("d", false, listOf("ing", "ua")),
        'e' to KeyDef("", true, listOf("e", "ia")),
        'f' to KeyDef("f", false, listOf("un")),
        'g' to KeyDef("g", false, listOf("an")),
        'h' to KeyDef("h", false, listOf("ao")),
        'i' to KeyDef("ch", false, listOf("i")),
        'j' to KeyDef("j", false, listOf("ang")),
        'k' to KeyDef("k", false, listOf("ie")),
        'l' to KeyDef("l", false, listOf("ong")),
        'm' to KeyDef("m", false, listOf("iu")),
        'n' to KeyDef("n", false, listOf("ai")),
        'o' to KeyDef("", true, listOf("o", "uo")),
        'p' to KeyDef("p", false, listOf("uai")),
        'q' to KeyDef("q", false, listOf("uan")),
        'r' to KeyDef("r", false, listOf("iao")),
        's' to KeyDef("s", false, listOf("ian", "uang")),
        't' to KeyDef("t", false, listOf("in")),
        'u' to KeyDef("sh", false, listOf("u", "er")),
        'v' to KeyDef("zh", false, listOf("ü")),
        'w' to KeyDef("", true, listOf("üe")),
        'x' to KeyDef("x", false, listOf("ei")),
        'y' to KeyDef("", true, listOf("en")),
        'z' to KeyDef("z", false, listOf("ou")),
    )

    private val RETROFLEX = setOf("zh", "ch", "sh", "r", "z", "c", "s")
    private val UMLOUT = setOf("j", "q", "x", "y")

    /**
     * ü is spelled 'u' after j/q/x/y and 'v' otherwise, so "xüe" becomes "xue" and "lüe" becomes
     * "lve". Two-letter initials are checked first.
     */
    private fun norm(syl: String): String {
        if (!syl.contains('ü')) return syl
        val ini = if (syl.length >= 2 && setOf("zh", "ch", "sh").contains(syl.take(2))) syl.take(2) else syl.take(1)
        val repl = if (ini in UMLOUT) 'u' else 'v'
        return syl.replace('ü', repl)
    }

    /** Decode one QWERTY shuangpin keystroke pair → list of candidate pinyin. */
    fun decode26(k1: Char, k2: Char?): List<String> {
        val d1 = SP26[k1] ?: return emptyList()
        if (k2 == null) {
            // A lone key decodes only on zero-initial keys, checked with the zero-initial rule.
            return if (d1.zeroEntry) d1.finals.filter { PinyinValidator.isValidZero(it) } else emptyList()
        }
        val d2 = SP26[k2] ?: return emptyList()
        val out = mutableListOf<String>()
        for (f in d2.finals) {
            val raw = when {
                // Only y and w keep their key letter as a prefix ('y','e' gives "ye"). The other
                // zero-initial keys emit the bare final ('a','n' gives "ai").
                d1.zeroEntry -> if (k1 == 'y' || k1 == 'w') "$k1$f" else f
                else -> d1.initial + f
            }
            val s = norm(raw)
            if (PinyinValidator.isValid(s)) out.add(s)
        }
        return out
    }

    /**
     * Fuzzy (容错) shuangpin: for the two QWERTY keystrokes, accept a 1-edit
     * neighbourhood on either key (a[a-z]/[a-z]b). Returns candidates from all
     * syllables reachable by substituting either key with any other a–z key,
     * without duplicates and in discovery order.
     */
    fun decode26Fuzzy(k1: Char, k2: Char): List<String> {
        // A linked set drops repeated candidates but keeps first-seen order.
        val out = linkedSetOf<String>()
        for (c in 'a'..'z') {
            // The exact pair (k1, k2) is never decoded here. Only the 25 substitutions on each key
            // are.
            if (c != k1) out.addAll(decode26(c, k2))
            if (c != k2) out.addAll(decode26(k1, c))
        }
        return out.toList()
    }

    /**
     * The syllable a single 26-key QWERTY key stands for on its own: the key's
     * initial joined with its first final that forms a valid syllable. Null for
     * zero-initial keys and unknown keys.
     */
    fun defaultSyllable(ch: Char): String? {
        val d = SP26[ch] ?: return null
        if (d.zeroEntry) return null
        // first final that yields a valid syllable with the key's initial
        for (f in d.finals) {
            val s = norm(d.initial + f)
            // The order of the finals list decides which valid syllable wins.
            if (PinyinValidator.isValid(s)) return s
        }
        return null
    }

    /**
     * The shuangpin sheng KEY for a full pinyin syllable (each key carries exactly
     * one sheng, so this is recoverable from the syllable). Syllables starting with
     * 'y'/'w' return that leading key; zero-initial syllables typed on a vowel key
     * return that key. Null for an empty / key-unreachable syllable.
     */
    fun shengKeyOf(syl: String): Char? {
        if (syl.isEmpty()) return null
        when (syl[0]) { 'y' -> return 'y'; 'w' -> return 'w' }
        // zero-initial targets keyed by a vowel key (a/o/e)
        for ((key, d) in SP26) {
            // y and w were handled above, so only a, e and o remain: a whole-syllable match, or the
            // vowel key that starts the syllable ("an" was typed a+g, "ou" o+z).
            if (d.zeroEntry && key != 'y' && key != 'w' &&
                (syl[0] == key || d.finals.any { it == syl || norm(it) == syl })) return key
        }
        // "zh", "ch" and "sh" are matched before one letter, so "zhang" resolves to 'v', not 'z'.
        val ini = if (syl.length >= 2 && setOf("zh", "ch", "sh").contains(syl.take(2))) syl.take(2) else syl.take(1)
        // Zero-initial keys carry an empty initial, so they never match here.
        for ((key, d) in SP26) if (d.initial == ini) return key
        return null
    }

    // ---- 12-key T9 scheme -------------------------------------------------
    val SP12_SHENG = mapOf(1 to listOf("b", "p", "m", "f"), 2 to listOf("d", "t", "n", "l"),
        3 to listOf("g", "k", "h"), 4 to listOf("j", "q", "x"), 5 to listOf("zh", "ch", "sh", "r"), 6 to listOf("z", "c", "s"))
    val SP12_YUN = mapOf(7 to listOf("a", "o", "e", "er"), 8 to listOf("i", "u", "ü", "-i"),
        9 to listOf("ai", "ei", "ao", "ou", "an", "ang", "iao"),
        10 to listOf("en", "eng", "ong", "ing", "ui", "ua", "uo"),
        11 to listOf("iang", "iong", "ia", "ie", "iu", "ian", "in", "uai"),
        12 to listOf("uan", "un", "uang", "ueng", "üe", "üan", "ün"))
    val SP12_LATIN = mapOf("I:1" to listOf("b", "p", "m", "f"), "I:2" to listOf("d", "t", "n", "l"),
        "I:3" to listOf("g", "k", "h"), "I:4" to listOf("j", "q", "x"), "I:5" to listOf("r"),
        "I:6" to listOf("z", "c", "s"), "F:7" to listOf("a", "o", "e"),
        "F:8" to listOf("i", "u", "v"), "F:9" to listOf("w", "y"))
    val SP12_ZERO = mapOf("a" to "a", "o" to "o", "e" to "e", "er" to "er", "ai" to "ai", "ei" to "ei",
        "ao" to "ao", "ou" to "ou", "an" to "an", "en" to "en", "ang" to "ang", "eng" to "eng",
        "ong" to "yong", "i" to "yi", "u" to "wu", "ü" to "yu", "ia" to "ya", "ie" to "ye",
        "iu" to "you", "ian" to "yan", "in" to "yin", "iang" to "yang", "ing" to "ying",
        "iong" to "yong", "iao" to "yao", "ua" to "wa", "uo" to "wo", "uai" to "wai",
        "ui" to "wei", "uan" to "wan", "un" to "wen", "uang" to "wang", "ueng" to "weng",
        "üe" to "yue", "üan" to "yuan", "ün" to "yun")

    /** Decode a 12-key keystroke pair (sheng group key + yun key) → candidates. */
    fun decode12(sheng: Int?, yun: Int): List<String> {
        val yunGroup = SP12_YUN[yun] ?: return emptyList()
        if (sheng == null) {
            // Bare finals map to their written forms, such as "ü" to "yu". "-i" has no entry, so
            // mapNotNull drops it.
            return yunGroup.mapNotNull { SP12_ZERO[it] }.filter { PinyinValidator.isValid(it) }
        }
        val shengGroup = SP12_SHENG[sheng] ?: return emptyList()
        val out = mutableListOf<String>()
        for (ini in shengGroup) for (fin in yunGroup) {
            // The apical "-i" joins only retroflex initials and skips the validator, so sheng 5
            // with yun 8 yields "zhi", "chi", "shi" and "ri".
            if (fin == "-i") {
                if (ini in RETROFLEX) out.add("${ini}i")
                continue
            }
            // norm runs after joining, so "n"+"ü" becomes "nv" before validation.
            val s = norm(ini + fin)
            if (PinyinValidator.isValid(s)) out.add(s)
        }
        return out
    }
}
