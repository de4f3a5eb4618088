package hydraulic.utils.grabbag

import java.io.IOException
import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest

/**
 * The HTTP client the programs share.
 *
 * Setting: the system property `hydraulic.http.base-url` rewrites every `https` request made through [httpRequest] to go
 * to that base URL instead, with the original host as the first path segment:
 * `https://host/path` becomes `<base-url>/host/path`. It points the fixed service hosts in the code at a stand-in
 * server on this machine; unset, URLs are used as they are.
 */
object HTTP {
    val httpClient: HttpClient by lazy { HttpClient.newHttpClient() }

    fun httpRequest(uri: URI): HttpRequest.Builder = HttpRequest.newBuilder(rewrite(uri))

    /** Encodes [map] as an `application/x-www-form-urlencoded` body. */
    fun urlEncodeMap(map: Map<String, String>): String =
        map.entries.joinToString("&") { (k, v) -> URLEncoder.encode(k, Charsets.UTF_8) + "=" + URLEncoder.encode(v, Charsets.UTF_8) }

    private fun rewrite(uri: URI): URI {
        val base = System.getProperty("hydraulic.http.base-url")
        if (base.isNullOrBlank() || uri.scheme != "https") return uri
        return URI(base.trimEnd('/') + "/" + uri.rawAuthority + uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""))
    }
}

/** A server answered [uri] with the unexpected HTTP status [statusCode]. */
class HTTPException(val statusCode: Int, val uri: URI, message: String) : IOException("HTTP $statusCode from $uri: $message")
