/*
 * Turns key, text and mouse requests into Bluetooth HID input reports: an 8-byte keyboard report
 * sent with report ID 1 and a 4-byte mouse report sent with report ID 2, both through
 * BluetoothHidDevice to the device given to setConnectedDevice. Public methods change shared state
 * (modifier bitmap, held key codes, mouse button bitmap, pending mouse motion) under one lock.
 * They then call a builder that copies that state into bytes and posts the sendReport call to a
 * single HandlerThread, so reports go out in the order they were posted. Taps, clicks, typed
 * strings and merged mouse motion are timed with short delays on that thread or on the main
 * looper. Nothing is sent until a device is set and a non-null BluetoothHidDevice was passed in.
 */
package com.syririx.ime.remote

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothHidDevice
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.util.Log

/**
 * HID键盘报告发送器
 *
 * 将按键映射为 HID 键盘报告并通过 BluetoothHidDevice 发送到连接的设备。
 *
 * 标准 USB HID Boot Keyboard 报告格式（8字节）：
 * Byte 0: 修饰键位图 (Ctrl, Shift, Alt, GUI 各占1位)
 * Byte 1: 保留 (0x00)
 * Byte 2-7: 最多6个同时按下的键的 HID Usage ID
 */
class HidReportSender(
    private val hidDevice: BluetoothHidDevice?
) {

    /**
     * Modifier masks are ORed into byte 0 of the keyboard report (Ctrl+Shift gives 0x03), and
     * mouse button masks are ORed into byte 0 of the mouse report.
     */
    companion object {
        private const val TAG = "SfHidSender"

        // --- HID 修饰键位掩码 ---
        const val MODIFIER_CTRL  = 0x01
        const val MODIFIER_SHIFT = 0x02
        const val MODIFIER_ALT   = 0x04
        const val MODIFIER_GUI   = 0x08 // Windows / Command

        // --- 鼠标按钮位掩码 ---
        const val MOUSE_BUTTON_LEFT   = 0x01
        const val MOUSE_BUTTON_RIGHT  = 0x02
        const val MOUSE_BUTTON_MIDDLE = 0x04
    }

    // 当前连接的设备
    private var connectedDevice: BluetoothDevice? = null

    // --- 状态 ---
    private val lock = Any()
    /**
     * The lock guards these fields. Every method changes them inside synchronized(lock), and the
     * builders copy them there, so a report never holds half of an update.
     */
    private var modifierState = 0                             // 当前修饰键位图
    /**
     * Kept oldest first: pressKey drops index 0 when six are held, and only the first six ever
     * reach a report.
     */
    private val pressedKeys = mutableListOf<Int>()            // 当前按下的普通键 HID code
    private var mouseButtonState = 0                          // 鼠标按钮位图
    private var pendingDx = 0                                 // 待发送鼠标 dx
    private var pendingDy = 0                                 // 待发送鼠标 dy
    /**
     * True from the first moveMouse until its flush runs. Later calls in that window only add to
     * the pending sums.
     */
    private var moveFlushScheduled = false
    private var pendingRelease: Runnable? = null              // sendKey 尚未执行的释放

    /**
     * Invoked on the main looper, with the whole text passed to sendString, when any character in
     * it has no mapping.
     */
    var onUnsupportedInput: ((String) -> Unit)? = null

    // --- 发送线程 ---
    private val sendThread = HandlerThread("SfHidSender").apply { start() }
    /**
     * Runs every sendReport call and every delayed release, click, tap and flush, one message at a
     * time.
     */
    private val sendHandler = Handler(sendThread.looper)

    /**
     * Written without the lock. Reports built after this call go to the new device, and null makes
     * both builders return without sending.
     */
    fun setConnectedDevice(device: BluetoothDevice?) {
        connectedDevice = device
        Log.i(TAG, "已设置连接设备: ${device?.name ?: "null"}")
    }

    // ===== 键盘报告发送 =====

    /**
     * 构造并发送 8 字节标准键盘 HID 报告
     */
    private fun sendKeyboardReport() {
        val device = connectedDevice ?: return
        val dev = hidDevice ?: return
        val report = ByteArray(8)

        // 在 synchronized 块内同步读取状态
        val state = synchronized(lock) {
            // Copies at most six codes while holding the lock, so later changes don't alter this
            // report. Unused slots stay zero: Shift plus key 0x04 gives 02 00 04 00 00 00 00 00.
            Pair(modifierState, pressedKeys.take(6).toIntArray())
        }

        report[0] = state.first.toByte()
        report[1] = 0x00
        for (i in state.second.indices) {
            report[i + 2] = state.second[i].toByte()
        }

        // Only the send runs on sendThread. A failure is logged and dropped, and the state it
        // reflected is kept.
        sendHandler.post {
            try {
                @Suppress("DEPRECATION")
                dev.sendReport(device, 1, report)
            } catch (e: Exception) {
                Log.e(TAG, "发送键盘报告失败: ${e.message}")
            }
        }
    }

    /**
     * 发送鼠标 HID 报告（4 字节：buttons, dx, dy, wheel）
     */
    private fun sendMouseReport(dx: Int = 0, dy: Int = 0, wheel: Int = 0) {
        val device = connectedDevice ?: return
        val dev = hidDevice ?: return
        val report = ByteArray(4)
        val mouseButtons = synchronized(lock) {
            mouseButtonState
        }
        report[0] = mouseButtons.toByte()
        // Each axis is limited to one signed byte: dx 300 becomes 127 and dx -200 becomes -127
        // (0x81).
        report[1] = dx.coerceIn(-127, 127).toByte()
        report[2] = dy.coerceIn(-127, 127).toByte()
        report[3] = wheel.coerceIn(-127, 127).toByte()
        sendHandler.post {
            try {
                @Suppress("DEPRECATION")
                dev.sendReport(device, 2, report)
            } catch (e: Exception) {
                Log.e(TAG, "发送鼠标报告失败: ${e.message}")
            }
        }
    }

    // ===== 修饰键控制 =====

    fun pressModifier(modifier: Int) {
        synchronized(lock) {
            // Other modifier bits are kept. Pressing one that is already set changes nothing but
            // still sends a report.
            modifierState = modifierState or modifier
        }
        sendKeyboardReport()
    }

    fun releaseModifier(modifier: Int) {
        synchronized(lock) {
            modifierState = modifierState and modifier.inv()
        }
        sendKeyboardReport()
    }

    // ===== 按键按下/释放 =====

    fun pressKey(keyCode: Int) {
        synchronized(lock) {
            // A code already held is not added twice. With six held, the oldest is dropped:
            // [4,5,6,7,8,9] plus 10 becomes [5,6,7,8,9,10].
            if (!pressedKeys.contains(keyCode)) {
                if (pressedKeys.size >= 6) {
                    pressedKeys.removeAt(0)
                }
                pressedKeys.add(keyCode)
            }
        }
        sendKeyboardReport()
    }

    fun releaseKey(keyCode: Int) {
        val removed = synchronized(lock) {
            pressedKeys.remove(keyCode)
        }
        // No report is sent when the key was not held.
        if (removed) {
            sendKeyboardReport()
        }
    }

    /**
     * 发送单个按键（按下+释放），可选修饰键
     * @param keyCode HID Usage ID
     * @param modifiers 修饰键位图（如 MODIFIER_CTRL, MODIFIER_SHIFT 等的组合）
     */
    fun sendKey(keyCode: Int, modifiers: Int = 0) {
        // This replaces the whole modifier bitmap and drops any other held keys. Only the
        // modifiers are restored afterwards, and held keys are not. A key still held by the
        // previous call is released first, so its modifiers are not saved as the ones to restore.
        synchronized(lock) { pendingRelease }?.run()
        // Example: with Ctrl held, sendKey(0x06, MODIFIER_SHIFT) sends Shift only (0x02), and the
        // release puts back Ctrl (0x01).
        val savedModifier = synchronized(lock) {
            // 保存之前的修饰键状态（用于释放后恢复）
            val old = modifierState

            // 设置修饰键
            modifierState = modifiers
            // 按下按键
            pressedKeys.clear()
            pressedKeys.add(keyCode)
            old
        }
        sendKeyboardReport()

        // 短暂延迟后释放
        val release = object : Runnable {
            override fun run() {
                // Runs on the sender thread 20 ms after the press, or earlier from the next
                // sendKey, and only once. It clears all keys, not only keyCode.
                synchronized(lock) {
                    // Compared by identity, so a release that was already run early by the next
                    // sendKey does nothing when its delayed post fires.
                    if (pendingRelease !== this) return
                    pendingRelease = null
                    pressedKeys.clear()
                    modifierState = savedModifier
                }
                sendKeyboardReport()
            }
        }
        // Recorded under the lock so the next sendKey can find it and run it before changing the
        // state.
        synchronized(lock) { pendingRelease = release }
        sendHandler.postDelayed(release, 20)
    }

    /**
     * 发送字符串（逐字符映射键击）
     * 支持：a-z, A-Z, 0-9, 空格, !@#$%^&*() 等符号及常用控制键
     * 对无法映射的字符，通知外部不支持
     */
    fun sendString(text: String) {
        // The mapping loop runs on sendThread, and each keystroke is then scheduled on the main
        // looper.
        sendHandler.post {
            var hasUnsupported = false
            var delay = 0L
            for (c in text) {
                val keyInfo = charToKeyCode(c)
                if (keyInfo != null) {
                    val (code, mod) = keyInfo
                    val handler = Handler(Looper.getMainLooper())
                    // Each keystroke is handed to the main looper 30 ms after the previous one.
                    // The sender thread is not held meanwhile, so each key's press and release go
                    // out before the next key.
                    handler.postDelayed({ sendKey(code, mod) }, delay)
                    // For "ab", 'a' is sent at 0 ms and 'b' at 30 ms. Unmapped characters are
                    // skipped and do not add to the delay.
                    delay += 30 // 字符间延迟
                } else {
                    hasUnsupported = true
                }
            }
            // The callback fires at most once per call, however many characters failed, and the
            // mapped ones are still typed.
            if (hasUnsupported) {
                Handler(Looper.getMainLooper()).post {
                    onUnsupportedInput?.invoke(text)
                }
            }
        }
    }

    /**
     * 发送组合键（同时按下最多 6 个键后释放）
     */
    fun sendCombination(vararg keyCodes: Int) {
        sendHandler.post {
            synchronized(lock) {
                // Replaces any held keys and leaves modifierState as it is. Codes after the sixth
                // are ignored.
                pressedKeys.clear()
                for (code in keyCodes) {
                    if (pressedKeys.size < 6) {
                        pressedKeys.add(code)
                    }
                }
            }
            sendKeyboardReport()
            // The release is sent 50 ms after the press has gone out.
            sendHandler.postDelayed({
                synchronized(lock) {
                    pressedKeys.clear()
                }
                sendKeyboardReport()
            }, 50)
        }
    }

    /**
     * 释放所有按键和修饰键
     */
    fun releaseAllKeys() {
        // Sends an all-zero keyboard report.
        synchronized(lock) {
            pressedKeys.clear()
            modifierState = 0
        }
        sendKeyboardReport()
    }

    // ===== 鼠标控制 =====

    /**
     * 鼠标移动（相对坐标）
     * 范围: -127 ~ +127
     */
    fun moveMouse(dx: Int, dy: Int) {
        synchronized(lock) {
            pendingDx += dx
            pendingDy += dy
            // Example: moveMouse(5,0) then moveMouse(3,-2) within 12 ms yields one report with dx
            // 8, dy -2. sendMouseReport then limits each axis to ±127.
            if (moveFlushScheduled) {
                return
            }
            moveFlushScheduled = true
        }
        sendHandler.postDelayed({
            val flush = synchronized(lock) {
                val x = pendingDx
                val y = pendingDy
                pendingDx = 0
                pendingDy = 0
                moveFlushScheduled = false
                Pair(x, y)
            }
            // Moves that cancel out, such as (4,0) then (-4,0), send nothing.
            if (flush.first != 0 || flush.second != 0) {
                sendMouseReport(flush.first, flush.second, 0)
            }
        }, 12)
    }

    /** 鼠标左键按下 */
    fun mouseLeftDown() {
        synchronized(lock) {
            mouseButtonState = mouseButtonState or MOUSE_BUTTON_LEFT
        }
        sendMouseReport()
    }

    /** 鼠标左键释放 */
    fun mouseLeftUp() {
        synchronized(lock) {
            mouseButtonState = mouseButtonState and MOUSE_BUTTON_LEFT.inv()
        }
        sendMouseReport()
    }

    /** 鼠标左键单击 */
    fun mouseLeftClick() {
        // The sleep holds sendThread for 30 ms, so other posted work waits behind it.
        sendHandler.post {
            mouseLeftDown()
            Thread.sleep(30)
            mouseLeftUp()
        }
    }

    /** 鼠标左键双击 */
    fun mouseLeftDoubleClick() {
        sendHandler.post {
            // Each mouseLeftClick posts its own down/up block to the same thread, after this one.
            mouseLeftClick()
            Thread.sleep(20)
            mouseLeftClick()
        }
    }

    /** 鼠标右键按下 */
    fun mouseRightDown() {
        synchronized(lock) {
            mouseButtonState = mouseButtonState or MOUSE_BUTTON_RIGHT
        }
        sendMouseReport()
    }

    /** 鼠标右键释放 */
    fun mouseRightUp() {
        synchronized(lock) {
            mouseButtonState = mouseButtonState and MOUSE_BUTTON_RIGHT.inv()
        }
        sendMouseReport()
    }

    /** 鼠标右键单击 */
    fun mouseRightClick() {
        sendHandler.post {
            mouseRightDown()
            Thread.sleep(30)
            mouseRightUp()
        }
    }

    /** 鼠标中键按下 */
    fun mouseMiddleDown() {
        synchronized(lock) {
            mouseButtonState = mouseButtonState or MOUSE_BUTTON_MIDDLE
        }
        sendMouseReport()
    }

    /** 鼠标中键释放 */
    fun mouseMiddleUp() {
        synchronized(lock) {
            mouseButtonState = mouseButtonState and MOUSE_BUTTON_MIDDLE.inv()
        }
        sendMouseReport()
    }

    /** 鼠标中键单击 */
    fun mouseMiddleClick() {
        sendHandler.post {
            mouseMiddleDown()
            Thread.sleep(30)
            mouseMiddleUp()
        }
    }

    /**
     * 鼠标滚轮
     * @param delta 正值向上滚，负值向下滚
     */
    fun mouseWheel(delta: Int) {
        // Buttons held at this moment stay set in the report. Motion is zero.
        sendMouseReport(wheel = delta)
    }

    /** 全部释放鼠标按钮（不重置位置偏移） */
    fun releaseAllMouseButtons() {
        synchronized(lock) {
            mouseButtonState = 0
        }
        sendMouseReport()
    }

    // ===== Win 键 Tap =====
    /** 单击 Win 键（按下后短暂延迟再释放） */
    fun sendWinTap() {
        sendHandler.post {
            // Changes only the GUI bit, so any other held modifiers stay on through the tap.
            pressModifier(MODIFIER_GUI)
            Thread.sleep(30)
            releaseModifier(MODIFIER_GUI)
        }
    }

    /**
     * 释放发送线程，应在不再使用时调用
     */
    fun release() {
        // Drops queued and delayed work first, including any pending sendKey release and mouse
        // flush, and then lets the thread end.
        sendHandler.removeCallbacksAndMessages(null)
        sendThread.quitSafely()
    }

    // ===== 字符到 HID Usage ID 映射 =====

    private fun charToKeyCode(c: Char): Pair<Int, Int>? {
        // Returns (HID usage, modifier bits), or null for an unmapped character. For example, 'c'
        // maps to 0x04+2 = 0x06, and 'C' maps to the same code with Shift.
        return when {
            // 小写字母 a-z → HID 0x04-0x1D
            c in 'a'..'z' -> Pair(0x04 + (c - 'a'), 0)
            // 大写字母 A-Z → 小写 + Shift
            c in 'A'..'Z' -> Pair(0x04 + (c - 'A'), MODIFIER_SHIFT)
            // 数字 0-9 → HID 0x1E-0x27
            c in '1'..'9' -> Pair(0x1E + (c - '1'), 0)
            // '1'..'9' occupy 0x1E..0x26, so '0' comes after them at 0x27.
            c == '0'       -> Pair(0x27, 0)
            // 空格
            c == ' '       -> Pair(0x2C, 0)
            // 常用符号
            c == '!'       -> Pair(0x1E, MODIFIER_SHIFT)   // 1
            c == '@'       -> Pair(0x1F, MODIFIER_SHIFT)   // 2
            c == '#'       -> Pair(0x20, MODIFIER_SHIFT)   // 3
            c == '$'       -> Pair(0x21, MODIFIER_SHIFT)   // 4
            c == '%'       -> Pair(0x22, MODIFIER_SHIFT)   // 5
            c == '^'       -> Pair(0x23, MODIFIER_SHIFT)   // 6
            c == '&'       -> Pair(0x24, MODIFIER_SHIFT)   // 7
            c == '*'       -> Pair(0x25, MODIFIER_SHIFT)   // 8
            c == '('       -> Pair(0x26, MODIFIER_SHIFT)   // 9
            c == ')'       -> Pair(0x27, MODIFIER_SHIFT)   // 0
            c == '-'       -> Pair(0x2D, 0)
            c == '_'       -> Pair(0x2D, MODIFIER_SHIFT)
            c == '='       -> Pair(0x2E, 0)
            c == '+'       -> Pair(0x2E, MODIFIER_SHIFT)
            c == '['       -> Pair(0x2F, 0)
            c == '{'       -> Pair(0x2F, MODIFIER_SHIFT)
            c == ']'       -> Pair(0x30, 0)
            c == '}'       -> Pair(0x30, MODIFIER_SHIFT)
            c == '\\'      -> Pair(0x31, 0)
            c == '|'       -> Pair(0x31, MODIFIER_SHIFT)
            c == ';'       -> Pair(0x33, 0)
            c == ':'       -> Pair(0x33, MODIFIER_SHIFT)
            c == '\''      -> Pair(0x34, 0)
            c == '"'       -> Pair(0x34, MODIFIER_SHIFT)
            c == '`'       -> Pair(0x35, 0)
            c == '~'       -> Pair(0x35, MODIFIER_SHIFT)
            c == ','       -> Pair(0x36, 0)
            c == '<'       -> Pair(0x36, MODIFIER_SHIFT)
            c == '.'       -> Pair(0x37, 0)
            c == '>'       -> Pair(0x37, MODIFIER_SHIFT)
            c == '/'       -> Pair(0x38, 0)
            c == '?'       -> Pair(0x38, MODIFIER_SHIFT)
            // 换行
            c == '\n'      -> Pair(0x28, 0)
            // Tab
            c == '\t'      -> Pair(0x2B, 0)
            // Backspace
            c == '\b'      -> Pair(0x2A, 0)
            else           -> null
        }
    }
}
