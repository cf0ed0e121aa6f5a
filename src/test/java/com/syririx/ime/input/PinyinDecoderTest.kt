/*
 * Exercises the pinyin decoder built directly over the app context: full, unfinished and
 * initial-only pinyin, fuzzy and neighbour-corrected input, custom words, the cloud lexicon file,
 * learned bigrams, and a sentence decoder layered over it. Each test gets a new test instance and
 * so its own decoder, built on first use.
 */
package com.syririx.ime.input

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The decoder as the IME builds it: PinyinDecoder(context) over the shipped asset. */
@RunWith(RobolectricTestRunner::class)
class PinyinDecoderTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    /**
     * Lazy so that cloudLexiconIsLoadedAtStart can write the lexicon file before the decoder is
     * built and reads it.
     */
    private val d by lazy { PinyinDecoder(ctx) }

    @Test fun fullPinyinUnfinishedSyllableJianpinAndSingleChars() {
        // getCandidates takes the input and a limit, then the fuzzy flag and the
        // neighbour-correction flag, as the next test shows.
        assertEquals("你好", d.getCandidates("nihao", 20, false, false).first())
        assertEquals("中国", d.getCandidates("zhongguo", 20, false, false).first())
        assertTrue("中国" in d.getCandidates("zhongg", 20, false, false))
        assertTrue("中国" in d.getCandidates("zg", 20, false, false))
        assertEquals("ni", d.headSyllableOf("nihao"))
        assertTrue("你" in d.singleChars("ni"))
        // lv spells the ü syllable and must still find 绿.
        assertTrue("绿" in d.getCandidates("lv", 20, false, false))
        assertTrue("策略" in d.exactMatches("celve", 5))
    }

    @Test fun fuzzyPinyinAndNeighbourCorrectionOnlyWhenAsked() {
        assertTrue("中国" in d.getCandidates("zongguo", 50, true, false))
        assertFalse("中国" in d.getCandidates("zongguo", 50, false, false))
        d.setDynamicNeighbors(mapOf('p' to listOf('o', 'l')))
        // With p allowed to stand for o, nihap matches 你好 only when correction is requested.
        assertTrue("你好" in d.getCandidates("nihap", 50, false, true))
        assertFalse("你好" in d.getCandidates("nihap", 50, false, false))
    }

    @Test fun customWordRanksThenIsGone() {
        d.addCustomWord("码农", 90000)
        d.addCustomWord("银行卡", 40000)
        assertEquals("码农", d.getCandidates("manong", 20, false, false).first())
        assertTrue("银行卡" in d.getCandidates("yinhangka", 20, false, false))
        d.removeCustomWord("码农")
        assertFalse("码农" in d.getCandidates("manong", 20, false, false))
        // After removal the word's log frequency reads exactly zero.
        assertEquals(0.0, d.logFreq("码农"), 0.0)
    }

    @Test fun cloudLexiconIsLoadedAtStart() {
        // A lexicon line holds the word, an empty pinyin field and a count, tab-separated.
        File(ctx.filesDir, PinyinDecoder.CLOUD_LEXICON_FILE).writeText("码农\t\t50000\n")
        assertTrue("码农" in d.exactMatches("manong", 5))
    }

    @Test fun learnedBigramBringsItsSuccessorIntoAssociations() {
        assertFalse("学习" in d.getAssociations("们", limit = 12, tail = true, prevWord = "我们"))
        d.learnBigram("我们", "学习")
        // After learning 我们 followed by 学习, that successor ranks first among the associations for
        // the tail 们.
        assertEquals("学习", d.getAssociations("们", limit = 12, tail = true, prevWord = "我们").first())
        // Without a previous word, every association for 中 starts with 中.
        assertTrue(d.getAssociations("中", limit = 12, tail = true, prevWord = null).all { it.startsWith("中") })
    }

    @Test fun sentenceDecoderOverItDecodesAWholeSentence() {
        assertEquals("我爱中国", SentenceDecoder(d).decode("woaizhongguo"))
    }
}
