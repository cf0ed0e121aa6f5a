package com.syririx.ime

import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.view.View
import com.syririx.ime.keyboard.LayoutEngine
import com.syririx.ime.model.Hand
import com.syririx.ime.model.KeyModel
import com.syririx.ime.model.KeyType
import com.syririx.ime.model.LayoutMode
import com.syririx.ime.model.Orientation
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView
import java.util.LinkedHashSet

class SingleFingerIME : InputMethodService() {

    private lateinit var keyboardView: KeyboardView   // 主键盘（不含候选区）
    private var rootView: View? = null
    private lateinit var prefs: Prefs
    private var latinMode = false

    private var symPanel = false    // 数字/符号面板是否展开
    private var symPanelLocked = false
    private var symPage = 0         // 符号面板当前页

    override fun onComputeInsets(outInsets: Insets) {
        super.onComputeInsets(outInsets)
        // Insets can be requested before the keyboard view is created, so every use of kv
        // tolerates null.
        val kv = if (::keyboardView.isInitialized) keyboardView else null
        val avoid = kv?.insetsTopY() ?: 0
        // 诊断：记录本次 onComputeInsets 的调用次数 + 最终返回的顶部 insets
        kv?.let {
            it.dbgInsetsCalls++
            it.dbgLastInsetsTop = avoid
            it.dbgLastInsetsAt = android.os.SystemClock.uptimeMillis()
        }
        // 只有键盘自己给出的区域接收触摸，其余触摸交给下方的 App 窗口
        if (kv != null && avoid in 0 until kv.height) {
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_REGION
            kv.buildTouchableRegion(outInsets.touchableRegion)
            // An empty region would leave no touchable area, so it is refilled with the span from
            // the top edge to the view bottom.
            if (outInsets.touchableRegion.isEmpty) {
                // 区域为空时兜底：从顶边到 view 底部整块可触
                outInsets.touchableRegion.set(0, avoid, kv.width, kv.height)
            }
        } else {
            outInsets.touchableInsets = Insets.TOUCHABLE_INSETS_FRAME
        }
        val rv = rootView
        if (rv != null && prefs.noAppAvoid) {
            // 不避让模式：内容区顶边设为整个窗口高度，App 不因键盘调整布局
            val chrome = rv.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
            outInsets.contentTopInsets = chrome
            outInsets.visibleTopInsets = chrome
            // Returning here skips the content insets below, so the keyboard-top value never
            // overrides this mode.
            return
        }
        val contentTop = kv?.insetsTopY() ?: 0   // 与 touchableRegion 顶边一致
        // A top of zero leaves the insets set by the superclass unchanged.
        if (contentTop > 0) {
            outInsets.contentTopInsets = contentTop
            outInsets.visibleTopInsets = contentTop
        }
    }

    // ── 重建键盘 ──────────────────────────────────────────────
    private fun rebuild() {
        if (!::keyboardView.isInitialized) return
        // view 尚未测量出尺寸时跳过
        val vw = keyboardView.measuredWidth
        val vh = keyboardView.measuredHeight
        // An unmeasured view yields zero sizes, which would produce an empty layout, so the
        // rebuild waits for a later pass.
        if (vw <= 0 || vh <= 0) return
        val mode = shapeToMode(prefs.shape)
        val isN = (mode == LayoutMode.NORMAL)
        val orient = if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Orientation.LANDSCAPE else Orientation.PORTRAIT
        val order = com.syririx.ime.keyboard.FrequencyData.order(prefs)

        // NORMAL：按屏幕长边的 1/4 取键区高度；其他模式：键盘可用高度减去把手与候选区
        val keyH = if (isN)
            (maxOf(resources.displayMetrics.widthPixels,
                   resources.displayMetrics.heightPixels) * 0.25f).coerceIn(240f, 560f)
        else ((keyboardView.effHeightPx() - keyboardView.handleHeightPx()
            - keyboardView.candBandHeightPx() - 12f).coerceIn(120f, 824f))
        // 按缩放比例得到键区高度；NORMAL 不超过去掉把手后的可用高度
        val availH = if (isN)
            (keyboardView.keyScale * keyH).coerceAtMost(
                keyboardView.effHeightPx() - keyboardView.handleHeightPx() - 8f)
        else keyboardView.keyScale * keyH
        // NORMAL takes the shorter screen side as its width, so it keeps the same width in either
        // orientation. Other modes scale the view width.
        val keys = LayoutEngine.build(
            mode, prefs.hand, orient, order,
            if (isN) minOf(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels).toFloat()
            else vw * keyboardView.keyScale, availH, prefs.offsets,
            symPanel, symPage,
            plusEgyptian = prefs.dualKeys && !symPanel
                    && mode != LayoutMode.QWERTY && mode != LayoutMode.SP26
                    && mode != LayoutMode.SP12 && mode != LayoutMode.NORMAL,
            symGroupsFirst = symPanelLocked
        )

        // 中/英键：显示当前语言在前
        if (!symPanel) keys.find { it.id == "cnen" }?.label = if (latinMode) "英/中" else "中/英"
        // 换手键：右手模式显示 "左/右"，否则显示 "右/左"
        keys.find { it.id == "handswitch" }?.label =
            if (prefs.hand == Hand.RIGHT) "左/右" else "右/左"

        keyboardView.applyKeys(keys)
        // NORMAL 模式候选条位于按键上方
        keyboardView.candAboveKeys = isN
        // NORMAL：垂直恒底；竖屏水平居左，横屏按 kbPosX
        if (isN) {
            keyboardView.unitY = 1f
            // A NORMAL keyboard in portrait is always pinned to the left edge, ignoring kbPosX.
            keyboardView.unitX = if (orient == Orientation.PORTRAIT) 0f else prefs.kbPosX
        } else if (orient == Orientation.PORTRAIT) {
            keyboardView.unitY = prefs.kbdPos
            keyboardView.unitX = prefs.kbPosX
        } else {
            keyboardView.unitY = prefs.kbdPos
            keyboardView.unitX = prefs.kbPosX
        }
        if (mode == LayoutMode.SP12 && latinMode) {
            // SP12 英文：禁用 F:10–F:12 三个键
            for (k in keys) {
                if (k.id == "F:10" || k.id == "F:11" || k.id == "F:12") {
                    k.enabled = false
                }
            }
        }
        // 字母长按只在 26 键中文的字母页启用
        keyboardView.letterLongEnabled = (mode == LayoutMode.SP26) && !latinMode && !symPanel
        keyboardView.gridMode = false
        // 六边形类布局按键位距离计算邻键，其余布局不设动态邻键
        decoder.setDynamicNeighbors(
            if (mode == LayoutMode.QWERTY || mode == LayoutMode.SEMICIRCLE
                || mode == LayoutMode.TRIANGLE || mode == LayoutMode.NORMAL) buildHexNeighborMap(keys) else null
        )
        // 非左手模式候选条右对齐
        keyboardView.candAlignEnd = (prefs.hand != Hand.LEFT)
        // 把实际最大键半径写回设置，并写出诊断信息
        val realR = keys.maxOfOrNull { if (it.hexR > 0) it.hexR else it.radius } ?: prefs.keyRadiusPx
        prefs.keyRadiusPx = realR
        writeDump()
    }

