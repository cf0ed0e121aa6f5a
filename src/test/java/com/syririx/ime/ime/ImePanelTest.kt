package com.syririx.ime.ime

import android.text.InputType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ImePanelTest {
    private lateinit var h: ImeHost
    @After fun tearDown() = h.close()

    private fun ids() = h.kv.keys.map { it.id }

    @Test fun symbolPanelPagesLockAndPunctuation() {
        h = ImeHost()
        h.tap("comma")
        assertEquals("，", h.text)
        h.tap("symnum", "S:1")                         // an unlocked page closes after one symbol
        assertEquals("，1", h.text)
        assertTrue(ids().contains("L:a"))
        h.tap("period")                                // after an ASCII character: half width
        assertEquals("，1.", h.text)
        h.tap("symnum", "symnum")
        assertTrue(ids().contains("S:#"))
        h.hold("symnum", 700)                          // long press locks the panel on page 1
        h.tap("S:2", "S:3")
        assertEquals("，1.23", h.text)
        h.tap("symnum")
        assertTrue(ids().contains("L:a"))
    }

    @Test fun numberFieldOpensLockedPanel() {
        h = ImeHost(inputType = InputType.TYPE_CLASS_NUMBER)
        h.tap("S:4", "S:2")
        assertEquals("42", h.text)
        assertFalse(ids().contains("L:a"))
    }

    @Test fun associationsAfterCommitAndOnCursorMove() {
        h = ImeHost()
        h.type("zhongguo"); h.tap("space")
        val assoc = h.cands()
        assertTrue(assoc.toString(), assoc.isNotEmpty())
        h.pick(assoc[0])                               // only the part not yet typed is committed
        assertEquals("中国" + assoc[0].removePrefix("国"), h.text)
        h.editor.setText("中国人民"); h.editor.setSelection(2)
        h.ime.onUpdateSelection(4, 4, 2, 2, -1, -1)
        h.pump(100)
        assertTrue(h.cands().isNotEmpty())
    }

    @Test fun quickPhrasePickCommits() {
        h = ImeHost(debug = false) { addQuickPhrase("我在开会") }   // automation hides quick phrases
        h.pick("我在开会")
        assertEquals("我在开会", h.text)
    }

    @Test fun learningCountsWordsPairsPhrasesAndEnglish() {
        RuntimeEnvironment.getApplication().getSharedPreferences("", 0).edit().putInt("w_你好", 5).commit()   // an older Int count
        h = ImeHost(debug = false)
        h.type("nihao"); h.tap("space"); h.type("zhongguo"); h.tap("space")
        h.tap("cnen"); h.type("hello"); h.tap("space")
        val p = h.prefs
        assertTrue(p.wordFreq("你好") > 5)
        assertTrue(p.bigramFreq("你好", "中国") > 0)
        assertTrue(p.phraseFreq("你好中国") > 0)
        assertTrue(p.enDict()["hello"]!! > 0)
    }

    @Test fun passwordFieldLearnsNothing() {
        h = ImeHost(debug = false, inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        h.type("nihao"); h.tap("space"); h.type("zhongguo"); h.tap("space")
        h.tap("cnen"); h.type("hello"); h.tap("space")
        assertEquals("你好中国hello", h.text)
        val p = h.prefs
        assertEquals(0.0, p.wordFreq("你好"), 0.0)
        assertEquals(0.0, p.bigramFreq("你好", "中国"), 0.0)
        assertEquals(0, p.phraseFreq("你好中国"))
        assertTrue(p.enDict().isEmpty())
    }

    @Test fun candidatePagingAndScrolling() {
        h = ImeHost()
        h.type("ji")
        val first = h.cands()
        h.cmd("""{"cmd":"nextpage"}""")
        val second = h.cands()
        assertNotEquals(first, second)
        h.pick("‹")
        assertEquals(first, h.cands())
        val c = h.dump().getJSONArray("cands").getJSONObject(0); val x = c.getInt("x"); val y = c.getInt("y")
        h.cmd("""{"cmd":"swipe","x1":$x,"y1":$y,"x2":$x,"y2":${y + 150}}""")   // scrolls one row of four
        assertEquals(first[4], h.cands()[0])
    }

    @Test fun nextPageVisitsEveryPageOnceAndWraps() {
        for ((shape, pages) in listOf("qwerty" to 9, "normal" to 4)) {   // 100 candidates: 12 a page, or 25
            h = ImeHost { this.shape = shape }
            h.type("ji")
            val seen = (1..pages).map { h.cmd("""{"cmd":"nextpage"}"""); h.cands().first { it.endsWith("›") } }
            assertEquals(shape, (2..pages).map { "$it/$pages ›" } + "1/$pages ›", seen)
            h.close()
        }
        h = ImeHost()
    }
}
