package com.syririx.ime.detect

import com.syririx.ime.model.Hand

/**
 * 边缘手检测：维护最近 N 次触点的归一化 x 坐标，
 * 然后用 suggest() 给出当前最可能的持机手。
 *
 * 样本少于 20 个时 suggest 返回 null。
 */
class HandDetector(private val capacity: Int = 40) {
    /** 最近 N 次的 x 坐标（归一化 0..1） */
    private val buf = ArrayDeque<Float>()

    fun add(xFrac: Float) {
        buf.addLast(xFrac)
        // Drops the oldest sample once over capacity, so the mean tracks only recent touches.
        if (buf.size > capacity) buf.removeFirst()
    }

    /** 样本不足或模棱两可返回 null；> 0.55 倾向 RIGHT，< 0.45 倾向 LEFT，中间 null */
    fun suggest(): Hand? {
        // Size never exceeds capacity, so a capacity below 20 always returns null.
        if (buf.size < 20) return null
        val mean = buf.average()
        return when {
            mean < 0.45 -> Hand.LEFT
            mean > 0.55 -> Hand.RIGHT
            else -> null
        }
    }

    fun reset() { buf.clear() }
}
