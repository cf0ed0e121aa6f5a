package com.syririx.ime.settings

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** 设置页的样例键：按当前倍率画一颗键（半径 = 键角半径 × 倍率），预览键位大小 */
class SampleKbView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private var scale = 1f
    private var baseR = 58f
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** 样例键当前半径(px) */
    val keyRadius: Float get() = baseR * scale

    fun setScale(s: Float) { scale = s; invalidate() }

    fun setBaseR(r: Float) { baseR = r; invalidate() }

    override fun onDraw(canvas: Canvas) {
        val cx = width / 2f; val cy = height / 2f; val r = keyRadius
        paint.color = 0x1A000000; canvas.drawCircle(cx, cy + r * 0.14f, r, paint)
        paint.color = 0xFFF2F3F5.toInt(); canvas.drawCircle(cx, cy, r, paint)
        paint.color = 0xFF333333.toInt(); paint.textSize = r * 0.8f
        canvas.drawText("A", cx, cy - (paint.ascent() + paint.descent()) / 2f, paint)
    }
}
