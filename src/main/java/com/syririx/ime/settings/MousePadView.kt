package com.syririx.ime.settings

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import com.syririx.ime.remote.HidReportSender
import kotlin.math.abs

/** 触摸板：拖动移动鼠标，轻点左键单击。sender 每次取当前的发送器（未就绪时为 null）。 */
@SuppressLint("ViewConstructor")
class MousePadView(context: Context, private val sender: () -> HidReportSender?) : View(context) {

    private val slop = ViewConfiguration.get(context).scaledTouchSlop
    private var downX = 0f
    private var downY = 0f
    private var lastX = 0f
    private var lastY = 0f
    private var dragging = false

    init {
        setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0))
        contentDescription = "触摸板"
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = event.x; downY = event.y
                lastX = event.x; lastY = event.y
                dragging = false
            }
            MotionEvent.ACTION_MOVE -> {
                if (!dragging && (abs(event.x - downX) > slop || abs(event.y - downY) > slop)) dragging = true
                if (dragging) {
                    // 只扣除已发送的整数位移，余数留给下一次
                    val dx = (event.x - lastX).toInt()
                    val dy = (event.y - lastY).toInt()
                    if (dx != 0 || dy != 0) sender()?.moveMouse(dx, dy)
                    lastX += dx; lastY += dy
                }
            }
            MotionEvent.ACTION_UP -> if (!dragging) sender()?.mouseLeftClick()
        }
        return true
    }
}
