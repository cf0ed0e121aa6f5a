package com.syririx.ime.input

/**
 * Predicate that accepts every candidate, returning true whatever it is given.
 */
object PinyinDecoderAddFromLambda : (PinyinDecoder.Cand) -> Boolean {
    override fun invoke(it: PinyinDecoder.Cand): Boolean = true
}
