package com.syririx.ime.input

class SuccessorsByWeightComparator : Comparator<Map.Entry<String, Double>> {
    override fun compare(a: Map.Entry<String, Double>, b: Map.Entry<String, Double>): Int {
        val vb: Double = b.value
        val va: Double = a.value
        // b is compared before a, so entries sort by Double value, highest first.
        return kotlin.comparisons.compareValues(vb, va)
    }
}
