package com.syririx.ime.ime

import android.content.Intent
import android.inputmethodservice.InputMethodService
import com.syririx.ime.SingleFingerIME
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.net.Socket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
class ImeStartTest {
    private lateinit var h: ImeHost
    @After fun tearDown() = h.close()

    private fun settingsChanged() { SingleFingerIME.instance!!.onSettingsChanged(); h.pump(300) }

    @Test fun startLoadsDictionaryLaysOutEachShapeAndSetsInsets() {
        h = ImeHost()
        h.type("nihao")
        assertEquals("你好", h.cands().first { it != "nihao" })
        for ((shape, id) in listOf("qwerty" to "L:q", "sp26" to "L:q", "sp12" to "I:1", "semicircle" to "space",
                "triangle" to "space", "normal" to "L:q")) {
            h.prefs.shape = shape; settingsChanged()
            assertTrue(shape, h.kv.keys.size > 20 && h.kv.keys.any { it.id == id })
        }
        val ins = InputMethodService.Insets()
        h.ime.onComputeInsets(ins)
        assertEquals(InputMethodService.Insets.TOUCHABLE_INSETS_REGION, ins.touchableInsets)
        assertTrue(ins.contentTopInsets > 0 && !ins.touchableRegion.isEmpty)
    }

    @Test fun commandFileTcpServerAndBroadcast() {
        h = ImeHost()
        File(h.ctx.cacheDir, "sf_cmd.json").writeText("""{"cmd":"commit","text":"abc"}""")
        repeat(200) { if (h.text.isEmpty()) h.pump(10) }
        assertEquals("abc", h.text)
        var resp = ""
        val t = thread {
            val socket = (1..50).firstNotNullOf {                    // the server thread may still be binding
                try { Socket("127.0.0.1", SingleFingerIME.CMD_PORT) } catch (e: java.net.ConnectException) { Thread.sleep(100); null }
            }
            socket.use { s ->
                val w = s.getOutputStream().writer(); val r = s.getInputStream().bufferedReader()
                w.write("{\"cmd\":\"type\",\"s\":\"nihao\"}\n\n{\"cmd\":\"dump\"}\n"); w.flush()
                r.readLine(); resp = r.readLine()
            }
        }
        while (t.isAlive) h.pump(5)
        assertEquals("abc你好", JSONObject(resp).getString("editorText"))
        h.cmd("""{"cmd":"decode","py":"woaizhongguo"}""")
        assertEquals("我爱中国", JSONObject(File(h.ctx.cacheDir, "sf_decode.json").readText()).getString("decode"))
        val dump = File(h.ctx.cacheDir, "sf_dump.json"); dump.delete()
        h.ctx.sendBroadcast(Intent(SingleFingerIME.DEBUG_ACTION).putExtra("cmd", "dump"))
        h.pump(100)
        assertTrue(dump.exists())
    }

    @Test fun settingsAndUserPhrasesReachRunningIme() {
        h = ImeHost()
        h.prefs.shape = "sp12"; settingsChanged()
        assertTrue(h.kv.keys.any { it.id == "I:1" })
        h.prefs.shape = "qwerty"; settingsChanged()
        assertTrue(SingleFingerIME.instance!!.addUserPhrase("单指输入", 5))
        h.type("danzhishuru")
        assertTrue(h.cands().contains("单指输入"))
        SingleFingerIME.instance!!.removeUserPhrase("单指输入")
        h.tap("delete"); h.type("u")
        assertFalse(h.cands().contains("单指输入"))
    }
}
