package com.syririx.ime

import kotlin.Pair

/**
 * Orders Pair values ascending by their Float first component; other argument types throw.
 */
class SingleFingerIMEBuildHexNeighborMapComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        val xa: Float = (a as Pair<*, *>).first as Float
        val xb: Float = (b as Pair<*, *>).first as Float
        return kotlin.comparisons.compareValues(xa, xb)
    }
}
