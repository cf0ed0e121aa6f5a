package com.syririx.ime.keyboard

import com.syririx.ime.settings.Prefs

/**
 * Hardcoded letter frequency order.
 */
object FrequencyData {

    // Letter order, highest frequency first
    // I > Z > N > H > S > Y > A > G > J > D > E > U > X > L > O > B > C > T > W > Q > M > F > R > K > P > V
    val GLOBAL_ORDER = listOf(
        'i','z','n','h','s',
        'y','a','g','j',
        'd','e','u','x',
        'l','o','b','c',
        't','w','q','m',
        'f','r','k','p',
        'v',
    )

    // The preferences do not affect the order; the global order is always used.
    fun order(prefs: Prefs): List<Char> {
        // Every call returns the same read-only list whatever prefs holds; it lists each of the 26
        // letters exactly once.
        return GLOBAL_ORDER
    }
}
