/*
 * Candidate filter that lets every PinyinDecoder.Cand pass.
 */
package com.syririx.ime.input

object AcceptAllCands : (PinyinDecoder.Cand) -> Boolean {
    override fun invoke(it: PinyinDecoder.Cand): Boolean = true
}
