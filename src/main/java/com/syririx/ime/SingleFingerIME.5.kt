package com.syririx.ime

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.view.View
import android.widget.Toast
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView

class SingleFingerIME : InputMethodService() {

    private lateinit var prefs: Prefs
    private lateinit var keyboardView: KeyboardView
    private var rootView: View? = null

    private var composing = ""                 // 拼音缓冲
    private var candidates = listOf<String>()
    private var candPinyinLen = listOf<Int>()
    private var associations = listOf<String>()   // 选词后的动态联想词
    private var latinMode = false
    private var lastCommitted: String? = null
    private var prevCommitted: String? = null
    private var sensitiveMode = false
    private var candScrollRow = 0
    private var debugAutomation = false
    private var lastWidth = 0
    private var quickSet = emptySet<String>()
    private var quickCache = emptyList<String>()

    override fun onCreateInputView(): View {
        val root = layoutInflater.inflate(R.layout.ime_container, null)
        rootView = root
        keyboardView = root.findViewById(R.id.keyboardView)
        applyImeHeight(root)
        // The insets are returned unchanged; only the height is reapplied.
        root.setOnApplyWindowInsetsListener { v, ins ->
            applyImeHeight(v); ins   // 窗口变化时重新应用键盘高度
        }
        // 快捷短语：集合用于判断，前 6 条缓存
        val qp = prefs.quickPhrases()
        quickSet = qp.toSet()
        quickCache = qp.take(6)
        keyboardView.adjustable = prefs.adjustable
        keyboardView.setDark(prefs.isDark(this))
        keyboardView.themeIndex = prefs.themeIndex
        keyboardView.hand = prefs.hand
        keyboardView.setDebugTouchLog(debugAutomation)
        // 区域变化 → 记录宽度并全量重建
        keyboardView.setOnAreaChanged { w, _ -> lastWidth = w; rebuild() }
        keyboardView.setOnOffsetSaved { id, dx, dy -> prefs.setOffset(id, dx, dy) }
        keyboardView.setOnKeyTap { onKey(it) }
        keyboardView.setOnSymNumLongPress { lockSymPanel() }
        keyboardView.setOnLetterLongPress { onLetterLongPress(it) }
        // 滑行输入：拉丁模式及 qwerty / sp26 / sp12 布局下关闭
        keyboardView.setOnGlideStart { glideBegin(it) }
        keyboardView.setOnGlideLetter { glideAppend(it) }
        keyboardView.setOnGlideEnd { glideFinish(it) }
        // Glide is on only outside Latin mode and only when the shape is none of qwerty, sp26 or
        // sp12.
        keyboardView.setGlideEnabled(!latinMode && prefs.shape != "qwerty" && prefs.shape != "sp26" && prefs.shape != "sp12")
        // 候选绘制完成后写出调试 dump
        keyboardView.setOnCandDrawn { writeDump() }
        keyboardView.setOnHandSwitch { switchHand() }
        keyboardView.setOnCapsLock { lockCaps() }
        keyboardView.setOnUndo { undo() }
        keyboardView.setOnKeyboardMoved { u -> prefs.setKbdPos(u) }
        keyboardView.setOnKeyboardMovedX { u -> prefs.setKbPosX(u) }   // 水平位置持久化
        keyboardView.keyScale = prefs.keyScale
        keyboardView.setOnKeyScaleChange { s -> prefs.keyScale = s; rebuild() }
        keyboardView.setOnPointerModeChanged { on ->
            // 鼠标模式：服务可用时提示用法，不可用时弹窗引导；关闭时提示已退出
            val svcOk = keyboardView.getPointerSvcAvailable()
            if (on && svcOk) Toast.makeText(this, "鼠标模式：拖动移动光标（全屏可达），轻点点击；再点\uD83D\uDDB1键退出", Toast.LENGTH_SHORT).show()
            else if (on) showPointerSvcDialog()
            else Toast.makeText(this, "已退出鼠标模式", Toast.LENGTH_SHORT).show()
        }
        keyboardView.setOnPointerGestureFailed {
            Toast.makeText(this, "点击未生效：请到 设置 → 无障碍 → 启用「箪指输入法 · 屏幕鼠标」", Toast.LENGTH_LONG).show()
        }
        keyboardView.setOnCandidatePage { nextCandidatePage() }
        keyboardView.setOnCandidateScroll { scrollCandidateRows(it) }
        keyboardView.setOnCandExpandedChanged { ex ->
            if (!ex) {   // 收起：滚动行复零并刷新候选栏
                candScrollRow = 0; updateBar()
            }
        }
        keyboardView.setOnCandidatePrev { prevCandidatePage() }
        keyboardView.setOnSpaceSwipe { back -> handleCursor(back) }
        keyboardView.setOnBandToggled { _ ->
            keyboardView.requestLayout()
            rootView?.requestLayout()   // 展开/收起后立即重排
        }
        keyboardView.setOnOpenSettings { openSettings() }
        keyboardView.setOnCandidatePick { pick, text, fromComposing, isAssoc ->
            keyboardView.setDbgLastPickAt(SystemClock.uptimeMillis())   // 记录选中时刻供调试 dump
            vibrateKey()   // 选字震动
            if (latinMode && !fromComposing && !isAssoc) {
                // 英文词预测：删当前词前缀→提交完整词→学习词频
                if (composing.isNotEmpty()) currentInputConnection?.deleteSurroundingText(composing.length, 0)
                commitText(text)
                prefs.bumpEnWord(text)
                composing = ""; candidates = emptyList(); candPinyinLen = emptyList()
                keyboardView.setCandidateData("", emptyList(), emptyList()); updateBar()
            } else if (fromComposing) {
                // 整句上屏：清空上下文与联想
                commitText(text)
                lastCommitted = null; prevCommitted = null; associations = emptyList(); clearPhrase()
                finishCommit()
            } else if (isAssoc && !quickSet.contains(text)) {
                // 联想词只补未输入的部分：已输"我" + 联想"我们" → 只提交"们"；
                // 已输末字与联想首字相同（如"中国" + "国人"）→ 去掉联想首字，只提交"人"
                val base = lastCommitted ?: ""
                // Only the missing part of an association is committed: "我" then "我们" gives "们";
                // "中国" then "国人" gives "人" by dropping the shared character.
                val rem = when {
                    base.isNotEmpty() && text.startsWith(base) -> text.removePrefix(base)
                    base.isNotEmpty() && base.last() == text.first() -> text.drop(1)
                    else -> text
                }
                // If the association equals the last commit, removePrefix leaves "" and the whole
                // text is committed again, so "我们" after "我们" commits "我们".
                commitText(rem.ifEmpty { text })
                // Sensitive mode commits the word but never records its frequency.
                if (!sensitiveMode) prefs.bumpWord(text)
                // Context is updated with the full association, not just the committed remainder.
                afterCommitWord(text, remainder = rem.ifEmpty { text })   // 用完整 text 更新上下文；上屏部分另传
                finishCommit()
            } else if (pick >= 0) {
                pickCandidate(pick)
            } else {
                // 其他：直接上屏并记录词频
                commitText(text)
                if (!sensitiveMode) prefs.bumpWord(text)
                afterCommitWord(text)
                finishCommit()
            }
            // Every pick, in every branch, is counted as a space key press.
            prefs.bumpKey("space")
            updateBar()
        }
        return root
    }
}
