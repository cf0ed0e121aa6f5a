/*
 * Turns the phone into a Bluetooth keyboard and mouse for a paired computer or tablet. onCreate
 * wires the views and buttons. The setup button checks HID support and permission, then initHid
 * registers through BluetoothHidManager, which reports back through the Listener methods below to
 * update status, pairing code and hints. Every input button goes through hidManager.reportSender
 * with a safe call, so taps made while it is null do nothing. onDestroy detaches the toast
 * callback, releases the manager and stops the foreground service.
 */
package com.syririx.ime.settings

import android.Manifest
import android.bluetooth.BluetoothProfile
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.syririx.ime.R
import com.syririx.ime.remote.BluetoothHidManager
import com.syririx.ime.remote.BluetoothKbmForegroundService
import com.syririx.ime.remote.HidReportSender

/**
 * 蓝牙键鼠：以本机作为蓝牙 HID（键盘+鼠标）设备，供配对的电脑/平板使用。
 *
 * HID 注册成功后启动前台服务 [BluetoothKbmForegroundService]；
 * 页面销毁时释放 HID 并停止该服务。
 */
class BluetoothKbmActivity : AppCompatActivity(), BluetoothHidManager.Listener {

    private lateinit var hidManager: BluetoothHidManager
    private lateinit var tvStatus: TextView
    private lateinit var tvSaved: TextView
    private lateinit var tvHint: TextView
    private lateinit var tvPairing: TextView
    private lateinit var btnInit: Button
    private lateinit var btnDisconnect: Button
    private lateinit var btnClearSaved: Button
    private lateinit var deviceList: LinearLayout
    private lateinit var inputText: EditText
    /**
     * Set true by the success callback of initHid and false by its failure callback or by
     * onRegistered(false); read only in onStateChanged to choose between the idle status texts
     * "registered, waiting" and "not connected".
     */
    private var registered = false

