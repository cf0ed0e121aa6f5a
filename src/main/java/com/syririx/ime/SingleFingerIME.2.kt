package com.syririx.ime

import android.inputmethodservice.InputMethodService
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView
import java.io.File
import java.util.ArrayList
import java.util.HashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONArray
import org.json.JSONObject

class SingleFingerIME : InputMethodService() {

    private lateinit var prefs: Prefs

    private lateinit var keyboardView: KeyboardView
    private var sentPinyin = ""
    private var candidates = listOf<String>()
    /** Learning switch set by the "learn" debug command. */
    private var learnOverride = false

    private fun handleCmd(txt: String) {
        // Every command is ignored unless debugging is enabled.
        if (!debugEnabled()) return
        // Only the first 100 characters of the command are logged.
        Log.i("SFDUMP", "cmd: ${txt.take(100)}")
        try {
            // Malformed JSON throws here and the outer catch drops the command silently.
            val o = JSONObject(txt)
            when (o.optString("cmd")) {
                "dump" -> writeDumpSync()
                "reset" -> debugReset()
                "nextpage" -> nextCandidatePageSync()
                "swipe" -> {
                    // DOWN at (x1,y1), several intermediate MOVEs, UP at (x2,y2),
                    // dispatched through the keyboard view's own touch handling.
                    val x1 = o.optDouble("x1").toFloat(); val y1 = o.optDouble("y1").toFloat()
                    val x2 = o.optDouble("x2").toFloat(); val y2 = o.optDouble("y2").toFloat()
                    // Clamped to 2..12 so the path always has at least two MOVEs; 4 when absent.
                    val steps = o.optInt("steps", 4).coerceIn(2, 12)
                    // With no view, or a view with no handler, the command does nothing.
                    val h = (if (::keyboardView.isInitialized) keyboardView.handler else null) ?: return
                    // The latch blocks the caller until the posted gesture ends or 10 seconds
                    // pass; the await result is ignored, so a timeout goes unnoticed.
                    val latch = CountDownLatch(1)
                    h.post {
                        try {
                            keyboardView.forceEchoOnce()
                            keyboardView.flushPendingUp()
                            val kbd = keyboardView
                            // Callers pass screen coordinates; subtracting the view's on-screen
                            // origin makes them view-local, as dispatchTouchEvent expects.
                            val loc = IntArray(2); kbd.getLocationOnScreen(loc)
                            fun ev(t: Int, sx: Float, sy: Float): MotionEvent {
                                val now = SystemClock.uptimeMillis()
                                return MotionEvent.obtain(now, now, t, sx - loc[0], sy - loc[1], 0)
                            }
                            var e = ev(MotionEvent.ACTION_DOWN, x1, y1)
                            // Recycling in finally returns the event to the pool even when
                            // dispatch throws.
                            try { kbd.dispatchTouchEvent(e) } finally { e.recycle() }
                            for (i in 1..steps) {
                                // These sleeps run on the view's handler thread, so one swipe
                                // holds that thread for steps*45+70 ms, e.g. 12 steps take 610 ms.
                                Thread.sleep(45)
                                // f runs from 1/steps up to exactly 1, so the last MOVE lands on
                                // (x2,y2); with 4 steps f is 0.25, 0.5, 0.75, 1.0.
                                val f = i.toFloat() / steps
                                val m = ev(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * f, y1 + (y2 - y1) * f)
                                try { kbd.dispatchTouchEvent(m) } finally { m.recycle() }
                            }
                            Thread.sleep(70)
                            e = ev(MotionEvent.ACTION_UP, x2, y2)
                            try { kbd.dispatchTouchEvent(e) } finally { e.recycle() }
                        } catch (ex: Exception) {
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(10, TimeUnit.SECONDS)
                }
                "movekbd" -> {
                    // Simulate dragging the keyboard's handle to the relative height `y`.
                    val ty = o.optDouble("y", 1.0).toFloat().coerceIn(0f, 1f)
                    val h = if (::keyboardView.isInitialized) keyboardView.handler else null
                    val act = {
                        keyboardView.simulateHandleDrag(ty)
                    }
                    // Without a handler the action runs on the calling thread.
                    if (h != null) h.post { act() } else act()
                }
                "type" -> {
                    // Type a whole string by tapping the laid-out keys by id,
                    // resolved fresh from a dump; then press space while pinyin is pending.
                    val word = o.optString("s", "")
                    val maxSp = o.optInt("n", 8)
                    val h = (if (::keyboardView.isInitialized) keyboardView.handler else null) ?: return
                    val latch = CountDownLatch(1)
                    // sp is changed inside the posted block and read after the latch for the log
                    // line.
                    var sp = 0
                    h.post {
                        try {
                            // The dump is written first so the key positions read back below
                            // reflect the current layout.
                            writeDump()
                            val keys = HashMap<String, Pair<Float, Float>>()
                            val jd = org.json.JSONObject(File(cacheDir, "sf_dump.json").readText())
                            val arr = jd.optJSONArray("keys") ?: org.json.JSONArray()
                            for (i in 0 until arr.length()) {
                                val kk = arr.optJSONObject(i) ?: continue
                                keys[kk.optString("id")] = Pair(kk.optDouble("x").toFloat(), kk.optDouble("y").toFloat())
                            }
                            for (ch in word) {
                                // An uppercase letter taps the caps key before its lowercase key.
                                if (ch.isUpperCase()) keys["caps"]?.let { (x, y) -> tapNow(x, y) }
                                keys["L:${ch.lowercaseChar()}"]?.let { (x, y) -> tapNow(x, y) }
                            }
                            // Space is pressed while pinyin is pending, at most maxSp times, and
                            // the loop stops if the layout has no space key.
                            while (sentPinyin.isNotEmpty() && sp < maxSp) {
                                val (x, y) = keys["space"] ?: break
                                tapNow(x, y); sp++
                            }
                        } catch (e: Exception) {
                            Log.e("SFDUMP", "type failed", e)
                        } finally {
                            latch.countDown()
                        }
                    }
                    latch.await(30, TimeUnit.SECONDS)
                    Log.i("SFDUMP", "type s=$word spaces=$sp left=${sentPinyin.length}")
                }
                "decode" -> { try { val py = o.optString("py"); val ready = getDecoder().sentenceReady; val r = if (ready) getSentenceDecoder().decode(py) else null; val fw = if (ready) getSentenceDecoder().firstWordCandidates(py, 8).map { it.word } else emptyList(); val j = org.json.JSONObject(); j.put("py", py); j.put("ready", ready); j.put("decode", r ?: ""); j.put("trace", getSentenceDecoder().lastTrace); j.put("first", org.json.JSONArray(fw)); val core = getDecoder().getCandidates(py, 40, false, false); j.put("core", org.json.JSONArray(core)); File(cacheDir, "sf_decode.json").writeText(j.toString()); Log.i("SFDUMP", "decode $py -> $r") } catch (e: Exception) { Log.e("SFDUMP", "decode failed", e) } }
                "tap" -> injectTap(o.optDouble("x").toFloat(), o.optDouble("y").toFloat())
                "drag" -> {
                    // Drag through the given points, from the first to the last.
                    val arr = o.optJSONArray("pts") ?: return
                    // Entries that aren't arrays are skipped, so the point count is checked again
                    // after parsing.
                    if (arr.length() < 2) return
                    val pts = ArrayList<Pair<Float, Float>>()
                    for (i in 0 until arr.length()) {
                        val p = arr.optJSONArray(i) ?: continue
                        pts.add(Pair(p.optDouble(0).toFloat(), p.optDouble(1).toFloat()))
                    }
                    if (pts.size >= 2) injectDrag(pts)
                }
                "seq" -> { val arr = o.optJSONArray("pts") ?: return; for (i in 0 until arr.length()) { val p = arr.optJSONArray(i) ?: continue; injectTap(p.optDouble(0).toFloat(), p.optDouble(1).toFloat()); Thread.sleep(75) } }
                "tapkey" -> { val id = o.optString("id", ""); tapKeyById(id) }
                "undo" -> undo()
                "clear" -> { val h = if (::keyboardView.isInitialized) keyboardView.handler else null; if (h != null) { val latch = CountDownLatch(1); h.post { try { currentInputConnection?.deleteSurroundingText(99999, 99999) } catch (e: Exception) { Log.e("SFDUMP", "clear failed", e) } finally { latch.countDown() } }; latch.await(5, TimeUnit.SECONDS) } else { currentInputConnection?.deleteSurroundingText(99999, 99999) } }
                "commit" -> { val txt = o.optString("text", ""); if (txt.isNotEmpty()) { val h = if (::keyboardView.isInitialized) keyboardView.handler else null; if (h != null) { val latch = CountDownLatch(1); h.post { try { currentInputConnection?.commitText(txt, txt.length) } catch (e: Exception) { Log.e("SFDUMP", "commit failed", e) } finally { latch.countDown() } }; latch.await(5, TimeUnit.SECONDS) } else { currentInputConnection?.commitText(txt, txt.length) } } }
                "pinch" -> {
                    // Simulate a two-finger pinch to the given `scale` on the
                    // keyboard view's thread.
                    val target = o.optDouble("scale", 1.0).toFloat().coerceIn(0.6f, 1.8f)
                    val h = (if (::keyboardView.isInitialized) keyboardView.handler else null) ?: return
                    val latch = CountDownLatch(1)
                    h.post { try { keyboardView.simulatePinch(target) } catch (e: Exception) {} finally { latch.countDown() } }
                    latch.await(15, TimeUnit.SECONDS)
                }
                "learn" -> {
                    // A missing "on" turns learning on; any nonzero value does too.
                    learnOverride = o.optInt("on", 1) != 0
                    Log.i("SFDUMP", "learnOverride=$learnOverride")
                }
                "clearoffsets" -> {
                    // Clear the stored key offsets and rebuild, on the keyboard
                    // thread when there is one.
                    val h = if (::keyboardView.isInitialized) keyboardView.handler else null
                    // Offsets are cleared before the rebuild so the new layout doesn't use the old
                    // ones.
                    val act = { prefs.clearOffsets(); rebuild() }
                    if (h != null) h.post { act() } else act()
                }
            }
        } catch (e: Exception) { }
    }

    /** Post a tap at (sx, sy) on the keyboard view's handler. */
    private fun injectTap(sx: Float, sy: Float) {
        if (!::keyboardView.isInitialized) return
        val h = keyboardView.handler ?: return
        // The handler is passed along so the tap can be dispatched on the same thread.
        h.post { tapOnHandler(sx, sy, h) }
    }

}
