/*
 * Checks AlgaeSmartApi against a MockWebServer that serves queued responses in order, one per
 * request. Each test therefore enqueues exactly as many replies as it makes calls, then reads the
 * recorded requests back with takeRequest. The storage built for each test points the api at that
 * server and holds a session token, so every request carries it. Failures are checked as
 * ApiException status and message pairs. Successful calls are checked for query building, offline
 * sync parsing and export file naming.
 */
package vn.brareto.algaesmart.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlgaeSmartApiTest {
    private val server = MockWebServer()
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * The token is saved with a null user; the Authorization check below expects this token after
     * a Bearer prefix.
     */
    private val storage = SecureStorage(context).apply { setServerUrl(server.url("/").toString()); saveSession("tok", null) }
    private val api = AlgaeSmartApi(context, storage)

    @After fun stop() = server.shutdown()

    /**
     * The Content-Disposition header is added only when a value is given, so a reply without one
     * exercises the fallback file name.
     */
    private fun reply(code: Int, body: String = "", header: String? = null) =
        server.enqueue(MockResponse().setResponseCode(code).setBody(body).apply { header?.let { addHeader("Content-Disposition", it) } })

    /**
     * If the call does not throw, the null cast fails and so does the test.
     */
    private fun failure(call: suspend () -> Unit) = runBlocking { runCatching { call() }.exceptionOrNull() as ApiException }

    @Test fun statusRules() {
        // The body's error text is not used for a 401; the message is the fixed text asserted
        // below.
        reply(401, """{"error":"Bị từ chối"}""")
        assertEquals("Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.", failure { api.checkMe() }.message)
        // These five replies serve the five controlStop calls. A 403 takes a non-blank "error",
        // and a blank one falls back to "message". A non-JSON body gets a fixed text, a 500 takes
        // "message", and an empty 502 gets a text with its code.
        reply(403, """{"error":"E","message":"M"}""")
        reply(403, """{"error":" ","message":"M"}""")
        reply(403, "<html>")
        reply(500, """{"message":"M5"}""")
        reply(502)
        assertEquals(
            listOf(403 to "E", 403 to "M", 403 to "Tài khoản hiện tại chỉ có quyền xem.", 500 to "M5", 502 to "Yêu cầu thất bại (HTTP 502)"),
            List(5) { failure { api.controlStop("Raceway_1", true) }.let { it.statusCode to it.message } },
        )
        // The first recorded request is the checkMe call, which already carried the saved token.
        assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"))
        // A server that is started and then shut down leaves a URL where nothing listens. Both a
        // plain call and a download then fail with status 0 and the network-error flag.
        storage.setServerUrl(MockWebServer().apply { start(); shutdown() }.url("/").toString())
        val refused = failure { api.checkMe() }
        assertEquals(0 to true, refused.statusCode to refused.isNetworkError)
        val lostDownload = failure { api.downloadExportFile("csv", ExportFilterParams()) }
        assertEquals(0 to true, lostDownload.statusCode to lostDownload.isNetworkError)
    }

    @Test fun genealogyQueryLeavesOutAllAndBlanks() = runBlocking {
        repeat(3) { reply(200, """{"total":3}""") }
        // "ALL" as the tier is dropped and " abc " is trimmed to q=abc; the blank pair below drops
        // both parameters.
        assertEquals(3, api.fetchGenealogy("ALL", " abc ").total)
        api.fetchGenealogy(" ", " ")
        api.fetchGenealogy("SEED_1L")
        assertEquals(
            listOf("/api/sop/genealogy?q=abc", "/api/sop/genealogy", "/api/sop/genealogy?tier=SEED_1L"),
            List(3) { server.takeRequest().path },
        )
    }

    @Test fun syncOfflineLogsReadsSyncedAndErrorIndices() = runBlocking {
        // The entry without an index is skipped, and the index without an error gets a default
        // text.
        reply(200, """{"synced":2,"errors":[{"index":1,"error":"x"},{"error":"y"},{"index":3}]}""")
        assertEquals(OfflineSyncResult(2, mapOf(1 to "x", 3 to "Lỗi dữ liệu")), api.syncOfflineLogs(emptyList()))
    }

    @Test fun exportFileNames() {
        val exports = File(context.cacheDir, "exports")
        // The "../" part is removed and the space becomes an underscore, giving x_y.csv inside
        // cache/exports with the text/csv type.
        reply(200, "a;b", """attachment; filename="../x y.csv"""")
        val named = downloadExportFile(api, "csv", ExportFilterParams())
        assertEquals(listOf(File(exports, "x_y.csv"), "x_y.csv", "a;b", "text/csv"), listOf(named.file, named.displayName, named.file.readText(), named.mimeType))
        // ".env" is not kept as a name, and the next reply has no header. Both fall back to
        // AlgaeSmart_NhatKy_ plus digits, with the lower-cased format as the extension.
        reply(200, "{}", "attachment; filename=.env")
        reply(200, "xl")
        val fallbacks = listOf(downloadExportFile(api, "json", ExportFilterParams()), downloadExportFile(api, "XLSX", ExportFilterParams()))
        assertTrue(Regex("AlgaeSmart_NhatKy_\\d+\\.json").matches(fallbacks[0].displayName))
        assertTrue(Regex("AlgaeSmart_NhatKy_\\d+\\.xlsx").matches(fallbacks[1].displayName))
        assertTrue(fallbacks.all { it.file.parentFile == exports })
        // CSV goes to the bare export path, while the other formats get their lower-cased format
        // as a suffix.
        assertEquals(
            listOf("/api/sop/logs/export", "/api/sop/logs/export.json", "/api/sop/logs/export.xlsx"),
            List(3) { server.takeRequest().requestUrl!!.encodedPath },
        )
    }
}
