package com.syririx.ime.input

import java.util.Map

class PinyinDecoderBigramSuccessorsComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val vb: Double = (b as Map.Entry<*, *>).value as Double
        val va: Double = (a as Map.Entry<*, *>).value as Double
        // b is compared before a, so entries sort by Double value, highest first.
        return kotlin.comparisons.compareValues(vb, va)
    }
}
