// Stand-in for the company CRM's HTTP API and the Matrix homeserver, which can't be had here: one
// small process on 127.0.0.1 with in-memory state seeded from stubs/seed.json. Written from the app's
// own calls. Tests start it in-process (StubServer.shared); README's start command does too.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class Reply(val status: Int, val body: ByteArray, val contentType: String = "application/json", val headers: Map<String, String> = emptyMap()) {
    companion object {
        fun json(value: JsonElement, status: Int = 200, headers: Map<String, String> = emptyMap()) =
            Reply(status, value.toString().toByteArray(), "application/json", headers)
    }
}

/** Thrown by handlers; becomes a CRM {detail} or a Matrix {errcode, error} body. */
class Failure(val status: Int, val detail: String, val errcode: String = "M_UNKNOWN") : RuntimeException(detail)

class Call(val exchange: HttpExchange, val groups: List<String>, private val server: StubServer) {
    val query: Map<String, String> = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
    }
    val bytes: ByteArray by lazy { exchange.requestBody.readBytes() }
    val json: JsonObject by lazy { if (bytes.isEmpty()) JsonObject(emptyMap()) else Json.parseToJsonElement(bytes.decodeToString()).jsonObject }
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun str(key: String): String? = (json[key] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content

    /** The employee behind the bearer token (a Matrix access token, for the CRM as well). */
    val me: Employee by lazy {
        val token = header("Authorization")?.removePrefix("Bearer ")?.trim()
            ?: query["access_token"] ?: throw Failure(401, "Нет токена", "M_MISSING_TOKEN")
        server.state.accessTokens[token] ?: throw Failure(401, "Сессия недействительна", "M_UNKNOWN_TOKEN")
    }
}

class StubServer(seedFile: File, port: Int = 0) {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val routes = mutableListOf<Triple<String, Regex, (Call) -> Reply>>()
    val url: String get() = "http://127.0.0.1:${http.address.port}"
    val seed: JsonObject = Json.parseToJsonElement(seedFile.readText()).jsonObject
    var state = State(seed, this)
        private set

    init {
        CrmRoutes(this).register()
        CaseRoutes(this).register()
        CatalogRoutes(this).register()
        ContractorRoutes(this).register()
        ContractRoutes(this).register()
        ProposalRoutes(this).register()
        MatrixRoutes(this).register()
        http.executor = Executors.newCachedThreadPool { Thread(it, "stub-http").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
    }

    fun route(method: String, pattern: String, handler: (Call) -> Reply) {
        routes += Triple(method, Regex(pattern), handler)
    }

    /** Back to the seed: the state each test starts from; the app's crm.base.url points here again. */
    fun reset() {
        state.closed = true
        state = State(seed, this)
        System.setProperty("crm.base.url", url)
    }

    fun stop() = http.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath
        val reply = try {
            synchronized(state.lock) { state.failures.remove(path) }?.let { (status, detail) -> throw Failure(status, detail) }
            val match = routes.firstNotNullOfOrNull { (method, regex, handler) ->
                regex.matchEntire(path)?.takeIf { method == exchange.requestMethod }?.let { it to handler }
            } ?: throw Failure(404, "Не найдено: ${exchange.requestMethod} $path", "M_UNRECOGNIZED")
            val groups = match.first.groupValues.drop(1).map { URLDecoder.decode(it, "UTF-8") }
            match.second(Call(exchange, groups, this))
        } catch (failure: Failure) {
            // Each error body here carries detail, errcode and error together, whether the path
            // belongs to the CRM or to Matrix, so a client of either API sees the other's fields
            // as well.
            Reply.json(buildJsonObject {
                put("detail", failure.detail)
                put("errcode", failure.errcode)
                put("error", failure.detail)
            }, failure.status)
        } catch (e: Exception) {
            // An unexpected exception gives a 500 body with only detail and no errcode, whereas
            // Matrix error responses always carry an errcode.
            Reply.json(buildJsonObject { put("detail", "Ошибка заглушки: ${e.message}") }, 500)
        }
        exchange.responseHeaders.add("Content-Type", reply.contentType)
        // One request per connection: the JDK server now and then leaves a request sent on a
        // reused keep-alive connection unanswered.
        exchange.responseHeaders.add("Connection", "close")
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.status, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    companion object {
        /** One server per JVM on a free loopback port; the app's crm.base.url points at it. */
        val shared: StubServer by lazy {
            val seed = listOf(File("stubs/seed.json"), File("../stubs/seed.json")).first { it.exists() }
            StubServer(seed).also { System.setProperty("crm.base.url", it.url) }
        }
    }
}

fun JsonObject.s(key: String): String = getValue(key).jsonPrimitive.content
fun JsonObject.sOrNull(key: String): String? = (get(key) as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
fun JsonObject.list(key: String): List<JsonObject> = (get(key) as? JsonArray)?.map { it.jsonObject }.orEmpty()
fun JsonObject.strings(key: String): List<String> = (get(key) as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
fun JsonObject.with(vararg pairs: Pair<String, JsonElement>): JsonObject = JsonObject(this + pairs)
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(pairs.associate { (k, v) -> k to toJson(v) })
fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull
    is JsonElement -> value
    is String -> JsonPrimitive(value)
    is Number -> JsonPrimitive(value)
    is Boolean -> JsonPrimitive(value)
    is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
    is Iterable<*> -> JsonArray(value.map(::toJson))
    else -> JsonPrimitive(value.toString())
}