    private fun buildHexNeighborMap(keys: List<KeyModel>): Map<Char, List<Char>> {
                val hk = keys.filter { it.type == KeyType.LETTER }
        
        // 基于物理距离计算每个字母键的近邻，按距离排序
        val rawMap = HashMap<Char, List<Char>>()
        for(k in hk) {
            // Keys with an empty label get no entry. When two keys share a first character, the
            // key processed later replaces the earlier entry.
            val charLabel = k.label.lowercase().firstOrNull() ?: continue
            val kHexR = if (k.hexR > 0) k.hexR else k.radius
            // 邻接判定半径：六边形键 1.9 倍，其余 2.3 倍
            val edgeDist = kHexR * (if (k.hexR > 0) 1.9f else 2.3f) 
            
            val ns = mutableListOf<Pair<Float, Char>>()
            for (kk in hk) {
                if (kk.id == k.id) continue
                val dx = kk.cx - k.cx
                val dy = kk.cy - k.cy
                val distSq = dx * dx + dy * dy
                // Comparing squared distances means the square root is taken only for keys that
                // qualify.
                if (distSq <= edgeDist * edgeDist) {
                    val nChar = kk.label.lowercase().firstOrNull() ?: continue
                    ns.add(Pair(Math.sqrt(distSq.toDouble()).toFloat(), nChar))
                }
            }
            // 按距离从小到大排序
            if (ns.size > 1) ns.sortBy { it.first }
            
            // 为主键提取邻居列表（角标字符在前）
            val uniqueNs = LinkedHashSet<Char>()
            if (k.altLabel.isNotEmpty()) {
                k.altLabel.lowercase().firstOrNull()?.let { uniqueNs.add(it) }
            }
            for (pair in ns) uniqueNs.add(pair.second)
            if (uniqueNs.isNotEmpty()) rawMap[charLabel] = uniqueNs.toMutableList()
            
            // 双向邻接：带角标的键，其角标字符也以该键字符及同一组近邻为邻居
            if (k.altLabel.isNotEmpty()) {
                val altCharLabel = k.altLabel.lowercase().firstOrNull()
                if (altCharLabel != null && altCharLabel != charLabel) {
                    val altUniqueNs = LinkedHashSet<Char>()
                    altUniqueNs.add(charLabel) // 反向连通
                    for (pair in ns) altUniqueNs.add(pair.second)
                    // This overwrites any entry for the alt character built from its own key, and
                    // a later key can overwrite it in turn, so the result depends on key order.
                    rawMap[altCharLabel] = altUniqueNs.toMutableList()
                }
            }
        }
        return rawMap
    }

    
    private fun resetPosition() {
        keyboardView.unitY = 1f
        // Saving kbdPos keeps the reset after the next rebuild, which reads it for non-NORMAL
        // layouts. The horizontal position is left as it was.
        prefs.kbdPos = 1f
        android.widget.Toast.makeText(
            this, "键盘已复位到底部（可拖动顶部把手条移动）", android.widget.Toast.LENGTH_SHORT
        ).show()
    }


    // ── Helpers ───────────────────────────────────────────────
    private fun shapeToMode(shape: String) = when (shape) {
        "normal"     -> LayoutMode.NORMAL
        "qwerty"     -> LayoutMode.QWERTY
        "t9"         -> LayoutMode.QWERTY
        "sp12"       -> LayoutMode.SP12
        "sp26"       -> LayoutMode.SP26
        "triangle"   -> LayoutMode.TRIANGLE
        else         -> LayoutMode.SEMICIRCLE
    }

}
