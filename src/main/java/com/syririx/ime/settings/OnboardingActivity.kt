package com.syririx.ime.settings

import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.syririx.ime.SingleFingerIME
import com.syririx.ime.databinding.OnboardingActivityBinding

/** 首次使用引导：分页介绍 + 启用输入法 + 开始使用/跳过 */
class OnboardingActivity : AppCompatActivity() {

    private lateinit var b: OnboardingActivityBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        b = OnboardingActivityBinding.inflate(layoutInflater)
        setContentView(b.root)
        repeat(b.vfPages.childCount) {
            b.dotsBar.addView(TextView(this).apply { text = "●"; textSize = 12f; setPadding(8, 0, 8, 0) })
        }
        b.btnPrev.setOnClickListener { b.vfPages.showPrevious(); showPage() }
        b.btnNext.setOnClickListener { b.vfPages.showNext(); showPage() }
        b.btnEnableIme.setOnClickListener { startActivity(Intent(Settings.ACTION_INPUT_METHOD_SETTINGS)) }
        b.btnStartUse.setOnClickListener { done() }
        b.tvSkip.setOnClickListener { done() }
        showPage()
    }

    override fun onResume() {
        super.onResume()
        // 从系统设置返回时刷新启用状态
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        val id = ComponentName(this, SingleFingerIME::class.java)
        val enabled = imm.enabledInputMethodList.any { it.component == id }
        val selected = ComponentName.unflattenFromString(
            Settings.Secure.getString(contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) ?: "") == id
        b.tvImeStatus.text = when {
            selected -> "✓ 单指输入法已启用并设为当前输入法"
            enabled -> "单指输入法已启用，请在输入时切换为当前输入法"
            else -> "单指输入法尚未启用，请点上方按钮开启"
        }
    }

    /** 翻页后更新圆点与前后按钮：首页无「上一页」，末页无「下一页」 */
    private fun showPage() {
        val i = b.vfPages.displayedChild; val last = b.vfPages.childCount - 1
        for (d in 0 until b.dotsBar.childCount) b.dotsBar.getChildAt(d).alpha = if (d == i) 1f else 0.3f
        b.btnPrev.isEnabled = i > 0
        b.btnNext.isEnabled = i < last
    }

    private fun done() {
        Prefs(this).onboardingDone = true
        finish()
    }
}
