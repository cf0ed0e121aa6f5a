package com.syririx.ime.ime

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.EditText
import com.syririx.ime.R
import com.syririx.ime.SingleFingerIME
import com.syririx.ime.settings.Prefs
import com.syririx.ime.view.KeyboardView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread

/**
 * Starts SingleFingerIME as the start does: created, its window given a token, input started on an
 * EditText's InputConnection, its window shown. Commands go in as the TCP server hands them over,
 * from a command thread while the main loop turns; with [debug] off the channels are closed and
 * keys are pressed on the keyboard view directly.
 */
class ImeHost(val debug: Boolean = true, inputType: Int = InputType.TYPE_CLASS_TEXT, learn: Boolean = false, prefs: Prefs.() -> Unit = {}) {
    val ctx: Context = RuntimeEnvironment.getApplication()
    val editor = EditText(ctx)
    private val controller = Robolectric.buildService(SingleFingerIME::class.java)
    val ime: SingleFingerIME
    val prefs get() = Prefs(ctx)

    init {
        File(ctx.cacheDir, "sf_debug_on").let { if (debug) it.createNewFile() else it.delete() }
        Prefs(ctx).prefs()
        ime = controller.create().get()
        ReflectionHelpers.callInstanceMethod<Any>(ime.window, "setToken", ClassParameter.from(IBinder::class.java, Binder()))
        if (learn) cmd("""{"cmd":"learn","on":1}""")
        start(inputType)
        ime.showWindow(true)
        pump(300)
    }

    /** Starts input on the editor, as focusing a field of [inputType] does. */
    private fun start(inputType: Int) {
        val ei = EditorInfo().also { it.inputType = inputType }
        editor.inputType = inputType
        val ic = editor.onCreateInputConnection(ei)
        ReflectionHelpers.callInstanceMethod<Any>(ime, "doStartInput", ClassParameter.from(InputConnection::class.java, ic),
            ClassParameter.from(EditorInfo::class.java, ei), ClassParameter.from(Boolean::class.javaPrimitiveType, false))
        pump(100)
    }

    val kv: KeyboardView get() = ime.window.window!!.decorView.findViewById(R.id.keyboardView)

    /** Turns the main loop for [ms] of clock time, in step with real time, then draws the keyboard as the screen would. */
    fun pump(ms: Long) {
        var t = 0L
        while (t < ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5)); Thread.sleep(1); t += 5 }
        ime.window.window!!.decorView.findViewById<KeyboardView?>(R.id.keyboardView)?.let { if (it.width > 0) it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
    }

    fun cmd(json: String) {
        val t = thread { ReflectionHelpers.callInstanceMethod<Any>(ime, "handleCmd", ClassParameter.from(String::class.java, json)) }
        while (t.isAlive) pump(5)
        pump(300)
    }

    /** Taps keys by id: through the tapkey command, or with debug off on the view itself. */
    fun tap(vararg ids: String) = ids.forEach {
        if (debug) cmd("""{"cmd":"tapkey","id":"$it"}""") else { kv.tapKeyById(it); pump(300) }
    }

    fun type(s: String) = tap(*s.map { "L:$it" }.toTypedArray())

    /** The keyboard's layout dump, from the dump command (or the view with debug off). */
    fun dump(): JSONObject =
        if (debug) { cmd("""{"cmd":"dump"}"""); JSONObject(File(ctx.cacheDir, "sf_dump.json").readText()) }
        else JSONObject(kv.dumpLayoutJson())

    fun cands(): List<String> = dump().getJSONArray("cands").let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("t") } }

    /** Touches the candidate cell showing [text] at its screen point. */
    fun pick(text: String) {
        val a = dump().getJSONArray("cands")
        val c = (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("t") == text }
        touch(c.getInt("x").toFloat(), c.getInt("y").toFloat())
    }

    fun touch(x: Float, y: Float) {
        if (debug) { cmd("""{"cmd":"tap","x":$x,"y":$y}"""); return }
        val loc = IntArray(2); kv.getLocationOnScreen(loc)
        val t0 = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            kv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, a, x - loc[0], y - loc[1], 0))
        pump(300)
    }

    /** Holds a finger on key [id] for [ms], as a user's long press. */
    fun hold(id: String, ms: Long) {
        val loc = IntArray(2); kv.getLocationOnScreen(loc)
        val x = (key(id).getInt("x") - loc[0]).toFloat(); val y = (key(id).getInt("y") - loc[1]).toFloat()
        val t0 = SystemClock.uptimeMillis()
        kv.dispatchTouchEvent(MotionEvent.obtain(t0, t0, MotionEvent.ACTION_DOWN, x, y, 0))
        pump(ms)
        kv.dispatchTouchEvent(MotionEvent.obtain(t0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        pump(300)
    }

    fun key(id: String): JSONObject = JSONObject(kv.dumpLayoutJson()).getJSONArray("keys").let { a ->
        (0 until a.length()).map { a.getJSONObject(it) }.first { it.getString("id") == id } }

    val text get() = editor.text.toString()

    fun close() { controller.destroy(); File(ctx.cacheDir, "sf_debug_on").delete() }
}
