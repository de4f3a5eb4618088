/*
 * Drives the Microsoft Store submission API for the one app named by the credentials' store id. A
 * client-credentials token is fetched once, on first use, and sent as a bearer header on every
 * query. The public methods each pass an action path, a progress label and, where needed, an HTTP
 * method or body to query. updateSubmission needs a submission object with "id" and
 * "fileUploadUrl" fields: it PUTs that JSON, then zips the package and PUTs the zip to the upload
 * URL. Each network call reports indeterminate progress, then completion.
 */
package hydraulic.conveyor.msstore

import dev.hydraulic.progress.api.ProgressReport

import hydraulic.shell.Shell
import hydraulic.utils.grabbag.HTTP
import hydraulic.utils.grabbag.HTTPException

import java.net.URI
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Path
import java.time.Duration

import kotlin.io.path.name

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class MsStoreAPI(
    private val credentials: MsStoreCredentials,
    private val progressTracker: ProgressReport.Tracker
) {
    /**
     * Built by posting the credentials to the tenant's token endpoint on first access. Any reply
     * other than 200 throws HTTPException; a failed lazy initializer is not cached, so the next
     * access tries again.
     */
    private val token by lazy {
        val tokenURL = URI("https://login.microsoftonline.com/${credentials.tenantId}/oauth2/token")
        val requestBuilder = HTTP.httpRequest(tokenURL)
        requestBuilder.header("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
        // "resource" names the API the token is issued for, which is the same host as
        // msStoreAppURL.
        val postParams = mapOf(
            "grant_type" to "client_credentials",
            "client_id" to credentials.clientId,
            "client_secret" to credentials.clientSecret,
            "resource" to "https://manage.devcenter.microsoft.com"
        )
        requestBuilder.POST(HttpRequest.BodyPublishers.ofString(HTTP.urlEncodeMap(postParams)))
        val httpResponse = HTTP.httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString())
        when (httpResponse.statusCode()) {
            200 -> {}
            else -> throw HTTPException(httpResponse.statusCode(), tokenURL, httpResponse.body())
        }
        val jsonResponse: JsonObject = Json.parseToJsonElement(httpResponse.body()).jsonObject
        // A reply without "access_token" throws NullPointerException here.
        jsonResponse["access_token"]!!.jsonPrimitive.content
    }

    /**
     * Actions are appended to this base, so "/submissions/42" targets
     * .../applications/{storeId}/submissions/42.
     */
    private val msStoreAppURL = "https://manage.devcenter.microsoft.com/v1.0/my/applications/${credentials.storeId}"

    /**
     * Sends an authorized request for the app and returns the reply as JSON (an empty object if there is no body).
     */
    private fun query(action: String, description: String = "Querying MS Store", block: (HttpRequest.Builder)->Unit = {}): JsonObject {
        val url = URI(msStoreAppURL + action)
        val requestBuilder = HTTP.httpRequest(url)
        requestBuilder.timeout(Duration.ofMinutes(5))
        requestBuilder.header("Authorization", "Bearer $token")
        // The block runs after the auth header is set, so it can choose the method and body. With
        // the default empty block the builder stays a GET.
        block(requestBuilder)
        // The finally block marks progress complete even when send throws.
        val httpResponse = try {
            progressTracker.report(ProgressReport.createIndeterminate(description))
            HTTP.httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString())
        } finally {
            progressTracker.report(ProgressReport.create(description, 1, 1))
        }

        // Any status of 300 or above throws, redirects included, with the description put before
        // the reply body.
        if (httpResponse.statusCode() >= 300)
            throw HTTPException(httpResponse.statusCode(), url, "$description: ${httpResponse.body()}")

        val bodyString = httpResponse.body()
        // Empty bodies, as after a DELETE, give an empty object instead of a parse error.
        return if (bodyString.isEmpty()) {
            buildJsonObject {  }
        } else
            Json.parseToJsonElement(bodyString).jsonObject
    }

    fun getAppInfo(): JsonObject {
        return query("", "Getting app info")
    }

    fun deleteSubmission(submission: String) {
        query("/submissions/$submission", "Deleting incomplete submission") { it.DELETE() }
    }

    fun getSubmission(submission: String): JsonObject {
        return query("/submissions/$submission", "Reading submission")
    }

    fun createSubmission(): JsonObject {
        return query("/submissions", "Creating new submission") { it.POST(HttpRequest.BodyPublishers.noBody()) }
    }

    fun updateSubmission(submission: JsonObject, blob: Path, shell: Shell) {
        // A missing "id" field throws NullPointerException before any request is sent.
        query("/submissions/${submission["id"]!!.jsonPrimitive.content}", "Updating submission") {
            it.header("Content-Type", "application/json")
            it.PUT(HttpRequest.BodyPublishers.ofString(submission.toString()))
        }
        // The upload runs only after the PUT succeeds, because query throws on any error status.
        shell.uploadBlob(
            URI(submission["fileUploadUrl"]!!.jsonPrimitive.content),
            blob
        )
    }

    fun commitSubmission(submissionId: String): JsonObject {
        return query("/submissions/$submissionId/commit", "Committing submission") { it.POST(HttpRequest.BodyPublishers.noBody()) }
    }

    private fun Shell.uploadBlob(
        uploadURL: URI,
        file: Path,
        description: String = "Uploading ${file.name} to the Microsoft Store"
    ) {
        // Working in a fresh temp directory keeps the zip holding only the one file, at its root.
        cd(mktmp()) {
            val zipFile = dir() / "${file.name}.zip"
            val uploadsDir = mkdir("uploads")
            cp(file, uploadsDir)
            // The upload directory is zipped and sent as one file.
            zip(uploadsDir, zipFile)

            val requestBuilder = HTTP.httpRequest(uploadURL)
            // The BlockBlob header asks Azure Blob Storage to store the whole body as a single
            // blob in one PUT.
            requestBuilder.header("x-ms-blob-type", "BlockBlob")
            requestBuilder.PUT(HttpRequest.BodyPublishers.ofFile(zipFile))

            val httpResponse = try {
                progressTracker.report(ProgressReport.createIndeterminate(description))
                HTTP.httpClient.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString())
            } finally {
                progressTracker.report(ProgressReport.create(description, 1, 1))
            }

            // An upload failure throws with the URL and reply body, and nothing is retried.
            if (httpResponse.statusCode() >= 300) {
                throw HTTPException(httpResponse.statusCode(), uploadURL, "$description: ${httpResponse.body()}")
            }
        }
    }
}
