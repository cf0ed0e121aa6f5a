/*
 * Drives the running input method through the ImeHost harness on a fixed 360 by 800 dp xxhdpi
 * screen and checks start-up end to end: dictionary candidates, the key layout of each keyboard
 * shape, touch insets, drawing of key faces and the press preview, the three debug command
 * channels, and settings or user phrases reaching the live IME. Each test assigns the host first,
 * because tearDown closes it after every test. A settings change goes through Prefs, then
 * onSettingsChanged on the live instance, then a 300 ms pump, so the rebuilt layout exists before
 * keys are read.
 */
package com.syririx.ime.ime

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.view.MotionEvent
import com.syririx.ime.SingleFingerIME
import com.syririx.ime.model.Hand
import com.syririx.ime.settings.Prefs
import com.syririx.ime.settings.SettingsActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ImeStartTest {
    /**
     * Must be assigned in every test, since tearDown calls close on it and reading an unassigned
     * lateinit throws.
     */
    private lateinit var h: ImeHost
    @After fun tearDown() = h.close()

    /**
     * The notification alone is not enough for the asserts: the 300 ms pump lets the IME finish
     * rebuilding first. Throws a NullPointerException if no IME instance is running.
     */
    private fun settingsChanged() { SingleFingerIME.instance!!.onSettingsChanged(); h.pump(300) }

    @Test fun startLoadsDictionaryLaysOutEachShapeAndSetsInsets() {
        h = ImeHost()
        h.type("nihao")
        assertEquals("你好", h.cands().first { it != "nihao" })
        // Each shape is paired with a key id its layout must contain; sp12 is checked by I:1, and
        // the semicircle and triangle shapes by space.
        for ((shape, id) in listOf("qwerty" to "L:q", "sp26" to "L:q", "sp12" to "I:1", "semicircle" to "space",
                "triangle" to "space", "normal" to "L:q")) {
            h.prefs.shape = shape; settingsChanged()
            assertTrue(shape, h.kv.keys.size > 20 && h.kv.keys.any { it.id == id })
            val view = JSONObject(h.kv.dumpLayoutJson()).getJSONArray("view")
            for (k in h.kv.keys) {                                   // every key lies inside the view
                // Half the key's horizontal extent: hexR itself for a flat hex, hexR × 0.866
                // otherwise (40 gives 34.6), half of rectW for a rectangle, else the radius.
                val half = if (k.hexR > 0) (if (k.hexFlat) k.hexR else k.hexR * 0.866f) else if (k.rectW > 0) k.rectW / 2 else k.radius
                // The key's x is made relative to the view's left edge, the first entry of the
                // dumped view array; its third entry bounds the right side.
                val x = h.key(k.id).getInt("x") - view.getInt(0)
                // One pixel of slack on each side absorbs rounding between float geometry and the
                // integer coordinates in the dump.
                assertTrue("$shape ${k.id} at $x±$half", x - half >= -1 && x + half <= view.getInt(2) + 1)
            }
        }
        val ins = InputMethodService.Insets()
        h.ime.onComputeInsets(ins)
        // The IME asks for region-based touch insets, so only touches inside its touchable region
        // reach the keyboard window.
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, ins.touchableInsets)
        assertTrue(ins.contentTopInsets > 0 && !ins.touchableRegion.isEmpty)
    }

    @Test fun blackKeyFacesAndPressPreviewAreDrawn() {
        h = ImeHost { themeIndex = 7; kbPosX = 0f }                  // black core and space keys; the keys moved left
        val loc = IntArray(2).also { h.kv.getLocationOnScreen(it) }
        // The key's screen coordinates minus the view's on-screen origin give view-local touch
        // coordinates.
        val x = h.key("L:g").getInt("x") - loc[0] + 0f; val y = h.key("L:g").getInt("y") - loc[1] + 0f
        val t0 = SystemClock.uptimeMillis()
        // A down with no matching up keeps the key pressed while the frame below is drawn.
        h.kv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0))   // held: its preview shows
        val texts = mutableListOf<Pair<String, Float>>(); val faces = mutableListOf<LinearGradient>()
        // Draws into a recording Canvas: text calls keep their string and x, and paths or circles
        // painted with a linear gradient are collected as key faces.
        h.kv.draw(object : Canvas(Bitmap.createBitmap(h.kv.width, h.kv.height, Bitmap.Config.ARGB_8888)) {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text to x }
            override fun drawPath(path: Path, paint: Paint) { (paint.shader as? LinearGradient)?.let { faces += it } }
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { (paint.shader as? LinearGradient)?.let { faces += it } }
        })
        assertTrue(faces.size > 20)
        // Reads each gradient's colours through its internal mColorLongs field and requires every
        // stop to be fully opaque, so no face is drawn see-through.
        for (g in faces) ReflectionHelpers.getField<LongArray>(g, "mColorLongs").forEach { assertEquals(255, Color.alpha(Color.toArgb(it))) }
        assertEquals(x, texts.last { it.first == "g" }.second, 1f)     // the preview, drawn last, above the key
    }

    @Test fun commandFileTcpServerAndBroadcast() {
        h = ImeHost()
        File(h.ctx.cacheDir, "sf_cmd.json").writeText("""{"cmd":"commit","text":"abc"}""")
        // The command file is picked up asynchronously, so the test pumps in 10 ms steps, up to
        // 200 times, until text appears.
        repeat(200) { if (h.text.isEmpty()) h.pump(10) }
        assertEquals("abc", h.text)
        var resp = ""
        val t = thread {
            // Up to 50 attempts 100 ms apart, about five seconds; if all fail, firstNotNullOf
            // throws and the thread ends with resp still empty.
            val socket = (1..50).firstNotNullOf {                    // the server thread may still be binding
                try { Socket("127.0.0.1", SingleFingerIME.CMD_PORT) } catch (e: java.net.ConnectException) { Thread.sleep(100); null }
            }
            socket.use { s ->
                val w = s.getOutputStream().writer(); val r = s.getInputStream().bufferedReader()
                // One request per line; the first line read is dropped and the second is parsed as
                // the dump reply, which must show the typed words after the committed abc.
                w.write("{\"cmd\":\"type\",\"s\":\"nihao\"}\n\n{\"cmd\":\"dump\"}\n"); w.flush()
                r.readLine(); resp = r.readLine()
            }
        }
        // The client thread blocks on the socket, so the test thread keeps pumping in 5 ms steps
        // until it ends.
        while (t.isAlive) h.pump(5)
        assertEquals("abc你好", JSONObject(resp).getString("editorText"))
        h.cmd("""{"cmd":"decode","py":"woaizhongguo"}""")
        // The decode command writes its result to sf_decode.json in the cache directory rather
        // than into the editor.
        assertEquals("我爱中国", JSONObject(File(h.ctx.cacheDir, "sf_decode.json").readText()).getString("decode"))
        // Deleting the old dump first makes the existence check prove that this broadcast wrote
        // it.
        val dump = File(h.ctx.cacheDir, "sf_dump.json"); dump.delete()
        h.ctx.sendBroadcast(Intent(SingleFingerIME.DEBUG_ACTION).putExtra("cmd", "dump"))
        h.pump(100)
        assertTrue(dump.exists())
    }

    @Test fun settingsWaitForTheInputViewThenReachIt() {
        // An IME created before any input view exists must survive the settings screen notifying
        // it, and is destroyed before the real host starts.
        val early = Robolectric.buildService(SingleFingerIME::class.java).create()   // no input view yet
        Prefs(RuntimeEnvironment.getApplication()).onboardingDone = true
        Robolectric.buildActivity(SettingsActivity::class.java).setup()             // its spinners notify the IME
        early.destroy()
        h = ImeHost { shape = "normal" }
        h.prefs.hand = Hand.LEFT; settingsChanged()
        assertEquals(Hand.LEFT, h.kv.hand)
        // Glide is on for the normal shape and turned off once the shape becomes qwerty.
        assertTrue(h.kv.glideEnabled)
        h.prefs.shape = "qwerty"; settingsChanged()
        assertFalse(h.kv.glideEnabled)
    }

    @Test fun settingsAndUserPhrasesReachRunningIme() {
        h = ImeHost()
        h.prefs.shape = "sp12"; settingsChanged()
        assertTrue(h.kv.keys.any { it.id == "I:1" })
        h.prefs.shape = "qwerty"; settingsChanged()
        // The phrase is added with weight 5, and the call reports acceptance with true.
        assertTrue(SingleFingerIME.instance!!.addUserPhrase("单指输入", 5))
        h.type("danzhishuru")
        assertTrue(h.cands().contains("单指输入"))
        SingleFingerIME.instance!!.removeUserPhrase("单指输入")
        // Deleting the last letter and retyping it makes the candidates be computed again after
        // the removal.
        h.tap("delete"); h.type("u")
        assertFalse(h.cands().contains("单指输入"))
    }
}
