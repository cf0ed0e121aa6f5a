/*
 * Checks the accessibility pointer service against Robolectric's window manager: connecting
 * publishes the static instance, pointer mode on a KeyboardView shows a cursor overlay that
 * follows drags, taps dispatch gestures at the cursor, and unbinding removes both. The order
 * connect, use, unbind matters; onUnbind in the teardown clears the instance so the next test's
 * assertNull in connect holds.
 */
package com.syririx.ime.pointer

import android.graphics.RectF
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import com.syririx.ime.view.KeyboardView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class PointerServiceTest {
    /**
     * Must be initialised before wm below, which is extracted from this service's window manager.
     */
    private val svc = Robolectric.setupService(PointerService::class.java)

    @After
    fun unbind() { svc.onUnbind(null) }

    private val wm = Shadow.extract<ShadowWindowManagerImpl>(svc.getSystemService(WindowManager::class.java))
    /**
     * The cursor position from the only overlay's layout params; single throws unless exactly one
     * overlay exists.
     */
    private val cursor get() = (wm.views.single().layoutParams as WindowManager.LayoutParams).let { it.x to it.y }

    private fun connect() {
        assertNull(PointerService.getInstance())
        // onServiceConnected is invoked by reflection, standing in for the framework's binding.
        ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
        assertSame(svc, PointerService.getInstance())
    }

    @Test
    fun keyboardPointerModeMovesCursorAndTapClicksAtIt() {
        connect()
        val kv = KeyboardView(svc).apply { measure(1080, 900); layout(0, 0, 1080, 900) }
        fun touch(action: Int, x: Float, y: Float) {
            val t = SystemClock.uptimeMillis()
            kv.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // Turning pointer mode on adds the cursor as an accessibility overlay.
        kv.togglePointerMode()
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, wm.views.single().layoutParams.let { (it as WindowManager.LayoutParams).type })
        val (x0, y0) = cursor
        touch(MotionEvent.ACTION_DOWN, 300f, 500f); touch(MotionEvent.ACTION_MOVE, 350f, 520f)
        touch(MotionEvent.ACTION_UP, 350f, 520f)
        val (x, y) = cursor
        // The 50 by 20 px drag moves the cursor 80 by 32 px, a factor of 1.6.
        assertEquals(x0 + 80 to y0 + 32, x to y)
        // A drag moves the cursor only and dispatches no gesture.
        assertTrue(shadowOf(svc).gesturesDispatched.isEmpty())
        touch(MotionEvent.ACTION_DOWN, 350f, 520f); touch(MotionEvent.ACTION_UP, 350f, 520f)
        // A tap without movement dispatches one stroke whose bounds start at the cursor.
        val at = RectF().also { shadowOf(svc).gesturesDispatched.single().description().getStroke(0).path.computeBounds(it, true) }
        assertEquals(x.toFloat(), at.left)
        assertEquals(y.toFloat(), at.top, 1f)   // the overlay sits on whole pixels
        kv.togglePointerMode()
        // Toggling again removes the overlay.
        assertTrue(wm.views.isEmpty())
    }

    @Test
    fun longPressHoldsLongerAndUnbindDropsServiceAndCursor() {
        connect()
        svc.showCursor(150f, 260f)
        assertTrue(svc.clickAt(150f, 260f))
        assertTrue(svc.longPressAt(150f, 260f))
        // The first two dispatched strokes are the click and the long press, in that order.
        val (click, hold) = shadowOf(svc).gesturesDispatched.map { it.description().getStroke(0) }
        assertTrue(click.duration < hold.duration)
        svc.onUnbind(null)
        assertNull(PointerService.getInstance())
        assertTrue(wm.views.isEmpty())
    }
}
