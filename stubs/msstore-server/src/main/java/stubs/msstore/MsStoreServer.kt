/*
 * STAND-IN: replaces the Microsoft Store submission API (manage.devcenter.microsoft.com) and its Azure AD token
 * endpoint (login.microsoftonline.com), which can't be reached here. It serves both on one local port, with the real
 * host as the first path segment (the form `hydraulic.utils.grabbag.HTTP`'s base-url setting produces), keeps tokens,
 * submissions and uploaded blobs in memory and answers from that state.
 */
package stubs.msstore

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/** Accepts the one client [clientId]/[clientSecret] of tenant [tenantId], which may manage the app [storeId]. */
class MsStoreServer(
    private val tenantId: String,
    private val clientId: String,
    private val clientSecret: String,
    private val storeId: String,
    port: Int = 0,
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    private val submissions = ConcurrentHashMap<String, JsonObject>()
    private val blobs = ConcurrentHashMap<String, ByteArray>()

    /** The value for the `hydraulic.http.base-url` setting. */
    val baseURL get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
        server.start()
    }

    fun blob(id: String): ByteArray? = blobs[id]

    override fun close() = server.stop(0)

    private class Reply(val status: Int, val body: String = "")

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.trim('/').split('/')
        val body = exchange.requestBody.readAllBytes()
        val reply = when (path.first()) {
            "login.microsoftonline.com" -> token(exchange, path, String(body))
            "manage.devcenter.microsoft.com" -> api(exchange, path.drop(1), String(body))
            "blob" -> upload(exchange, path.getOrNull(1), body)
            else -> Reply(404, error("NotFound", "No such host"))
        }
        val bytes = reply.body.toByteArray()
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun error(code: String, message: String) = buildJsonObject {
        put("code", code)
        put("message", message)
    }.toString()

    private fun token(exchange: HttpExchange, path: List<String>, body: String): Reply {
        if (exchange.requestMethod != "POST" || path.drop(1) != listOf(tenantId, "oauth2", "token"))
            return Reply(404, error("NotFound", "Unknown tenant or endpoint"))
        val form = body.split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
        }
        if (form["grant_type"] != "client_credentials" || form["client_id"] != clientId || form["client_secret"] != clientSecret)
            return Reply(401, buildJsonObject { put("error", "invalid_client") }.toString())
        val token = UUID.randomUUID().toString()
        tokens += token
        return Reply(200, buildJsonObject {
            put("token_type", "Bearer")
            put("access_token", token)
        }.toString())
    }

    /** [path] is `v1.0/my/applications/{storeId}[/submissions[/{id}[/commit]]]`. */
    private fun api(exchange: HttpExchange, path: List<String>, body: String): Reply {
        val auth = exchange.requestHeaders.getFirst("Authorization")
        if (auth == null || !auth.startsWith("Bearer ") || auth.removePrefix("Bearer ") !in tokens)
            return Reply(401, error("Unauthorized", "Missing or invalid bearer token"))
        if (path.take(3) != listOf("v1.0", "my", "applications") || path.getOrNull(3) != storeId)
            return Reply(404, error("NotFound", "No such application"))
        val rest = path.drop(4)
        val method = exchange.requestMethod
        if (rest.isEmpty() && method == "GET") {
            return Reply(200, buildJsonObject {
                put("id", storeId)
                submissions.values.firstOrNull { it["status"] == JsonPrimitive("PendingCommit") }?.let {
                    put("pendingApplicationSubmission", buildJsonObject { put("id", it["id"]!!) })
                }
            }.toString())
        }
        if (rest.firstOrNull() != "submissions") return Reply(404, error("NotFound", "No such resource"))
        if (rest.size == 1 && method == "POST") {
            if (submissions.values.any { it["status"] == JsonPrimitive("PendingCommit") })
                return Reply(409, error("InvalidState", "The application already has a pending submission"))
            val id = UUID.randomUUID().toString()
            val submission = buildJsonObject {
                put("id", id)
                put("status", "PendingCommit")
                put("fileUploadUrl", "$baseURL/blob/$id")
            }
            submissions[id] = submission
            return Reply(201, submission.toString())
        }
        val id = rest.getOrNull(1)
        val current = id?.let { submissions[it] } ?: return Reply(404, error("NotFound", "No such submission"))
        return when {
            rest.size == 2 && method == "GET" -> Reply(200, current.toString())
            rest.size == 2 && method == "DELETE" -> {
                submissions.remove(id)
                blobs.remove(id)
                Reply(204)
            }
            rest.size == 2 && method == "PUT" -> {
                // The client may change everything but what the server owns.
                val updated = JsonObject(Json.parseToJsonElement(body).jsonObject +
                        current.filterKeys { it in setOf("id", "status", "fileUploadUrl") })
                submissions[id] = updated
                Reply(200, updated.toString())
            }
            rest.getOrNull(2) == "commit" && method == "POST" -> {
                if (current["status"] != JsonPrimitive("PendingCommit"))
                    return Reply(409, error("InvalidState", "The submission is not pending commit"))
                submissions[id] = JsonObject(current + ("status" to JsonPrimitive("CommitStarted")))
                Reply(202, buildJsonObject { put("status", "CommitStarted") }.toString())
            }
            else -> Reply(405, error("MethodNotAllowed", "$method is not allowed here"))
        }
    }

    private fun upload(exchange: HttpExchange, id: String?, body: ByteArray): Reply {
        if (id == null || !submissions.containsKey(id)) return Reply(404, "BlobNotFound")
        if (exchange.requestMethod != "PUT" || exchange.requestHeaders.getFirst("x-ms-blob-type") != "BlockBlob")
            return Reply(400, "InvalidHeaderValue")
        blobs[id] = body
        return Reply(201)
    }
}
