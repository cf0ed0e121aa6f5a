package com.syririx.ime

import java.util.concurrent.CountDownLatch

/**
 * Runs the debug `swipe` command's gesture (SingleFingerIME.runSwipeGesture) on the thread it is
 * posted to.
 */
class SwipeGestureRunnable(
    private val ime: SingleFingerIME,
    private val x1: Float,
    private val y1: Float,
    private val steps: Int,
    private val x2: Float,
    private val y2: Float,
    private val latch: CountDownLatch,
) : Runnable {
    override fun run() {
        SingleFingerIME.runSwipeGesture(ime, x1, y1, steps, x2, y2, latch)
    }
}
