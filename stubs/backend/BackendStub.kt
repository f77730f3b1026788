/*
 * STAND-IN for the app's own server (not part of the app). The real server can't be had, so this
 * small replacement answers the calls the app makes, in the shapes the app's parsing code reads:
 * one JDK HttpServer on 127.0.0.1, state in memory (Store), seeded from backend-data.json.
 *
 *   val stub = BackendStub.start(0)            // or a fixed port
 *   System.setProperty("ppob.backend.url", stub.url)
 *   ... stub.lastOtp("081234567890") ...       // the one-time code it sent (also printed to System.out)
 *   stub.stop()
 *
 * Command line: java ... stub.backend.BackendStub [port]   (prints its URL, runs until killed)
 * The routing table is Routes.kt.
 */
package stub.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/** One request as the handlers see it. */
class Call(
    val method: String,
    val path: String,
    val query: Map<String, String>,
    val headers: Headers,
    val body: JsonObject,
    val rawBody: String,
    val base: String
) {
    /** A body field as text (numbers and booleans too), or null when absent or JSON null. */
    fun str(name: String): String? = Store.str(body.get(name))
    fun header(name: String): String? = headers.getFirst(name)
}

class Reply(val status: Int, val bytes: ByteArray, val type: String) {
    companion object {
        private val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()
        fun json(e: JsonElement, status: Int = 200) =
            Reply(status, gson.toJson(e).toByteArray(Charsets.UTF_8), "application/json; charset=utf-8")
    }
}

class BackendStub private constructor(val store: Store, port: Int) {
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    /** The base URL the app is pointed at; ends in "/". */
    val url: String
    /** The x-api-key the app sends: Keys.apiKey of the app when it is on the class path, else the data file's. */
    val apiKey: String
    private val routes: List<Route>
    internal val trx: Transactions

    init {
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        url = "http://127.0.0.1:${server.address.port}/"
        apiKey = System.getProperty("ppob.backend.apikey")
            ?: AppKeys.apiKey()
            ?: store.data.get("api_key")?.asString ?: ""
        trx = Transactions(store, Handlers(store))
        routes = Routes.table(this)
        println("[backend] stand-in of the app's server on $url (${routes.size} routes)")
    }

    fun stop() {
        server.stop(0)
    }

    /** The last one-time code sent to this phone number or e-mail address (login, e-mail verification). */
    fun lastOtp(phoneOrEmail: String): String? = synchronized(store) {
        store.lastCodes[phoneOrEmail] ?: store.lastCodes[Store.normalizePhone(phoneOrEmail)]
    }

    /** A member's state (balance, PIN, ...), by phone number. */
    fun member(phone: String): Member? = synchronized(store) { store.memberByUsername(phone) }

    /** Books a waiting deposit top-up, as the admin does when the member's bank transfer arrives. */
    fun confirmDeposit(refId: String): Boolean = synchronized(store) { trx.confirmDeposit(refId) }

