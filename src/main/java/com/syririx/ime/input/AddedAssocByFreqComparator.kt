package com.syririx.ime.input

class AddedAssocByFreqComparator : Comparator<PinyinDecoder.Cand> {
    override fun compare(a: PinyinDecoder.Cand, b: PinyinDecoder.Cand): Int {
        val fb: Int = b.freq
        val fa: Int = a.freq
        // b before a: higher freq sorts first, and equal freq compares equal.
        return kotlin.comparisons.compareValues(fb, fa)
    }
}
