/*
 * Sorts candidate words by descending score: a length bonus, plus a link bonus for ending with
 * suffix or starting with prefix, plus decoder.logFreq.
 */
package com.syririx.ime.input

class AssociationScoreComparator(
    private val suffix: String,
    private val prefix: String,
    private val decoder: PinyinDecoder,
) : Comparator<String> {
    override fun compare(a: String, b: String): Int {
        val score: (w: String) -> Double = { w ->
            val lenBonus: Double = when (w.length) {
                2 -> 200.0
                3 -> 100.0
                else -> 0.0
            }
            val suffixLink: Double = if (suffix.isNotEmpty()) {
                when {
                    w.endsWith(suffix) -> 60.0
                    w.startsWith(prefix) && w.length >= prefix.length + 1 -> 30.0
                    else -> 0.0
                }
            } else 0.0
            lenBonus + suffixLink + decoder.logFreq(w)
        }
        // Arguments are swapped so higher scores come first; e.g. a two-character word gets 200
        // before frequency, against 0 for a four-character word.
        return kotlin.comparisons.compareValues(score(b), score(a))
    }
}
