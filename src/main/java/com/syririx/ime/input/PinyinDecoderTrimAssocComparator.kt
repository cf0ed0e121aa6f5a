package com.syririx.ime.input

class PinyinDecoderTrimAssocComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val fb: Int = (b as PinyinDecoder.Cand).freq
        val fa: Int = (a as PinyinDecoder.Cand).freq
        // b before a: higher freq sorts first, and equal freq compares equal.
        return kotlin.comparisons.compareValues(fb, fa)
    }
}
