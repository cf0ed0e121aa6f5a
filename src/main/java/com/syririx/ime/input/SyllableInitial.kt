/*
 * Maps a syllable to its first letter; first() throws on an empty string.
 */
package com.syririx.ime.input

object SyllableInitial : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = it.first().toString()
}
