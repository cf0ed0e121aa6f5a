package com.syririx.ime

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.Toast
import com.syririx.ime.model.LayoutMode
import com.syririx.ime.settings.Prefs
import com.syririx.ime.settings.SettingsActivity
import com.syririx.ime.view.KeyboardView

class SingleFingerIME : InputMethodService() {

    private enum class CapsMode { LOWER, SHIFT_ONCE, CAPS_LOCK }

    private lateinit var keyboardView: KeyboardView
    private var rootView: View? = null

    private var debugAutomation = false
    private var editorAction = EditorInfo.IME_ACTION_NULL

    private lateinit var prefs: Prefs

    private var capsMode = CapsMode.LOWER
    private var symPanel = false
    private var symPage = 0

    private var candScrollRow = 0

    private var composing = ""
    private var associations = emptyList<String>()
    private var assocCtx = ""
    private var ctxAfter = ""
    private var lastCommitted: String? = null
    private var prevCommitted: String? = null
    private var quickSet = emptySet<String>()
    private var quickCache = emptyList<String>()

    private var learnOverride = false
    private var latinMode = false
    private var sensitiveMode = false
    private var symPanelLocked = false

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        composing = ""; clearSentence(); associations = emptyList()
        lastCommitted = null; prevCommitted = null; assocCtx = ""; ctxAfter = ""
        latinMode = false; symPanel = false; symPanelLocked = false; symPage = 0
        capsMode = CapsMode.LOWER; candScrollRow = 0
        keyboardView.setCapsState(0)
        clearPhrase(); clearSpState()
        val qp = prefs.quickPhrases()
        quickSet = qp.toSet()
        quickCache = qp.take(6)
        keyboardView.setAdjustable(prefs.adjustable); keyboardView.setDark(prefs.isDark(this))
        keyboardView.setThemeIndex(prefs.themeIndex)
        keyboardView.setDebugTouchLog(debugAutomation)
        // Runs after the mode flags are reset above, because applyEditorInfo only ever turns
        // symPanel and latinMode on.
        applyEditorInfo(info)
        updateBar(); rebuild()
    }

    override fun onFinishInput() { prefs.flush(); super.onFinishInput() }

    override fun onUpdateSelection(oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int, candidatesStart: Int, candidatesEnd: Int) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Selection updates can arrive before the keyboard view exists; touching the lateinit view
        // would throw.
        if (!::keyboardView.isInitialized) return
        ctxAfter = try {
            // Only Han characters in 0x4E00..0x9FFF are kept, so ctxAfter holds at most the next
            // two Han characters.
            currentInputConnection?.getTextAfterCursor(2, 0)
                ?.filter { it.code in 0x4E00..0x9FFF }?.toString() ?: ""
        } catch (_: Exception) { "" }
        if (ctxAfter.isNotEmpty()) {
            val before = try {
                currentInputConnection?.getTextBeforeCursor(16, 0)
                    ?.filter { it.code in 0x4E00..0x9FFF }?.toString() ?: ""
            } catch (_: Exception) { "" }
            // assocCtx is refreshed from the text only when Han text follows the cursor; otherwise
            // it keeps what was built up earlier.
            if (before.isNotEmpty()) assocCtx = before.takeLast(16)
        }
        if (composing.isEmpty() && !latinMode && !symPanel) {
            val pred = assocCtx.takeLast(2)
            if (pred.isNotEmpty() || ctxAfter.isNotEmpty()) {
                // The previous commit is passed only when non-empty and not starting with an ASCII
                // letter.
                associations = getDecoder().getAssociations(pred, ctxAfter, 12, prefs.tailAssoc,
                    prevCommitted?.takeIf { it.isNotEmpty() && !(it[0] in 'a'..'z' || it[0] in 'A'..'Z') })
                updateBar()
            }
        }
    }

    private fun applyEditorInfo(info: EditorInfo?) {
        sensitiveMode = false
        // Defaults before the null check: 1 is IME_ACTION_NONE, and the sensitive flag is cleared.
        editorAction = 1
        keyboardView.setEnterLabel("回车")
        if (info == null) return
        // Masks for the input class (0xf) and variation (0xff0).
        val cls = info.inputType and 0xf
        val vari = info.inputType and 0xff0
        // password variations
        sensitiveMode = vari == 128 || vari == 144 || vari == 224
        // Automation mode never learns unless learnOverride is set.
        if (debugAutomation && !learnOverride) sensitiveMode = true
        // number, phone and datetime classes
        when (cls) {
            2, 3, 4 -> { symPanel = true; symPanelLocked = true }
        }
        // URI and e-mail variations
        when (vari) {
            16, 32, 208 -> latinMode = true
        }
        // IME_MASK_ACTION; unlisted actions keep the plain "回车" label.
        val action = info.imeOptions and 0xff
        editorAction = action
        keyboardView.setEnterLabel(
            when (action) {
                2 -> "前往"
                3 -> "搜索"
                4 -> "发送"
                5 -> "下一项"
                6 -> "完成"
                else -> "回车"
            }
        )
    }

    private fun cycleShape() {
        val order = listOf("qwerty", "sp26", "sp12", "semicircle", "normal")
        val names = mapOf("qwerty" to "26键全拼", "sp26" to "26键双拼",
            "sp12" to "12键声韵双拼", "semicircle" to "侧边半圆·双字母", "normal" to "普通模式")
        val idx = order.indexOf(prefs.shape)
        // An unknown shape restarts at "qwerty", and "normal" (index 4) wraps to (4 + 1) % 5 = 0,
        // also "qwerty".
        val next = order[(if (idx < 0) 0 else (idx + 1) % order.size)]
        prefs.shape = next
        onSettingsChanged()
        Toast.makeText(this, "键盘形态：${names[next]}（长按设置键进入设置页）", Toast.LENGTH_SHORT).show()
    }

    private fun openSettings() {
        try {
            val intent = Intent(this, SettingsActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (e: Exception) {
            Log.e("SFDUMP", "openSettings failed", e)
        }
    }

    private var pointerDialog: AlertDialog? = null
    private fun showPointerSvcDialog() {
        // Prevents stacking a second dialog.
        if (pointerDialog?.isShowing == true) return
        val d = AlertDialog.Builder(this)
            .setTitle("启用屏幕鼠标服务")
            .setMessage("在键盘外点击屏幕需要「箪指输入法 · 屏幕鼠标」无障碍服务。\n\n" +
                "启用路径：设置 → 无障碍 → 箪指输入法 · 屏幕鼠标。")
            .setPositiveButton("去开启") { _, _ ->
                try {
                    startActivity(Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                } catch (_: Exception) {}
            }
            .setNegativeButton("暂不", null)
            .create()
        // Shown from a service with no activity window, so it takes the input-method dialog window
        // type.
        d.window?.setType(WindowManager.LayoutParams.TYPE_INPUT_METHOD_DIALOG)
        d.show(); pointerDialog = d
    }

    /**
     * Never use fullscreen extract mode, even in landscape.
     */
    override fun onEvaluateFullscreenMode(): Boolean = false

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (!::keyboardView.isInitialized) return
        rootView?.let { applyImeHeight(it); it.requestLayout() }
        keyboardView.setDark(prefs.isDark(this))
        rebuild()
    }

    private fun applyImeHeight(root: View) {
        val landscape = resources.configuration.orientation ==
            Configuration.ORIENTATION_LANDSCAPE
        val screenH = resources.displayMetrics.heightPixels
        // Example: landscape with screenH 1080 gives 561 before the nav bar is subtracted.
        var h = if (landscape) (screenH * 0.52f).toInt() else screenH
        var nav = root.rootWindowInsets?.let {
            if (Build.VERSION.SDK_INT >= 30) it.getInsets(WindowInsets.Type.navigationBars()).bottom
            else @Suppress("DEPRECATION") it.systemWindowInsetBottom
        } ?: 0
        // When insets report no nav bar, estimate it as the maximum window height minus the
        // display height, e.g. 2400 − 2274 = 126.
        if (nav <= 0 && Build.VERSION.SDK_INT >= 30) {
            try {
                val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val maxH = wm.maximumWindowMetrics.bounds.height()
                if (maxH > screenH) nav = maxH - screenH
            } catch (_: Exception) {}
        }
        if (nav <= 0) {
            // Last fallback is the system navigation_bar_height dimen; nav stays 0 if it is
            // absent.
            resources.getIdentifier("navigation_bar_height", "dimen", "android")
                .takeIf { it > 0 }?.let { nav = resources.getDimensionPixelSize(it) }
        }
        if (landscape) h -= nav
        // portrait normal mode sizes the window from the keyboard content height
        if (!landscape && ::keyboardView.isInitialized &&
            shapeToMode(prefs.shape) == LayoutMode.NORMAL) {
            val m = resources.displayMetrics
            val contentH = maxOf(m.widthPixels, m.heightPixels) * 0.25f
            val clamped = contentH.coerceIn(240f, 560f)
            // Example: a 1080×2400 screen gives contentH 600, clamped to 560; with keyScale 1.0,
            // (560 + 95) / 0.92 = 711, plus a 126 px nav bar gives 837.
            h = ((keyboardView.keyScale * clamped + 95f) / 0.92f).toInt() + nav
        }
        if (::keyboardView.isInitialized) {
            // Rebuild only when the inset actually changed, and post it so it runs after the
            // current pass; the view is checked again when the post runs.
            val insetAdj = keyboardView.bottomInsetPx != nav
            keyboardView.bottomInsetPx = nav
            if (insetAdj) keyboardView.post { if (::keyboardView.isInitialized) rebuild() }
        }
        root.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
            h)
        try { window?.window?.setLayout(FrameLayout.LayoutParams.MATCH_PARENT, h) } catch (_: Exception) {}
    }

    override fun onWindowShown() {
        super.onWindowShown()
        // Root insets are available only once the window is attached, so the height is recomputed
        // here.
        rootView?.let { applyImeHeight(it); it.requestLayout() }
    }

}
