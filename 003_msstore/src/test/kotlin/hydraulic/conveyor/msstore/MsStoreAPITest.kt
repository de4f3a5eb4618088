/*
 * Runs MsStoreAPI against a local stub MsStoreServer, which the API reaches because its URL is put
 * in the hydraulic.http.base-url system property. The first test follows one submission in order
 * through create, pending check, package update and upload, commit, read-back, delete and a 404.
 * The second test shows that a wrong client secret surfaces as an HTTP 401.
 */
package hydraulic.conveyor.msstore

import dev.hydraulic.progress.utils.IgnoreProgress
import hydraulic.shell.Shell
import hydraulic.utils.grabbag.HTTPException
import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.zip.ZipInputStream
import kotlin.io.path.writeText
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.jupiter.api.io.TempDir
import stubs.msstore.MsStoreServer

class MsStoreAPITest {
    /**
     * The stub expects this tenant, client, secret and store id, and the credentials in the tests
     * must match them or the token is refused.
     */
    private val server = MsStoreServer("tenant", "client", "secret", "9NBLGGH4R315")

    init {
        // This is set during construction, so it is in place before any MsStoreAPI in a test is
        // made.
        System.setProperty("hydraulic.http.base-url", server.baseURL)
    }

    @AfterTest
    fun stop() {
        // The server is closed and the property cleared after every test, so no later code is sent
        // to a closed stub.
        server.close()
        System.clearProperty("hydraulic.http.base-url")
    }

    @Test
    fun `a submission is created, updated with an uploaded package and committed`(@TempDir dir: Path) {
        val api = MsStoreAPI(MsStoreCredentials("tenant", "client", "secret", "9NBLGGH4R315"), IgnoreProgress)
        val msix = dir.resolve("app.msix").also { it.writeText("package bytes") }
        val created = api.createSubmission()
        val id = created["id"]!!.jsonPrimitive.content
        // Once created, the submission is the one that the app info reports as pending.
        assertEquals(id, api.getAppInfo()["pendingApplicationSubmission"]!!.jsonObject["id"]!!.jsonPrimitive.content)

        // Adding a pair to the Map gives a new map with applicationPackages added or replaced, and
        // the created object itself is left unchanged.
        val edited = JsonObject(created + ("applicationPackages" to buildJsonArray { add(JsonPrimitive("app.msix")) }))
        api.updateSubmission(edited, msix, Shell.at(dir))
        // The stub keeps the uploaded bytes per submission id, and they must form a zip whose
        // first entry is the package under the name given in applicationPackages.
        val zip = ZipInputStream(ByteArrayInputStream(server.blob(id)!!))
        val entry = zip.nextEntry!!
        assertEquals("app.msix", entry.name)
        assertEquals("package bytes", String(zip.readAllBytes()))

        assertEquals("CommitStarted", api.commitSubmission(id)["status"]!!.jsonPrimitive.content)
        // The package list sent in the update is what the server now returns for that submission.
        assertEquals(edited["applicationPackages"], api.getSubmission(id)["applicationPackages"])
        api.deleteSubmission(id)
        // After deletion, fetching the submission gives an HTTPException that carries status 404.
        assertEquals(404, assertFailsWith<HTTPException> { api.getSubmission(id) }.statusCode)
    }

    @Test
    fun `a refused token gives an HTTPException with the status`() {
        val api = MsStoreAPI(MsStoreCredentials("tenant", "client", "wrong", "9NBLGGH4R315"), IgnoreProgress)
        // The refused token shows up on the first API call, with the stub's 401 kept in
        // statusCode.
        assertEquals(401, assertFailsWith<HTTPException> { api.getAppInfo() }.statusCode)
    }
}
