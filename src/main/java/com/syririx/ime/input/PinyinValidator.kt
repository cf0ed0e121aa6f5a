/*
 * Checks a pinyin syllable by splitting it into an initial (zh, ch, sh or one letter) and the
 * rest. It then looks the pair up in a table built once from PinyinSyllables.SYLLABLES with the
 * same split. Zero-initial finals are checked separately against a fixed set.
 */
package com.syririx.ime.input

/**
 * 合法拼音校验。把音节切成 [首字母][韵母] 两段,只接受 PinyinSyllables.SYLLABLES 中
 * 实际出现过的 首字母+韵母 组合。零声母由 ZERO_FINALS 单独处理。
 */
object PinyinValidator {

    private val ALLOWED: Map<String, Set<String>> = buildAllowed()

    fun isValid(syl: String): Boolean {
        val (ini, fin) = split(syl) ?: return false
        return ALLOWED[ini]?.contains(fin) == true
    }

    /** 零声母韵母(a/o/e/ai/ei/ao/ou/an/en/ang/eng/er) */
    val ZERO_FINALS = setOf("a", "o", "e", "ai", "ei", "ao", "ou", "an", "en", "ang", "eng", "er")

    fun isValidZero(finalOnly: String): Boolean = finalOnly in ZERO_FINALS

    /** 切成 [首字母][韵母];zh/ch/sh 作为双字母首字母,空串返回 null。 */
    private fun split(syl: String): Pair<String, String>? {
        if (syl.isEmpty()) return null
        // For example, "zhang" splits into "zh"+"ang" and "an" into "a"+"n", so a vowel-initial
        // syllable is keyed by its first letter.
        val ini = if (syl.length >= 2 && syl.take(2) in setOf("zh", "ch", "sh"))
            syl.take(2) else syl.take(1)
        return ini to syl.drop(ini.length)
    }

    private fun buildAllowed(): Map<String, Set<String>> {
        val m = HashMap<String, MutableSet<String>>()
        for (s in PinyinSyllables.SYLLABLES) {
            val (ini, fin) = split(s) ?: continue
            m.getOrPut(ini) { HashSet() }.add(fin)
        }
        return m
    }
}
