/*
 * Runs the Bluetooth keyboard-and-mouse screen against shadowed Bluetooth classes: an enabled
 * adapter with bonded devices and a HID-device proxy whose shadow records what the screen sends.
 * setUp grants the connect permission, sets up the adapter, builds the activity and presses init,
 * so each test starts registered; connected() then simulates the host connecting. Reports pass
 * through a sender thread and the main looper, so tests call await to advance the clock until the
 * expected count has arrived, then compare bytes. Report id 1 carries the keyboard reports and id
 * 2 the mouse reports.
 */
package com.syririx.ime.remote

import android.Manifest
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.bluetooth.BluetoothProfile
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syririx.ime.R
import com.syririx.ime.settings.BluetoothKbmActivity
import com.syririx.ime.stubs.ShadowBluetoothHidDevice
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowBluetoothHidDevice::class])
class BluetoothKbmTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Two bonded devices with fixed addresses and names; the button labels and status texts
     * asserted below are built from them.
     */
    private val mac = device("00:11:22:33:44:55", "MacBook")
    private val pc = device("66:77:88:99:AA:BB", "Office PC")
    /**
     * A HID device created without a constructor call; its shadow, host, records registration and
     * reports.
     */
    private val hid = Shadow.newInstanceOf(BluetoothHidDevice::class.java)
    private val host: ShadowBluetoothHidDevice = Shadow.extract(hid)
    private lateinit var ctl: ActivityController<BluetoothKbmActivity>
    /**
     * Read through the controller on every use, so the current activity instance is returned.
     */
    private val a get() = ctl.get()

    private fun device(addr: String, name: String): BluetoothDevice =
        ShadowBluetoothDevice.newInstance(addr).also { shadowOf(it).setName(name) }

    @Before
    fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = shadowOf(BluetoothAdapter.getDefaultAdapter())
        adapter.setEnabled(true)
        adapter.setBondedDevices(setOf(mac, pc))
        // The proxy returned for the HID device profile is the shadowed instance above.
        adapter.setProfileProxy(BluetoothProfile.HID_DEVICE, hid)
        // The activity is built and resumed, and init pressed, before any test body runs.
        ctl = Robolectric.buildActivity(BluetoothKbmActivity::class.java).setup()
        click(R.id.btnKbmInit)
    }

    /**
     * Runs what is queued on the main looper without moving the clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    private fun click(id: Int) { a.findViewById<Button>(id).performClick(); idle() }
    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    /** Lets the clock run, 10 ms a step, until [n] reports of [id] reached the host. */
    private fun await(id: Int, n: Int): List<ByteArray> {
        // At most 300 steps, three seconds of clock; if fewer reports arrive it returns what it
        // has and the caller's asserts fail.
        repeat(300) {
            if (host.reports(id).size >= n) return host.reports(id)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            // the sender thread catches up with the clock before the next step
            ShadowLooper.getAllLoopers().filter { it.thread.name == "SfHidSender" && it.thread.isAlive }
                .forEach { shadowOf(it).idle() }
        }
        return host.reports(id)
    }

    /**
     * The host connects as the first bonded device; idle lets the status update.
     */
    private fun connected() { host.hostConnects(mac); idle() }

    @Test
    fun initRegistersAndHostConnectionShowsSavedAndPairingCode() {
        assertTrue(host.isRegistered())
        assertEquals("已注册，等待连接", text(R.id.tvKbmStatus))
        // Initialising also starts the foreground service.
        assertEquals(
            BluetoothKbmForegroundService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className
        )
        connected()
        assertEquals("已连接：MacBook", text(R.id.tvKbmStatus))
        assertEquals("上次连接：MacBook", text(R.id.tvKbmSaved))
        // The pairing key 4217 is shown padded to six digits.
        app.sendBroadcast(Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_PAIRING_KEY, 4217))
        idle()
        assertEquals("配对码：004217（如电脑端要求确认请核对）", text(R.id.tvKbmPairing))
    }

    @Test
    fun pairedDevicesAreListedAndSwitchingConnects() {
        val list = a.findViewById<LinearLayout>(R.id.kbmDeviceList)
        val buttons = (0 until list.childCount).map { list.getChildAt(it) as Button }
        // Each bonded device becomes a button labelled with its name and, in full-width
        // parentheses, its address.
        assertEquals(setOf("MacBook（00:11:22:33:44:55）", "Office PC（66:77:88:99:AA:BB）"), buttons.map { it.text.toString() }.toSet())
        buttons.first { it.text.startsWith("Mac") }.performClick(); idle()
        // Clicking a device connects it; clicking the other leaves only that one connected.
        assertEquals(mac, hid.connectedDevices.singleOrNull())
        buttons.first { it.text.startsWith("Office") }.performClick(); idle()
        assertEquals(pc, hid.connectedDevices.singleOrNull())
        assertEquals("已连接：Office PC", text(R.id.tvKbmStatus))
    }

    @Test
    fun sentTextIsTypedOnTheHostKeyByKey() {
        connected()
        val text = "Hello, World 11"
        a.findViewById<TextView>(R.id.etKbmInput).text = text
        click(R.id.btnKbmSend)
        // Two keyboard reports per character: a press and a release.
        val r = await(1, 2 * text.length)
        assertEquals(text, host.typedText())
        assertEquals(2 * text.length, r.size)
        // Byte 0 of each press carries the shift modifier exactly for upper-case letters, and
        // every release is eight zero bytes.
        r.chunked(2).forEachIndexed { i, (press, release) ->
            assertEquals(if (text[i].isUpperCase()) HidReportSender.MODIFIER_SHIFT else 0, press[0].toInt())
            assertArrayEquals(ByteArray(8), release)
        }
    }

    @Test
    fun unsupportedCharactersToastOnceTheSenderExists() {
        connected()
        a.findViewById<TextView>(R.id.etKbmInput).text = "你好a"
        click(R.id.btnKbmSend)
        // Only a's two reports are sent; the Chinese characters are skipped.
        await(1, 2)
        // A further idle lets the toast posted after sending show up.
        idle()
        assertEquals("蓝牙键盘仅支持英文/数字/符号，中文请用拼音在对方端输入", ShadowToast.getTextOfLatestToast())
        assertEquals("a", host.typedText())
    }

    @Test
    fun shortcutButtonsSendTheirCombinations() {
        connected()
        // Each press is given by its first three bytes, byte 0 read as modifiers and byte 2 as the
        // key, as the last assert reads them; copyOf pads it to eight with zeros.
        val combos = listOf(
            R.id.btnKbmCopy to byteArrayOf(1, 0, 0x06), R.id.btnKbmPaste to byteArrayOf(1, 0, 0x19),
            R.id.btnKbmSelectAll to byteArrayOf(1, 0, 0x04), R.id.btnKbmWinD to byteArrayOf(8, 0, 0x07),
            R.id.btnKbmEsc to byteArrayOf(0, 0, 0x29),
        )
        for ((id, press) in combos) {
            // Clearing per button makes await count only this button's press and release.
            host.clearReports()
            click(id)
            val r = await(1, 2)
            assertArrayEquals(press.copyOf(8), r[0])
            assertArrayEquals(ByteArray(8), r[1])
        }
        host.clearReports()                           // two at once: Ctrl is released, not restored after Esc
        a.findViewById<Button>(R.id.btnKbmCopy).performClick(); click(R.id.btnKbmEsc)
        // Pairs of byte 0 and byte 2, in order: copy pressed, released, Esc pressed with no
        // modifier, released.
        assertEquals(listOf(1 to 0x06, 0 to 0, 0 to 0x29, 0 to 0), await(1, 4).map { it[0].toInt() to it[2].toInt() })
    }

    @Test
    fun padDragMovesTapClicksWheelAndButtons() {
        connected()
        // The touchpad view is the first child of its container.
        val pad = a.findViewById<LinearLayout>(R.id.kbmPadContainer).getChildAt(0)
        fun touch(action: Int, x: Float, y: Float) {
            val t = SystemClock.uptimeMillis()
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // A 40 by 20 px drag, sent as one movement report.
        touch(MotionEvent.ACTION_DOWN, 100f, 100f); touch(MotionEvent.ACTION_MOVE, 140f, 120f)
        touch(MotionEvent.ACTION_UP, 140f, 120f)
        await(2, 1)
        // A tap without movement sends a button press and a release.
        touch(MotionEvent.ACTION_DOWN, 50f, 50f); touch(MotionEvent.ACTION_UP, 50f, 50f)
        await(2, 3)
        // The wheel buttons send +3 and −3 in byte 3.
        click(R.id.btnKbmWheelUp); click(R.id.btnKbmWheelDown); await(2, 5)
        // The left and right buttons set byte 0 to 1 and 2.
        click(R.id.btnKbmLeft); await(2, 7)
        click(R.id.btnKbmRight)
        val expected = listOf(
            byteArrayOf(0, 40, 20, 0), byteArrayOf(1, 0, 0, 0), byteArrayOf(0, 0, 0, 0),
            byteArrayOf(0, 0, 0, 3), byteArrayOf(0, 0, 0, -3),
            byteArrayOf(1, 0, 0, 0), byteArrayOf(0, 0, 0, 0), byteArrayOf(2, 0, 0, 0), byteArrayOf(0, 0, 0, 0),
        )
        // Reports are never cleared in this test, so all nine are compared in order, starting with
        // the drag's 40 and 20.
        assertEquals(expected.map { it.toList() }, await(2, expected.size).map { it.toList() })
    }

    @Test @Config(qualifiers = "w360dp-h640dp")
    fun everyControlShowsOnASmallPhoneWithSixPairedDevices() {
        // Six bonded devices replace the two from setUp.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices((0..5).map { device("00:00:00:00:00:0$it", "PC $it") }.toSet())
        click(R.id.btnKbmInit)                                       // lists the paired devices again
        val list = a.findViewById<LinearLayout>(R.id.kbmDeviceList)
        assertEquals(6, list.childCount)
        val ids = listOf(R.id.btnKbmInit, R.id.etKbmInput, R.id.btnKbmSend, R.id.btnKbmCopy, R.id.btnKbmPaste, R.id.btnKbmSelectAll,
            R.id.btnKbmWinD, R.id.btnKbmEsc, R.id.btnKbmLeft, R.id.btnKbmWheelUp, R.id.btnKbmWheelDown, R.id.btnKbmRight,
            R.id.btnKbmDisconnect, R.id.btnKbmClear)
        val pad = a.findViewById<LinearLayout>(R.id.kbmPadContainer).getChildAt(0)
        for (v in ids.map { a.findViewById<View>(it) } + (0 until 6).map { list.getChildAt(it) } + pad) {
            // Each control is scrolled into view first and must then be visible at its full width
            // and height.
            v.requestRectangleOnScreen(Rect(0, 0, v.width, v.height), true); idle()
            val r = Rect()
            assertTrue("$v", v.height > 0 && v.getGlobalVisibleRect(r) && r.height() == v.height && r.width() == v.width)
        }
    }

    @Test
    fun disconnectClearAndDestroy() {
        connected()
        click(R.id.btnKbmDisconnect)
        // Disconnecting leaves no connected device and returns the status to registered, while the
        // saved device stays.
        assertNull(hid.connectedDevices.singleOrNull())
        assertEquals("已注册，等待连接", text(R.id.tvKbmStatus))
        assertEquals("上次连接：MacBook", text(R.id.tvKbmSaved))
        click(R.id.btnKbmClear)
        assertEquals("上次连接：无", text(R.id.tvKbmSaved))
        // Tearing the activity down unregisters the HID app and stops the foreground service.
        ctl.pause().stop().destroy(); idle()
        assertFalse(host.isRegistered())
        assertEquals(
            BluetoothKbmForegroundService::class.java.name,
            shadowOf(app).nextStoppedService.component!!.className
        )
    }
}
