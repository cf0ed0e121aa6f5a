package com.syririx.ime

import kotlin.Pair

/**
 * Orders neighbour pairs (distance, letter) ascending by their distance.
 */
class NeighborDistanceComparator : Comparator<Pair<Float, Char>> {
    override fun compare(a: Pair<Float, Char>, b: Pair<Float, Char>): Int {
        return kotlin.comparisons.compareValues(a.first, b.first)
    }
}
