// The site's stand-in (stubs/site): a small HTTPS server of its own that answers like the site
// would, with its state in memory. This file: the server, routing, requests and replies.
package site

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

/** A reply other than 200 with the site's {"detail": …}. */
class HttpError(val code: Int, val detail: String) : Exception(detail)

/** A raw reply: bytes with their type (audio, images, text). */
class Reply(val bytes: ByteArray, val type: String, val code: Int = 200)

class Part(val name: String, val filename: String?, val type: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)
}

class Req(val ex: HttpExchange, val method: String, val path: String, val params: Map<String, String>) {
    val query: Map<String, String> = parseQuery(ex.requestURI.rawQuery)
    val body: ByteArray = ex.requestBody.readBytes()
    val cookies: Map<String, String> = (ex.requestHeaders["Cookie"] ?: emptyList())
        .flatMap { it.split(';') }.mapNotNull { c ->
            c.trim().split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0] to it[1] }
        }.toMap()
    val setCookies = ArrayList<String>()

    val json: JSONObject by lazy {
        val s = String(body, Charsets.UTF_8)
        if (s.isBlank()) JSONObject() else runCatching { JSONObject(s) }.getOrElse { throw HttpError(400, "Неверный JSON") }
    }

    /** multipart/form-data parts by name. */
    val parts: Map<String, Part> by lazy { parseMultipart() }

    val session: String? get() = cookies["sid"]
    val user: User? get() = session?.let { Store.sessions[it] }?.let { Store.users[it] }
    fun needUser(): User = user ?: throw HttpError(401, "Нужно войти")

    fun int(name: String): Int = params[name]?.toIntOrNull() ?: throw HttpError(404, "Не найдено")
    fun q(name: String): String? = query[name]
    fun qi(name: String, def: Int): Int = query[name]?.toIntOrNull() ?: def

    private fun parseMultipart(): Map<String, Part> {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: return emptyMap()
        val boundary = type.substringAfter("boundary=", "").trim('"').ifEmpty { return emptyMap() }
        val sep = "--$boundary".toByteArray()
        val out = LinkedHashMap<String, Part>()
        var i = indexOf(body, sep, 0)
        while (i >= 0) {
            val start = i + sep.size
            if (start + 2 <= body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val headEnd = indexOf(body, "\r\n\r\n".toByteArray(), start)
            if (headEnd < 0) break
            val head = String(body, start, headEnd - start, Charsets.UTF_8)
            val next = indexOf(body, sep, headEnd + 4)
            if (next < 0) break
            val data = body.copyOfRange(headEnd + 4, next - 2)   // без \r\n перед границей
            val disp = head.lines().firstOrNull { it.startsWith("Content-Disposition", true) }.orEmpty()
            val name = Regex("""name="([^"]*)"""").find(disp)?.groupValues?.get(1) ?: ""
            val file = Regex("""filename="([^"]*)"""").find(disp)?.groupValues?.get(1)
            val ct = head.lines().firstOrNull { it.startsWith("Content-Type", true) }?.substringAfter(':')?.trim()
            out[name] = Part(name, file, ct, data)
            i = next
        }
        return out
    }

    companion object {
        fun parseQuery(q: String?): Map<String, String> = q.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], "UTF-8") to URLDecoder.decode(kv.getOrElse(1) { "" }, "UTF-8")
        }

        fun indexOf(hay: ByteArray, needle: ByteArray, from: Int): Int {
            outer@ for (i in from..hay.size - needle.size) {
                for (j in needle.indices) if (hay[i + j] != needle[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

typealias Handler = (Req) -> Any?

/** Routes like "/api/tracks/{id}/vote"; a handler returns JSONObject, JSONArray, Reply or null ({"ok":true}). */
class Router {
    private class Route(val method: String, val regex: Regex, val names: List<String>, val h: Handler)
    private val routes = ArrayList<Route>()

    fun on(method: String, pattern: String, h: Handler) {
        val names = Regex("""\{(\w+)}""").findAll(pattern).map { it.groupValues[1] }.toList()
        val rx = Regex("^" + pattern.replace(Regex("""\{\w+}"""), "([^/]+)") + "$")
        routes += Route(method, rx, names, h)
    }
    fun get(p: String, h: Handler) = on("GET", p, h)
    fun post(p: String, h: Handler) = on("POST", p, h)
    fun put(p: String, h: Handler) = on("PUT", p, h)
    fun delete(p: String, h: Handler) = on("DELETE", p, h)

    fun handle(ex: HttpExchange) {
        var code = 200; var type = "application/json; charset=utf-8"; var bytes: ByteArray
        var req: Req? = null
        try {
            val path = ex.requestURI.rawPath
            val method = ex.requestMethod
            val found = routes.firstNotNullOfOrNull { r ->
                if (r.method != method && !(method == "HEAD" && r.method == "GET")) null
                else r.regex.find(path)?.let { m -> r to r.names.zip(m.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }).toMap() }
            } ?: throw HttpError(404, "Не найдено")
            req = Req(ex, method, path, found.second)
            val res = synchronized(Store) { found.first.h(req) }
            when (res) {
                is Reply -> { bytes = res.bytes; type = res.type; code = res.code }
                is JSONObject, is JSONArray -> bytes = res.toString().toByteArray()
                null -> bytes = JSONObject().put("ok", true).toString().toByteArray()
                else -> bytes = res.toString().toByteArray()
            }
        } catch (e: HttpError) {
            code = e.code; bytes = JSONObject().put("detail", e.detail).toString().toByteArray()
        } catch (e: Exception) {
            e.printStackTrace()
            code = 500; bytes = JSONObject().put("detail", "Ошибка сервера: ${e.message}").toString().toByteArray()
        }
        req?.setCookies?.forEach { ex.responseHeaders.add("Set-Cookie", it) }
        ex.responseHeaders.add("Content-Type", type)
        if (type.startsWith("audio/")) ex.responseHeaders.add("Accept-Ranges", "none")
        if (ex.requestMethod == "HEAD") { ex.sendResponseHeaders(code, -1); ex.close(); return }
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
        ex.close()
    }
}

object Site {
    lateinit var dir: File            // target/site: mail and uploads
    val router = Router()

    @JvmStatic
    fun main(args: Array<String>) {
        val a = args.toList().windowed(2, 2).associate { it[0].removePrefix("--") to it[1] }
        val ip = a["ip"] ?: "127.0.0.1"
        val port = a["port"]?.toInt() ?: 443
        dir = File(a["dir"] ?: "target/site").apply { mkdirs() }
        Store.load(File(a["data"] ?: "stubs/site/data.json"))
        registerAll(router)
        val ks = KeyStore.getInstance("PKCS12")
        val pass = (a["storepass"] ?: "changeit").toCharArray()
        FileInputStream(a["keystore"] ?: "target/net/app-example.p12").use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val server = HttpsServer.create(InetSocketAddress(ip, port), 64)
        server.httpsConfigurator = HttpsConfigurator(ssl)
        server.createContext("/") { router.handle(it) }
        server.executor = Executors.newFixedThreadPool(16)
        server.start()
        println("stubs/site: https://app.example on $ip:$port")
    }
}

fun JSONObject.s(k: String): String = if (isNull(k)) "" else optString(k)
fun jarr(items: Iterable<Any?>): JSONArray = JSONArray().apply { items.forEach { put(it) } }
fun obj(vararg kv: Pair<String, Any?>): JSONObject = JSONObject().apply { kv.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
fun now(): Double = System.currentTimeMillis() / 1000.0
