package com.syririx.ime

import java.util.concurrent.CountDownLatch

/**
 * Runnable that forwards its seven captured arguments unchanged to SingleFingerIME.lambda16 when
 * run.
 */
class SingleFingerIMEExternalSyntheticLambda16(
    private val ime: SingleFingerIME,
    private val x1: Float,
    private val y1: Float,
    private val count: Int,
    private val x2: Float,
    private val y2: Float,
    private val latch: CountDownLatch,
) : Runnable {
    override fun run() {
        SingleFingerIME.lambda16(ime, x1, y1, count, x2, y2, latch)
    }
}