    /** Moves the stand-in's clock on, so that tokens and codes expire as they would. */
    fun advanceClock(minutes: Long) = synchronized(store) { store.clockOffsetMillis += minutes * 60_000L }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            val call = readCall(ex)
            synchronized(store) { dispatch(call) }
        } catch (e: Exception) {
            e.printStackTrace()
            Reply.json(JsonObject().apply {
                addProperty("error", "true"); addProperty("status", false)
                addProperty("message", "Kesalahan server: ${e.message}")
            }, 500)
        }
        println("[backend] ${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        ex.responseHeaders.set("Content-Type", reply.type)
        if (ex.requestMethod == "HEAD") {
            ex.sendResponseHeaders(reply.status, -1)
        } else {
            ex.sendResponseHeaders(reply.status, if (reply.bytes.isEmpty()) -1 else reply.bytes.size.toLong())
            if (reply.bytes.isNotEmpty()) ex.responseBody.use { it.write(reply.bytes) }
        }
        ex.close()
    }

    private fun readCall(ex: HttpExchange): Call {
        val raw = ByteArrayOutputStream().also { ex.requestBody.copyTo(it) }.toString(Charsets.UTF_8.name())
        var body = JsonObject()
        val contentType = ex.requestHeaders.getFirst("Content-Type") ?: ""
        if (raw.isNotBlank()) {
            if (raw.trimStart().startsWith("{")) {
                body = try { JsonParser.parseString(raw).asJsonObject } catch (e: Exception) { JsonObject() }
            } else if (contentType.contains("x-www-form-urlencoded")) {
                parseQuery(raw).forEach { (k, v) -> body.addProperty(k, v) }
            }
        }
        val uri = ex.requestURI
        return Call(ex.requestMethod, uri.rawPath.trimStart('/'), parseQuery(uri.rawQuery), ex.requestHeaders, body, raw, url)
    }

    private fun dispatch(call: Call): Reply {
        val cmd = call.str("cmd")
        val candidates = routes.filter { it.matches(call) }
        val route = candidates.firstOrNull { it.cmds != null && cmd != null && cmd in it.cmds }
            ?: candidates.firstOrNull { it.cmds == null }
            ?: candidates.firstOrNull()
        if (route == null) {
            if (call.method == "GET" && Images.isImagePath(call.path)) return Images.png(call.path)
            return Reply.json(JsonObject().apply {
                addProperty("error", "true"); addProperty("status", false)
                addProperty("message", "Endpoint tidak dikenal: /${call.path}")
            }, 404)
        }
        // x-api-key: a wrong key is refused wherever it is sent; where the app always sends it, it is required
        val key = call.header("x-api-key")
        if ((key != null && key != apiKey) || (key == null && route.key == KeyRule.REQUIRED)) {
            return Reply.json(JsonObject().apply {
                addProperty("error", "true"); addProperty("status", false)
                addProperty("message", "API key tidak valid")
            }, 401)
        }
        return route.handler(call)
    }

    companion object {
        @JvmStatic
        @JvmOverloads
        fun start(port: Int = 0, dataFile: File? = null): BackendStub = BackendStub(Store.load(dataFile), port)

        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toInt() ?: 8080
            val stub = start(port, args.getOrNull(1)?.let { File(it) })
            println("[backend] running at ${stub.url} (data: members ${stub.store.members.size}); Ctrl-C stops it")
            Thread.currentThread().join()
        }

        fun parseQuery(q: String?): Map<String, String> {
            if (q.isNullOrEmpty()) return emptyMap()
            return q.split("&").filter { it.isNotEmpty() }.associate {
                val i = it.indexOf('=')
                if (i < 0) URLDecoder.decode(it, "UTF-8") to ""
                else URLDecoder.decode(it.substring(0, i), "UTF-8") to URLDecoder.decode(it.substring(i + 1), "UTF-8")
            }
        }
    }
}

/** Reads the app's own `util.Keys` when it is on the class path, so the routes follow its paths and key. */
object AppKeys {
    private fun keysCall(method: String, vararg args: Any): Any? = try {
        val c = Class.forName("com.brinobex.ppob.util.Keys")
        val m = c.methods.firstOrNull { it.name == method && it.parameterCount == args.size }
        if (m == null) null
        else if (java.lang.reflect.Modifier.isStatic(m.modifiers)) m.invoke(null, *args)
        else m.invoke(c.getField("INSTANCE").get(null), *args)
    } catch (e: Throwable) {
        null
    }

    fun apiKey(): String? = keysCall("getApiKey") as? String

    fun endpoint(name: String): String? = keysCall("getEndpoint", name) as? String
}

fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject {
    val o = JsonObject()
    for ((k, v) in pairs) o.add(k, toJson(v))
    return o
}

fun toJson(v: Any?): JsonElement = when (v) {
    null -> JsonNull.INSTANCE
    is JsonElement -> v
    is String -> com.google.gson.JsonPrimitive(v)
    is Number -> com.google.gson.JsonPrimitive(v)
    is Boolean -> com.google.gson.JsonPrimitive(v)
    is Map<*, *> -> JsonObject().also { o -> v.forEach { (k, x) -> o.add(k.toString(), toJson(x)) } }
    is Iterable<*> -> com.google.gson.JsonArray().also { a -> v.forEach { a.add(toJson(it)) } }
    else -> com.google.gson.JsonPrimitive(v.toString())
}
