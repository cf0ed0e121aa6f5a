package com.syririx.ime

import android.inputmethodservice.InputMethodService
import android.view.View
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView

/**
 * 单指输入法服务：设置加载与用户词典。
 */
class SingleFingerIME : InputMethodService() {

    private lateinit var keyboardView: KeyboardView
    private lateinit var prefs: Prefs

    private var rootView: View? = null
    /** 快速短语缓存（quickPhrases().take(6)）与对应的 Set。随设置重载刷新。 */
    private var quickCache: List<String> = emptyList()
    private var quickSet: Set<String> = emptySet()

    private var debugAutomation = false

    /** 设置变化时重新加载设置并重建键盘。 */
    fun onSettingsChanged() {
        prefs = Prefs(this)
        val qp = prefs.quickPhrases()
        // The set covers every quick phrase, while the cache keeps only the first six, so a phrase
        // can be in the set but not in the cache.
        quickSet = qp.toSet()
        quickCache = qp.take(6)
        keyboardView.isAdjustable = prefs.getAdjustable()
        keyboardView.setDark(prefs.isDark(this))
        keyboardView.themeIndex = prefs.getThemeIndex()
        keyboardView.debugTouchLog = debugAutomation
        keyboardView.candScale = prefs.getCandScale()
        keyboardView.keyScale = prefs.getKeyScale()
        // The root view is null until the input view exists, so height is applied only when one is
        // present.
        rootView?.let { applyImeHeight(it); it.requestLayout() }
        rebuild()
    }

    // ---- 用户词典：内存词库 + 持久化 ----

    /**
     * 从持久化设置与解码器中移除用户短语。
     */
    fun removeUserPhrase(phrase: String) {
        prefs.removePhrase(phrase)
        // Removal from settings already stands even if the decoder throws.
        try { getDecoder().removeCustomWord(phrase) } catch (_: Exception) {}
    }

    /**
     * 添加用户短语（至少 2 个字符）；写入解码器成功时返回 true。
     */
    fun addUserPhrase(phrase: String, count: Int = 1): Boolean {
        if (phrase.length < 2) return false
        // The phrase is saved before the decoder call, so it stays stored even when this returns
        // false.
        prefs.addPhrase(phrase, count)
        return try {
            // Counts below 1, such as 0 or -3, are raised to 1 before the frequency is derived.
            getDecoder().addCustomWord(phrase, phraseFreqOf(maxOf(1, count)))
            true
        } catch (_: Exception) { false }
    }

}
