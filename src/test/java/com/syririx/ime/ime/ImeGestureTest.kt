package com.syririx.ime.ime

import android.media.SoundPool
import android.os.Vibrator
import com.syririx.ime.R
import com.syririx.ime.model.Hand
import com.syririx.ime.pointer.PointerService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ImeGestureTest {
    private lateinit var h: ImeHost
    @After fun tearDown() = h.close()

    @Test fun handSwitchByKeyAndSpaceHold() {
        h = ImeHost()
        val x = h.key("L:a").getInt("x")
        h.tap("handswitch")
        assertEquals(Hand.LEFT, h.prefs.hand)
        assertTrue(h.key("L:a").getInt("x") < x)     // the layout is mirrored
        h.hold("space", 700)
        assertEquals(Hand.RIGHT, h.prefs.hand)
    }

    @Test fun autoDetectDoesNotUndoAManualSwitch() {
        h = ImeHost(learn = true) { shape = "normal"; autoDetect = true }
        repeat(4) { h.tap("L:q", "L:a", "L:z", "L:w", "L:s", "L:x") }   // the left edge of the full-width grid
        assertEquals(Hand.LEFT, h.prefs.hand)
        h.hold("space", 700)                          // the user switches back by hand
        h.tap("L:a")
        assertEquals(Hand.RIGHT, h.prefs.hand)
        h.close()
        h = ImeHost(learn = true) { shape = "qwerty"; autoDetect = true }
        repeat(20) { h.tap("delete") }                 // the right-hand corner of the fan
        h.tap("handswitch")                           // a switch by hand before the detector made any
        h.tap("L:n")
        assertEquals(Hand.LEFT, h.prefs.hand)
    }

    @Test fun positionPinchAndKeyOffsets() {
        h = ImeHost { adjustable = true }
        h.cmd("""{"cmd":"movekbd","y":0.4}""")
        assertEquals(0.4f, h.prefs.kbdPos, 0.05f)
        h.tap("position")
        assertEquals(1f, h.prefs.kbdPos, 0f)
        h.type("ni")                                   // a sideways handle drag takes the candidates along
        val d = h.dump(); val hy = d.getJSONArray("view").getInt(1) + d.getInt("dbgOy") - d.getInt("dbgHt") * 0.04f
        fun candX() = h.dump().getJSONArray("cands").getJSONObject(0).getInt("x")
        val cx = candX()
        h.cmd("""{"cmd":"drag","pts":[[540,$hy],[300,$hy],[60,$hy]]}""")
        assertTrue(candX() < cx - 200)
        h.cmd("""{"cmd":"pinch","scale":1.3}""")
        assertEquals(1.3f, h.prefs.keyScale, 0.05f)
        val k = h.key("L:a"); val x = k.getInt("x"); val y = k.getInt("y")
        h.cmd("""{"cmd":"drag","pts":[[$x,$y],[${x + 20},$y],[${x + 40},$y]]}""")
        assertEquals(40f, h.prefs.getOffsets()["L:a"]!!.first, 2f)
        h.cmd("""{"cmd":"clearoffsets"}""")
        assertTrue(h.prefs.getOffsets().isEmpty())
    }

    @Test fun clickSoundAndVibrationLevels() {
        h = ImeHost { soundLevel = 2; vibrateLevel = 2 }
        val vib = shadowOf(h.ime.getSystemService(Vibrator::class.java))
        h.tap("L:a")
        val pool = shadowOf(ReflectionHelpers.getField<SoundPool>(h.ime, "soundPool"))
        assertEquals(14L, vib.milliseconds)
        assertEquals(1f, pool.getResourcePlaybacks(R.raw.key_click).last().leftVolume, 0f)
        h.prefs.soundLevel = 1; h.prefs.vibrateLevel = 1
        h.tap("L:b")
        assertEquals(8L, vib.milliseconds)
        assertEquals(0.45f, pool.getResourcePlaybacks(R.raw.key_click).last().leftVolume, 0f)
    }

    @Test fun spaceSwipeMovesCursorAndUndoRemovesCommit() {
        h = ImeHost()
        h.type("nihao"); h.tap("space")
        val s = h.key("space"); val x = s.getInt("x"); val y = s.getInt("y")
        h.cmd("""{"cmd":"swipe","x1":$x,"y1":$y,"x2":${x - 150},"y2":$y,"steps":6}""")
        assertEquals(0, h.editor.selectionStart)
        h.editor.setSelection(2)
        h.cmd("""{"cmd":"undo"}""")
        assertEquals("", h.text)
        h.editor.setText("abc"); h.editor.setSelection(3)
        h.cmd("""{"cmd":"undo"}""")                   // nothing left to undo
        assertEquals("abc", h.text)
    }

    @Test fun pointerModeClicksThroughPointerService() {
        h = ImeHost()
        h.tap("mouse")                                 // no service: the dialog leads to its setting
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        h.tap("mouse")
        val svc = Robolectric.setupService(PointerService::class.java)
        ReflectionHelpers.callInstanceMethod<Any>(svc, "onServiceConnected")
        h.tap("mouse")
        val k = h.key("L:a")
        h.touch(k.getInt("x").toFloat(), k.getInt("y").toFloat())
        assertEquals(1, shadowOf(svc).gesturesDispatched.size)
        assertEquals("", h.text)
        svc.onUnbind(null)
    }
}
