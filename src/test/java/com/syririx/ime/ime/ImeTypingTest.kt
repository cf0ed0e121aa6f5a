/*
 * Types through the ImeHost harness and checks what reaches the editor for full pinyin, both
 * shuangpin layouts, two-letter keys with a glide, English with shift and caps lock, and the date
 * and time shortcuts. Keys are pressed by id with tap and whole strings with type; candidates come
 * from cands, and the composing buffer, shuangpin state and layout come from the dump JSON. Each
 * assertion follows one sequence of taps from a fresh editor.
 */
package com.syririx.ime.ime

import android.text.InputType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ImeTypingTest {
    private lateinit var h: ImeHost
    @After fun tearDown() = h.close()

    @Test fun fullPinyinPickPartialDeleteEnter() {
        // A multi-line text field, which is why Enter is expected to insert a newline.
        h = ImeHost(inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        h.type("nihao")
        val cands = h.cands()
        assertTrue(cands.contains("你好"))
        assertEquals(cands.distinct(), cands)          // first-syllable characters are not listed twice
        h.pick("你好")
        assertEquals("你好", h.text)
        h.type("nihaoma")
        h.pick("你")                                  // partial pick: 你 + haoma pending
        assertEquals("你haoma", h.dump().getString("composing"))
        // Space commits a candidate for the pending haoma, so the text starts with 你好你 and grows
        // past three characters.
        h.tap("space")
        val before = h.text
        assertTrue(before, before.startsWith("你好你") && before.length > 3)
        h.type("ni"); h.tap("delete")
        // Delete on a composing ni removes only its last letter.
        assertEquals("n", h.dump().getString("composing"))
        assertEquals("回车", h.kv.enterLabel)            // a multi-line field: Enter inserts a newline
        h.tap("delete", "delete", "enter")            // the second delete removes a committed character
        // Traced: the first delete removes the composing n, the second the last committed
        // character, and enter appends the newline.
        assertEquals(before.dropLast(1) + "\n", h.text)
    }

    @Test fun normalAndTriangleShapesType() {
        for (shape in listOf("normal", "triangle")) {
            h = ImeHost { this.shape = shape }
            h.type("nihao")
            val d = h.dump(); val c = d.getJSONArray("cands")      // the insets reach up to the candidates
            // The highest candidate row, as the smallest y, measured from the view's top edge.
            val top = (0 until c.length()).minOf { c.getJSONObject(it).getInt("y") } - d.getJSONArray("view").getInt(1)
            assertTrue(shape, d.getInt("insetsTop") in 1..top)
            h.tap("space")
            assertEquals(shape, "你好", h.text)
            h.close()
        }
        // A fresh host is needed because the loop closed the last one and tearDown closes the host
        // again.
        h = ImeHost()
    }

    @Test fun sentenceIsPinnedFirst() {
        h = ImeHost()
        h.type("woaizhongguo")
        val c = h.dump().getJSONArray("cands").getJSONObject(0)
        // The whole-sentence candidate comes first and carries s = 1.
        assertEquals("我爱中国", c.getString("t")); assertEquals(1, c.getInt("s"))
        h.tap("space")
        assertEquals("我爱中国", h.text)
    }

    @Test fun shuangpin26() {
        h = ImeHost { shape = "sp26" }
        h.type("nihh")                               // n+i = ni, h+h = hao
        // ssyl lists the decoded syllables separated by spaces.
        assertEquals("nihao", h.dump().getString("ssyl").replace(" ", ""))
        h.tap("space")
        assertEquals("你好", h.text)
        h.type("ag"); h.tap("delete")                 // a+g = an; delete leaves its vowel key pending
        // sbuf holds the pending shuangpin key.
        assertEquals("a", h.dump().getString("sbuf"))
    }

    @Test fun shuangpin12AndItsEnglishMultiTap() {
        h = ImeHost { shape = "sp12" }
        h.tap("I:2", "F:8", "I:3", "F:9")            // (d t n l)(i u ü) + (g k h)(ai ei ao ...)
        assertTrue(h.cands().contains("你好"))
        h.pick("你好")
        assertEquals("你好", h.text)
        h.tap("cnen", "I:3", "I:3", "I:3", "F:8")     // g→k→h, then i
        h.tap("space")
        assertEquals("你好hi", h.text)
        // One tap on I:3 gives g, the first letter of its group.
        h.tap("I:3", "enter")                          // Enter commits the English word
        assertEquals("你好hig", h.text)
    }

    @Test fun twoLetterKeysCommitOnSpaceAndEnter() {
        h = ImeHost { shape = "semicircle"; dualKeys = true }
        // Finds the first key showing the letter as its main or alternate label, so one key serves
        // two letters.
        fun dualType(s: String) = s.forEach { c -> h.tap(h.kv.keys.first { it.label == "$c" || it.altLabel == "$c" }.id) }
        dualType("nihao")
        assertTrue(h.cands().contains("你好"))
        h.tap("space")
        assertEquals("你好", h.text)
        dualType("zhong")
        val g = h.key(h.kv.keys.first { it.label == "g" || it.altLabel == "g" }.id)
        val u = h.key(h.kv.keys.first { it.label == "u" || it.altLabel == "u" }.id)
        val (gx, gy, ux, uy) = listOf(g.getInt("x"), g.getInt("y"), u.getInt("x"), u.getInt("y"))
        // The side point lies 0.6 of g's radius away, 30 px for r = 50; the path then ends on u
        // with a 2 px step.
        val side = gx + g.getInt("r") * 0.6f                          // a sideways move on g starts the glide
        h.cmd("""{"cmd":"drag","pts":[[$gx,$gy],[$side,$gy],[$ux,$uy],[${ux + 2},$uy]]}""")   // g again at once, on to u
        // Enter commits the composition built from zhong, the glide and o.
        dualType("o"); h.tap("enter")
        assertEquals("你好中国", h.text)
    }

    @Test fun englishShiftCapsPredictionAndEnter() {
        // Hello is added with weight 3 so it is offered as a prediction for he.
        h = ImeHost { addEnWord("Hello", 3) }
        h.editor.setText("ok"); h.editor.setSelection(2)
        // cnen switches to English and one caps tap capitalises only the next letter.
        h.tap("cnen", "caps"); h.type("he")
        assertEquals("He", h.dump().getString("composing"))
        h.pick("Hello")                               // the typed prefix never reached the editor
        assertEquals("okHello", h.text)
        // Two caps taps lock capitals, and Enter commits HI.
        h.tap("caps", "caps"); h.type("hi"); h.tap("enter")
        assertEquals("okHelloHI", h.text)
        // A third caps tap releases the lock; the first space commits ab and the second adds a
        // single space.
        h.tap("caps"); h.type("ab"); h.tap("space", "space")
        assertEquals("okHelloHIab ", h.text)
    }

    @Test fun dateTimeEntries() {
        h = ImeHost()
        for (py in listOf("rq", "sj", "xq")) {
            h.type(py)
            assertEquals(h.cands().distinct(), h.cands())   // each word once
            // Two deletes clear the two-letter input before the next shortcut is tried.
            h.tap("delete", "delete")
        }
        h.type("rq"); h.tap("space")
        // rq gives today's month and day in the Chinese pattern.
        assertEquals(SimpleDateFormat("M月d日", Locale.CHINA).format(Date()), h.text)
        h.type("xq"); h.tap("space")
        assertTrue(h.text.endsWith(SimpleDateFormat("EEEE", Locale.CHINA).format(Date())))
        h.type("sj"); h.tap("space")
        // After the weekday, sj yields a time with two-digit hours and minutes.
        assertTrue(h.text, h.text.matches(Regex(".*星期.\\d\\d:\\d\\d")))
    }
}
