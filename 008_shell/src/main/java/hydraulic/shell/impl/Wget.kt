/*
 * Downloads a URL to disk with a progress report. wgetImpl sends the request through
 * makeHTTPRequest, checks free space, picks a file name when the target is a directory, then
 * streams the body to the file. makeHTTPRequest builds one HttpClient on first use and stores it
 * on the shell. Later calls reuse that client, so their cookie handler and connect timeout are not
 * applied.
 */
package hydraulic.shell.impl

import dev.hydraulic.progress.api.ProgressReport
import dev.hydraulic.progress.utils.StreamsAndIterators

import hydraulic.kotlin.utils.fasterTransferTo
import hydraulic.shell.Shell
import hydraulic.shell.Shell.WgetOptions

import java.io.Closeable
import java.io.IOException
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpConnectTimeoutException
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.io.path.isDirectory

/** File names suggested by a server that are never used. */
private val illegalNameSuggestions = listOf("..", ".", "|", "~", "")

internal fun Shell.wgetImpl(url: URI, to: Path, options: WgetOptions): Path {
    val resp = makeHTTPRequest(this, url, options, HttpResponse.BodyHandlers.ofInputStream())

    // The server's Content-Length, if any, is used to check ahead of time that there's sufficient disk space.
    val contentLength = resp.headers().map()["Content-Length"]?.singleOrNull()?.let { java.lang.Long.decode(it) }

    // A path with no parent falls back to the path itself for the file store lookup.
    val targetDir = to.parent ?: to
    val usableSpace = Files.getFileStore(targetDir).usableSpace
    // The padding is added to the content length (or used alone without one); 0 turns the check off.
    if (options.diskSpacePaddingBytes > 0 && (contentLength ?: 0) + options.diskSpacePaddingBytes > usableSpace) {
        // Closing the unread body before throwing keeps the response stream from being left open.
        resp.body().close()
        throw IOException("Insufficient disk space: server indicates the file is $contentLength bytes but the destination path ($to) has only $usableSpace bytes available.")
    }

    val suggestedFileName = extractFileNameFromContentDisposition(resp)
    val urlPath = resp.uri().path
    val urlSegments = urlPath.split('/')
    // resp.uri() is the address after redirects. For /files/a.zip the segments are "", files and
    // a.zip, giving a.zip; a path without '/' yields null.
    val urlSuggestedFileName = if (urlSegments.size > 1) urlSegments.lastOrNull { it.isNotBlank() } else null

    // try and find a good filename for it.
    val finalPath = if (to.isDirectory()) {
        // user picked a directory, so
        if (resp.statusCode() == 200 && suggestedFileName != null) {
            // The server's name is used only on a 200, so error bodies kept under saveErrors fall
            // back to the URL name.
            log("Server suggested file name of {}", suggestedFileName)
            to / suggestedFileName
        } else if (urlSuggestedFileName != null) {
            to / urlSuggestedFileName
        } else {
            to / "index.html"
        }
    } else
        to

    val statusText = "Downloading ${finalPath.fileName}"
    // Creates or truncates the file, with a 1 MiB buffer.
    val fileOut = Files.newOutputStream(finalPath).buffered(1024 * 1024)
    fileOut.use { stream ->
        val progressHandle = if (contentLength != null)
            ProgressReport.create(statusText, contentLength, 0L, ProgressReport.Units.BYTES)
        else
            ProgressReport.createIndeterminate(statusText)

        // Each read advances the report through the shell's progressTracker.
        val inputStream = StreamsAndIterators.withProgress(resp.body(), progressTracker, progressHandle)
        inputStream.use { input ->
            input.fasterTransferTo(stream)
        }
    }
    // Any status but 200, other 2xx codes included, throws only after the body has been written,
    // so a saved error body stays on disk.
    if (resp.statusCode() != 200)
        throw Shell.HttpException(resp.statusCode(), url)
    return finalPath
}

fun <T> makeHTTPRequest(shell: Shell,
                        url: URI,
                        options: WgetOptions,
                        bodyHandler: HttpResponse.BodyHandler<T>): HttpResponse<T> {
    if (shell.lastHttpClient == null)
        shell.lastHttpClient =
            HttpClient.newBuilder()
                      .followRedirects(HttpClient.Redirect.ALWAYS)
                      .cookieHandler(options.cookieHandler)
                      .connectTimeout(Duration.ofSeconds(options.connectTimeoutSeconds.toLong()))
                      .build()
    val client = shell.lastHttpClient!!

    shell.log("wget {}    (as {})", url, options.userAgent)
    var builder =
            HttpRequest.newBuilder(url)
                    .header("User-Agent", options.userAgent)
    // setHeader replaces the value, so a User-Agent entry here overrides options.userAgent.
    options.headers.forEach {
        builder = builder.setHeader(it.key, it.value)
    }

    val resp: HttpResponse<T>
    try {
        resp = client.send(builder.build(), bodyHandler)
    } catch (e: HttpConnectTimeoutException) {
        throw HttpConnectTimeoutException(e.message + ": $url")
    }
    // Redirects are already followed, so this sees the final status. A non-2xx body is closed and
    // the call throws, unless saveErrors keeps it.
    if (resp.statusCode() !in 200 until 300 && !options.saveErrors) {
        (resp.body() as? Closeable)?.close()
        throw Shell.HttpException(resp.statusCode(), url)
    }
    return resp
}

/** Looks for a header named Content-Disposition and tries to extract a suggested file name from it. */
private fun extractFileNameFromContentDisposition(resp: HttpResponse<InputStream>): String? {
    // Example: Content-Disposition: attachment; filename="fname.ext"
    val tokens = resp.headers().map()["Content-Disposition"]?.singleOrNull()?.split("; ") ?: return null
    // Tokens are split on "; " exactly, so attachment;filename=x stays one token and fails this
    // test, as does inline.
    if (tokens[0] != "attachment") return null
    // Zero or several filename= tokens give null; filename*= does not match this prefix.
    var fileName = tokens.singleOrNull { it.startsWith("filename=") }?.removePrefix("filename=") ?: return null
    if (fileName.startsWith('"') && fileName.endsWith('"'))
        // "a.zip" becomes a.zip; a lone quote becomes empty and is rejected below.
        fileName = fileName.substring(1 until fileName.lastIndex)
    // Rejecting separators keeps the name a single component inside the target directory.
    if (fileName.contains('/')) return null
    if (fileName.contains('\\')) return null
    if (fileName in illegalNameSuggestions) return null
    if (fileName.isBlank()) return null
    return fileName
}