    /**
     * Registered as a property initializer because activity result launchers must be registered
     * before the activity is started. HID setup continues only if every requested permission was
     * granted; an empty grants map also passes, since all() is true on an empty collection.
     */
    private val permLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.all { it }) initHid() else tvHint.text = "蓝牙权限被拒绝，无法使用键鼠功能"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bt_kbm_activity)
        hidManager = BluetoothHidManager(this)
        // The listener is attached before any registration attempt, so no state, pairing or error
        // callback can arrive without a receiver.
        hidManager.setListener(this)

        tvStatus = findViewById(R.id.tvKbmStatus)
        tvSaved = findViewById(R.id.tvKbmSaved)
        tvHint = findViewById(R.id.tvKbmHint)
        tvPairing = findViewById(R.id.tvKbmPairing)
        btnInit = findViewById(R.id.btnKbmInit)
        btnDisconnect = findViewById(R.id.btnKbmDisconnect)
        btnClearSaved = findViewById(R.id.btnKbmClear)
        deviceList = findViewById(R.id.kbmDeviceList)
        inputText = findViewById(R.id.etKbmInput)

        // 触摸板
        val pad = MousePadView(this) { hidManager.reportSender }
        // Zero height with weight 1 lets the pad take all remaining vertical space in the
        // container.
        findViewById<LinearLayout>(R.id.kbmPadContainer).addView(
            pad,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f),
        )

        btnInit.setOnClickListener {
            // Support is checked first, so a device without HID mode never sees a permission
            // prompt.
            if (!hidManager.isHidDeviceSupported()) {
                tvHint.text = "本机不支持蓝牙 HID 设备模式（需 Android 9+ 且具备蓝牙）"
                return@setOnClickListener
            }
            // Both conditions must hold. Below Android 12 (S) the request is skipped and initHid
            // runs directly, whatever checkSelfPermission returned.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ) {
                permLauncher.launch(hidManager.requiredPermissions)
                return@setOnClickListener
            }
            initHid()
        }
        btnDisconnect.setOnClickListener {
            // Only the connection is dropped. The registered flag and the saved device stay as
            // they were.
            hidManager.disconnectManual()
            tvHint.text = "已断开连接"
        }
        btnClearSaved.setOnClickListener {
            hidManager.clearSavedDevice()
            refreshSaved()
            tvHint.text = "已清除保存的设备"
        }

        // 鼠标按键与滚轮
        findViewById<Button>(R.id.btnKbmLeft).setOnClickListener { hidManager.reportSender?.mouseLeftClick() }
        // Positive wheel values scroll up and negative values scroll down, three steps per tap.
        findViewById<Button>(R.id.btnKbmWheelUp).setOnClickListener { hidManager.reportSender?.mouseWheel(3) }
        findViewById<Button>(R.id.btnKbmWheelDown).setOnClickListener { hidManager.reportSender?.mouseWheel(-3) }
        findViewById<Button>(R.id.btnKbmRight).setOnClickListener { hidManager.reportSender?.mouseRightClick() }

        // 常用组合键
        // copy = Ctrl+C(6) / paste = Ctrl+V(25) / selectAll = Ctrl+A(4)
        findViewById<Button>(R.id.btnKbmCopy).setOnClickListener { hidManager.reportSender?.sendKey(0x06, HidReportSender.MODIFIER_CTRL) }
        findViewById<Button>(R.id.btnKbmPaste).setOnClickListener { hidManager.reportSender?.sendKey(0x19, HidReportSender.MODIFIER_CTRL) }
        findViewById<Button>(R.id.btnKbmSelectAll).setOnClickListener { hidManager.reportSender?.sendKey(0x04, HidReportSender.MODIFIER_CTRL) }
        findViewById<Button>(R.id.btnKbmWinD).setOnClickListener { hidManager.reportSender?.sendKey(0x07, HidReportSender.MODIFIER_GUI) }  // Win+D 显示桌面

        // ESC
        findViewById<Button>(R.id.btnKbmEsc).setOnClickListener { hidManager.reportSender?.sendKey(0x29) }

        // 文本发送
        findViewById<Button>(R.id.btnKbmSend).setOnClickListener {
            // Empty input is ignored. Otherwise the field is cleared even when reportSender is
            // null and nothing was sent.
            val text = inputText.text.toString()
            if (text.isNotEmpty()) {
                hidManager.reportSender?.sendString(text)
                inputText.setText("")
            }
        }

        refreshSaved()
        refreshDeviceList()

        // Set directly because no listener callback has arrived yet at this point.
        tvStatus.text = "未初始化"
    }

    /** 注册 HID 应用；成功后刷新界面并启动前台服务。 */
    private fun initHid() {
        tvHint.text = "正在注册蓝牙键鼠设备…"
        hidManager.initializeHidDevice(
            onRegistered = {
                registered = true
                // 发送端遇到不支持的字符（如中文）时回调提示；发送端此时已存在。
                hidManager.reportSender?.onUnsupportedInput = {
                    Toast.makeText(
                        this,
                        "蓝牙键盘仅支持英文/数字/符号，中文请用拼音在对方端输入",
                        Toast.LENGTH_LONG
                    ).show()
                }
                tvHint.text = "蓝牙键鼠就绪：在电脑/平板的蓝牙设备列表中选择「单指拼音-蓝牙键鼠」配对；或在下方点击已配对设备主动连接"
                refreshSaved()
                refreshDeviceList()
                BluetoothKbmForegroundService.start(this)
            },
            onFailed = { msg ->
                registered = false
                tvHint.text = msg
            },
        )
    }

    /** 显示上次连接的设备名。 */
    private fun refreshSaved() {
        val name = hidManager.savedDeviceName()
        tvSaved.text = if (name != null)
            "上次连接：$name" else "上次连接：无"
    }

    private fun refreshDeviceList() {
        deviceList.removeAllViews()
        // Without permissions the list is left empty, with no placeholder, because the views were
        // already removed. A SecurityException instead counts as no devices and shows the
        // placeholder.
        if (!hidManager.hasBluetoothPermissions()) return
        val devices = try {
            hidManager.getPairedDevices()
        } catch (e: SecurityException) {
            emptyList()
        }
        if (devices.isEmpty()) {
            val tv = TextView(this).apply { text = "（无已配对设备）"; textSize = 14f }
            deviceList.addView(tv)
            return
        }
        for (device in devices) {
            val btn = Button(this).apply {
                // The name may be null and is replaced with a fallback. The address is always
                // shown, so devices with the same name can be told apart.
                text = "${device.name ?: "未知设备"}（${device.address}）"
                setOnClickListener {
                    // 主动连接该设备
                    val ok = hidManager.switchToDevice(device)
                    tvHint.text = if (ok) "正在连接 ${device.name}…" else "连接发起失败"
                }
            }
            deviceList.addView(btn)
        }
    }

    // ---------- BluetoothHidManager.Listener ----------

    override fun onStateChanged(state: Int, deviceName: String?) {
        // The else branch covers STATE_DISCONNECTED and any other value. For example, a disconnect
        // after successful registration shows "registered, waiting for connection".
        tvStatus.text = when (state) {
            BluetoothProfile.STATE_CONNECTED -> "已连接：${deviceName ?: "未知设备"}"
            BluetoothProfile.STATE_CONNECTING -> "连接中：${deviceName ?: ""}…"
            BluetoothProfile.STATE_DISCONNECTING -> "断开中…"
            else -> if (registered) "已注册，等待连接" else "未连接"
        }
        // Only a completed connection refreshes the last-connected label and shows a toast; every
        // other state just changes the status text.
        if (state == BluetoothProfile.STATE_CONNECTED) {
            refreshSaved()
            Toast.makeText(this, "蓝牙键鼠已连接 $deviceName", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onRegistered(registered: Boolean) {
        // The parameter shadows the field, so the field is assigned through this.
        this.registered = registered
        if (!registered) tvStatus.text = "HID 应用已注销"
    }

    override fun onPairingCode(code: String?) {
        // A null code clears the label instead of leaving a stale code on screen.
        tvPairing.text = if (code != null) "配对码：$code（如电脑端要求确认请核对）" else ""
    }

    override fun onError(message: String) {
        tvHint.text = message
    }

    override fun onDestroy() {
        super.onDestroy()
        // 释放 HID 并停止前台服务
        hidManager.reportSender?.onUnsupportedInput = null
        hidManager.release()
        BluetoothKbmForegroundService.stop(this)
    }
}
