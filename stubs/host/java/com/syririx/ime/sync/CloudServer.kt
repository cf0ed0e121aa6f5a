/*
 * Stands in for the cloud server that CloudSync talks to (update check, APK download, cloud words
 * and shortcuts). A small working HTTP+JSON server on loopback: it stores what is uploaded in the
 * folder it is given and serves it back, and serves the version document and APK files found there.
 *   GET  /version        -> <dir>/version.json
 *   GET  /apk/<name>     -> <dir>/<name>
 *   GET  /words          -> <dir>/words.json ({"词": 频次})      POST merges in (higher count wins)
 *   GET  /shortcuts      -> <dir>/shortcuts.json (["短语"])     POST adds the new entries
 * Start by hand: mvn -o -q exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=com.syririx.ime.sync.CloudServer -Dexec.args="<dir> [port, default 8765]"
 */
package com.syririx.ime.sync

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

class CloudServer(private val dir: File, port: Int = 0) {

    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${http.address.port}"

    init {
        dir.mkdirs()
        http.createContext("/version") { reply(it, File(dir, "version.json")) }
        http.createContext("/apk/") { reply(it, File(dir, it.requestURI.path.substringAfterLast('/'))) }
        http.createContext("/words") { ex ->
            store(ex, File(dir, "words.json")) { old, body ->
                val all = JSONObject(old ?: "{}"); val add = JSONObject(body)
                for (k in add.keys()) if (add.getInt(k) > all.optInt(k, 0)) all.put(k, add.getInt(k))
                all.toString()
            }
        }
        http.createContext("/shortcuts") { ex ->
            store(ex, File(dir, "shortcuts.json")) { old, body ->
                val all = JSONArray(old ?: "[]"); val add = JSONArray(body)
                val have = (0 until all.length()).map { all.getString(it) }.toMutableSet()
                for (i in 0 until add.length()) if (have.add(add.getString(i))) all.put(add.getString(i))
                all.toString()
            }
        }
    }

    fun start() = apply { http.start() }
    fun stop() = http.stop(0)

    private fun reply(ex: HttpExchange, f: File) {
        try {
            if (!f.isFile) { ex.sendResponseHeaders(404, -1); return }
            ex.sendResponseHeaders(200, f.length())
            ex.responseBody.use { out -> f.inputStream().use { it.copyTo(out) } }
        } finally { ex.close() }
    }

    private fun store(ex: HttpExchange, f: File, merge: (String?, String) -> String) {
        if (ex.requestMethod != "POST") return reply(ex, f)
        val body = String(ex.requestBody.readBytes(), Charsets.UTF_8)
        val ok = try {
            synchronized(this) { f.writeText(merge(if (f.isFile) f.readText() else null, body)) }; true
        } catch (e: Exception) { false }
        ex.sendResponseHeaders(if (ok) 200 else 400, -1); ex.close()
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val s = CloudServer(File(args.getOrElse(0) { "." }), args.getOrNull(1)?.toInt() ?: 8765).start()
            println("cloud server ${s.url} serving ${File(args.getOrElse(0) { "." }).absolutePath}")
            Thread.currentThread().join()
        }
    }
}
