/*
 * Predicate matching candidates whose word equals the given string exactly.
 */
package com.syririx.ime.input

class CandHasWord(
    private val word: String,
) : (PinyinDecoder.Cand) -> Boolean {
    override fun invoke(it: PinyinDecoder.Cand): Boolean = it.word == word
}
