/*
 * Wraps the server's REST API: each call builds an OkHttp request against the stored server URL,
 * attaches the stored bearer token, runs it on the IO dispatcher and turns the reply into a typed
 * model or an ApiException. Most calls go through buildRequest, then executeText, then the same
 * status checks: 401 gets a fixed session-expired message, other non-2xx codes get the server's
 * error text via extractError, and 2xx bodies are decoded with the shared json instance. The
 * genealogy, lineage and export calls build their URLs with HttpUrl.Builder so query values and
 * path segments are encoded. Export downloads write the response bytes into the app cache
 * directory.
 */
package vn.brareto.algaesmart.data

import android.content.Context
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AlgaeSmartApi(internal val context: Context, internal val storage: SecureStorage) {
    /**
     * One client is shared by every call, so these connect, read and write timeouts (in seconds)
     * apply to all of them, file downloads included.
     */
    internal val client = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(28, TimeUnit.SECONDS)
        .writeTimeout(25, TimeUnit.SECONDS)
        .build()

    /**
     * Decoding settings shared by all responses: ignoreUnknownKeys lets the server add fields
     * without breaking decoding, and coerceInputValues uses a property's default when the server
     * sends null for a non-nullable property or an unknown enum value.
     */
    val json = Json {
        ignoreUnknownKeys = true
        coerceInputValues = true
        isLenient = true
        encodeDefaults = true
    }

    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Read from storage on every access, so a changed server URL takes effect on the next request.
     * Trailing slashes are trimmed, so a stored URL ending in "/" does not produce "//" when a
     * path is appended.
     */
    private val baseUrl: String get() = storage.serverUrl.trimEnd('/')

    /**
     * The default token argument is read from storage at each call. login passes null so that no
     * Authorization header is sent.
     */
    private fun buildRequest(path: String, token: String? = storage.getToken()): Request.Builder {
        // A path without a leading slash gets one, so "api/auth/me" and "/api/auth/me" build the
        // same URL.
        val url = "$baseUrl${if (path.startsWith("/")) path else "/$path"}"
        val builder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
            .header("X-Client", "AlgaeSmart-Android/1.0")
        // A blank or missing token gives a request with no Authorization header at all.
        if (!token.isNullOrBlank()) {
            builder.header("Authorization", "Bearer $token")
        }
        return builder
    }

    /**
     * Returns the status code and body text for any status. Callers decide what counts as an
     * error, so a 500 reply comes back here as a normal pair.
     */
    private suspend fun executeText(request: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        try {
            // The body is read inside use, so the response is closed before the pair is returned.
            client.newCall(request).execute().use { response ->
                val bodyText = response.body?.string().orEmpty()
                return@withContext response.code to bodyText
            }
        } catch (e: IOException) {
            // Transport failures become ApiException with code 0, which callers can tell apart
            // from any real HTTP status.
            throw ApiException(
                0,
                "Không thể kết nối máy chủ (${e.localizedMessage ?: "mất mạng"}).",
                true,
            )
        }
    }

    /**
     * Prefers a non-blank "error" field, then a non-blank "message" field. Any body that is not a
     * JSON object, or whose fields are not primitives, makes the parse throw and falls back to the
     * fallback text.
     */
    internal fun extractError(body: String, fallback: String): String {
        if (body.isBlank()) return fallback
        return runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            root["error"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: root["message"]?.jsonPrimitive?.contentOrNull?.takeIf { it.isNotBlank() }
                ?: fallback
        }.getOrDefault(fallback)
    }

    /**
     * Same status handling as the explicit fetch methods below, with the response type taken from
     * the reified T.
     */
    private suspend inline fun <reified T> getJson(path: String): T {
        val request = buildRequest(path).get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Lỗi máy chủ HTTP $code"))
        }
        return json.decodeFromString<T>(body)
    }

    /**
     * Adds a 403 branch to the GET handling: the server's own error text wins, and the
     * read-only-permission message is only the fallback.
     */
    private suspend inline fun <reified T> postJson(path: String, payload: JsonObject): T {
        val request = buildRequest(path)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code == 403) {
            throw ApiException(403, extractError(body, "Tài khoản hiện tại chỉ có quyền xem."))
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Yêu cầu thất bại (HTTP $code)"))
        }
        return json.decodeFromString<T>(body)
    }

    /**
     * The identifier is trimmed but the password is sent exactly as typed. remember is always
     * true.
     */
    suspend fun login(emailOrUsername: String, password: String): AuthLoginResponse {
        val payload = buildJsonObject {
            put("email", JsonPrimitive(emailOrUsername.trim()))
            put("password", JsonPrimitive(password))
            put("remember", JsonPrimitive(true))
        }
        // No special 401 branch here: any non-2xx status, including wrong credentials, becomes an
        // ApiException carrying the server's message or the fallback with the code.
        val request = buildRequest("/api/auth/login", token = null)
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        val (code, body) = executeText(request)
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Sai email hoặc mật khẩu portal.example (HTTP $code)"))
        }
        return json.decodeFromString<AuthLoginResponse>(body)
    }

    suspend fun checkMe(): AuthMeResponse {
        val request = buildRequest("/api/auth/me").get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Lỗi máy chủ HTTP $code"))
        }
        return json.decodeFromString<AuthMeResponse>(body)
    }

    /**
     * All failures, including network errors, are swallowed, so callers can clear local state
     * whether or not the server was reached. The response status is ignored.
     */
    suspend fun logout() {
        runCatching {
            val request = buildRequest("/api/auth/logout")
                .post("{}".toRequestBody(jsonMediaType))
                .build()
            executeText(request)
        }
    }

    suspend fun fetchSopDashboard(): SopDashboard {
        val request = buildRequest("/api/sop/dashboard").get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Lỗi máy chủ HTTP $code"))
        }
        return json.decodeFromString<SopDashboard>(body)
    }

    suspend fun fetchTwinState(): TwinStateSnapshot {
        val request = buildRequest("/api/twin/state").get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Lỗi máy chủ HTTP $code"))
        }
        return json.decodeFromString<TwinStateSnapshot>(body)
    }

    /**
     * A tier of "ALL" or a blank tier sends no tier parameter, and a blank query sends no q
     * parameter. For example, tier "ALL" with query " abc " requests only ?q=abc.
     */
    suspend fun fetchGenealogy(tier: String? = null, query: String? = null): GenealogyRegistryResponse {
        // A stored server URL that OkHttp cannot parse fails here with code 0 before any request
        // is made.
        val httpUrl = "$baseUrl/api/sop/genealogy".toHttpUrlOrNull()
            ?: throw ApiException(0, "Địa chỉ máy chủ không hợp lệ.")
        val urlBuilder: HttpUrl.Builder = httpUrl.newBuilder()
        if (!tier.isNullOrBlank() && tier != "ALL") {
            urlBuilder.addQueryParameter("tier", tier)
        }
        if (!query.isNullOrBlank()) {
            urlBuilder.addQueryParameter("q", query.trim())
        }
        val requestBuilder = Request.Builder()
            .url(urlBuilder.build())
            .header("Accept", "application/json")
        // Builds its own request instead of using buildRequest, so only Accept and Authorization
        // headers are set.
        val token = storage.getToken()
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Không thể tải phả hệ giống (HTTP $code)"))
        }
        return json.decodeFromString<GenealogyRegistryResponse>(body)
    }

    /**
     * addPathSegment percent-encodes the trimmed lot code, so a code containing "/" stays a single
     * segment after api/sop/lineage.
     */
    suspend fun fetchLotLineage(lotCode: String): LotLineageDetailResponse {
        val httpUrl = baseUrl.toHttpUrlOrNull()
            ?: throw ApiException(0, "Địa chỉ máy chủ không hợp lệ.")
        val requestBuilder = Request.Builder()
            .url(
                httpUrl.newBuilder()
                    .addPathSegments("api/sop/lineage")
                    .addPathSegment(lotCode.trim())
                    .build(),
            )
            .header("Accept", "application/json")
        val token = storage.getToken()
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn.")
        }
        if (code !in 200..299) {
            // The fallback message embeds the untrimmed lotCode as the caller passed it.
            throw ApiException(code, extractError(body, "Không tìm thấy phả hệ cho mã lô $lotCode"))
        }
        return json.decodeFromString<LotLineageDetailResponse>(body)
    }

    suspend fun fetchInventory(): List<InventoryItem> {
        val request = buildRequest("/api/twin/inventory").get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Lỗi máy chủ HTTP $code"))
        }
        // Only the items list of the InventoryResponse wrapper is returned to callers.
        return json.decodeFromString<InventoryResponse>(body).items
    }

    suspend fun fetchCipLogs(): List<CipLog> {
        val request = buildRequest("/api/twin/cip").get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Lỗi máy chủ HTTP $code"))
        }
        return json.decodeFromString<CipLogsResponse>(body).logs
    }

    suspend fun submitStepAction(payload: JsonObject): ActionResponse {
        return postJson("/api/sop/step-action", payload)
    }

    /**
     * Wraps the entries as {"entries":[...]} and sends them in one request, so the server gets the
     * whole batch at once.
     */
    suspend fun submitQuickDailyBatch(entries: List<JsonObject>): ActionResponse {
        val payload = buildJsonObject {
            put("entries", JsonArray(entries))
        }
        return postJson("/api/sop/quick-daily-batch", payload)
    }

    /**
     * Decodes the reply by hand rather than through a model class. Missing or non-integer "synced"
     * counts as 0.
     */
    suspend fun syncOfflineLogs(items: List<JsonObject>): OfflineSyncResult {
        val payload = buildJsonObject {
            put("items", JsonArray(items))
        }
        val request = buildRequest("/api/sop/sync-offline")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn. Vui lòng đăng nhập lại.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Đồng bộ ngoại tuyến thất bại (HTTP $code)"))
        }
        val root = json.parseToJsonElement(body).jsonObject
        val synced = root["synced"]?.jsonPrimitive?.intOrNull ?: 0
        val failed = mutableMapOf<Int, String>()
        // Each errors element must be a JSON object or jsonObject throws. Elements without an
        // integer index are dropped, and a missing error text becomes a generic message. For
        // example, {"synced":2,"errors":[{"index":1,"error":"x"}]} gives OfflineSyncResult(2,
        // {1="x"}).
        root["errors"]?.jsonArray?.forEach { element ->
            val obj = element.jsonObject
            val index = obj["index"]?.jsonPrimitive?.intOrNull
            val message = obj["error"]?.jsonPrimitive?.contentOrNull ?: "Lỗi dữ liệu"
            if (index != null) {
                // A repeated index keeps the last message seen for it.
                failed[index] = message
            }
        }
        return OfflineSyncResult(synced, failed)
    }

    suspend fun controlOverride(
        systemId: String,
        device: String?,
        value: Double?,
        mode: String?,
    ): ActionResponse {
        // Null or blank optional arguments are left out of the JSON rather than sent as null, so
        // the request names only the fields being changed.
        val payload = buildJsonObject {
            put("system_id", JsonPrimitive(systemId))
            if (!device.isNullOrBlank()) put("device", JsonPrimitive(device))
            if (value != null) put("value", JsonPrimitive(value))
            if (!mode.isNullOrBlank()) put("mode", JsonPrimitive(mode))
        }
        return postJson("/api/twin/control/override", payload)
    }

    suspend fun controlStop(systemId: String, stopped: Boolean): ActionResponse {
        val payload = buildJsonObject {
            put("system_id", JsonPrimitive(systemId))
            put("stopped", JsonPrimitive(stopped))
        }
        return postJson("/api/twin/control/stop", payload)
    }

    suspend fun acknowledgeAlert(alertId: Int): ActionResponse {
        // The alert id travels in the path, and the body is just an empty object.
        val payload = buildJsonObject { }
        return postJson("/api/twin/alerts/$alertId/ack", payload)
    }

    suspend fun updateInventory(itemId: Int, deltaQty: Double): ActionResponse {
        // Sends the change as delta_qty together with the item id in a POST to the inventory path.
        val payload = buildJsonObject {
            put("id", JsonPrimitive(itemId))
            put("delta_qty", JsonPrimitive(deltaQty))
        }
        return postJson("/api/twin/inventory", payload)
    }

    /**
     * Shared by preview and download, so both send identical filters. Blank strings and the "ALL"
     * choice for unit, log kind and step are omitted. Dates, lot code and query are passed as
     * given, and sections are joined with commas, so ["a","b"] becomes sections=a,b.
     */
    internal fun buildExportUrl(endpoint: String, filters: ExportFilterParams): String {
        // Throws ApiException code 0 for an unparseable server URL. When called from
        // downloadExportFile, this happens before any request is sent.
        val httpUrl = "$baseUrl$endpoint".toHttpUrlOrNull()
            ?: throw ApiException(0, "Địa chỉ máy chủ không hợp lệ.")
        val urlBuilder: HttpUrl.Builder = httpUrl.newBuilder()
        if (filters.dateFrom.isNotBlank()) {
            urlBuilder.addQueryParameter("date_from", filters.dateFrom)
        }
        if (filters.dateTo.isNotBlank()) {
            urlBuilder.addQueryParameter("date_to", filters.dateTo)
        }
        if (filters.unitId.isNotBlank() && filters.unitId != "ALL") {
            urlBuilder.addQueryParameter("unit_id", filters.unitId)
        }
        if (filters.logKind.isNotBlank() && filters.logKind != "ALL") {
            urlBuilder.addQueryParameter("log_kind", filters.logKind)
        }
        if (filters.stepCode.isNotBlank() && filters.stepCode != "ALL") {
            urlBuilder.addQueryParameter("step_code", filters.stepCode)
        }
        if (filters.lotCode.isNotBlank()) {
            urlBuilder.addQueryParameter("lot_code", filters.lotCode)
        }
        if (filters.query.isNotBlank()) {
            urlBuilder.addQueryParameter("q", filters.query)
        }
        if (filters.sections.isNotEmpty()) {
            urlBuilder.addQueryParameter("sections", filters.sections.joinToString(","))
        }
        return urlBuilder.build().toString()
    }

    /**
     * Uses the same filter query as the download, so the preview and the downloaded file are built
     * from identical parameters.
     */
    suspend fun previewExport(filters: ExportFilterParams): ExportPreviewResponse {
        val url = buildExportUrl("/api/sop/logs/export-preview", filters)
        val requestBuilder = Request.Builder()
            .url(url)
            .header("Accept", "application/json")
        val token = storage.getToken()
        if (token != null) {
            requestBuilder.header("Authorization", "Bearer $token")
        }
        val request = requestBuilder.get().build()
        val (code, body) = executeText(request)
        if (code == 401) {
            throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn.")
        }
        if (code !in 200..299) {
            throw ApiException(code, extractError(body, "Không thể xem trước số dòng xuất (HTTP $code)"))
        }
        return json.decodeFromString<ExportPreviewResponse>(body)
    }

    suspend fun downloadExportFile(format: String, filters: ExportFilterParams): DownloadedExportFile =
        withContext(Dispatchers.IO) {
            // format is added after the filters, so the download URL is the preview's query plus
            // format.
            val url = buildExportUrl("/api/sop/logs/export", filters).toHttpUrl()
                .newBuilder()
                .addQueryParameter("format", format)
                .build()
            val requestBuilder = Request.Builder().url(url)
            val token = storage.getToken()
            if (token != null) {
                requestBuilder.header("Authorization", "Bearer $token")
            }
            val request = requestBuilder.get().build()
            // Executes directly instead of through executeText, because a successful body is read
            // as bytes rather than text; transport and file failures still become code 0.
            try {
                client.newCall(request).execute().use { response ->
                    if (response.code == 401) {
                        throw ApiException(401, "Phiên đăng nhập portal.example đã hết hạn.")
                    }
                    if (response.code !in 200..299) {
                        throw ApiException(
                            response.code,
                            extractError(response.body?.string().orEmpty(), "Yêu cầu thất bại (HTTP ${response.code})"),
                        )
                    }
                    // The downloaded export is stored in the app cache directory.
                    val file = File(context.cacheDir, "algaesmart-export.$format")
                    // The whole body is held in memory before writing, and a missing body gives an
                    // empty file.
                    file.writeBytes(response.body?.bytes() ?: ByteArray(0))
                    // An absent Content-Type header is passed on as an empty string.
                    DownloadedExportFile(file, response.header("Content-Type").orEmpty(), file.name)
                }
            } catch (e: IOException) {
                throw ApiException(0, "Không thể kết nối máy chủ (${e.localizedMessage ?: "mất mạng"}).", true)
            }
        }
}
