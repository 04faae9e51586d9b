/*
 * Downloads a filtered log export and saves it in the cache exports directory. The format selects
 * the endpoint, extension and MIME type, and the api supplies the URL, token and HTTP client. A
 * file name from Content-Disposition, or a timestamped fallback, is sanitised and confined to that
 * directory before the body is streamed in. Failures surface as ApiException.
 */
package vn.brareto.algaesmart.data

import java.io.File
import java.io.IOException
import okhttp3.Request

internal fun downloadExportFile(api: AlgaeSmartApi, format: String, filters: ExportFilterParams): DownloadedExportFile {
    data class ExportMeta(val endpoint: String, val ext: String, val mime: String)
    // Matching ignores case; unknown formats fall back to xlsx, and report and html both give the
    // HTML report.
    val meta = when (format.lowercase()) {
        "csv" -> ExportMeta("/api/sop/logs/export", "csv", "text/csv")
        "json" -> ExportMeta("/api/sop/logs/export.json", "json", "application/json")
        "xlsx" -> ExportMeta("/api/sop/logs/export.xlsx", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
        "report", "html" -> ExportMeta("/api/sop/logs/report", "html", "text/html")
        else -> ExportMeta("/api/sop/logs/export.xlsx", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")
    }
    val urlStr = api.buildExportUrl(meta.endpoint, filters)
    val reqBuilder = Request.Builder().url(urlStr).apply {
        // The header is added only when a token is stored.
        api.storage.getToken()?.let { header("Authorization", "Bearer $it") }
    }

    return try {
        api.client.newCall(reqBuilder.get().build()).execute().use { resp ->
            when {
                resp.code == 401 -> throw ApiException(401, "Phiên đăng nhập hết hạn. Vui lòng đăng nhập lại.")
                !resp.isSuccessful -> {
                    val text = resp.body?.string().orEmpty()
                    throw ApiException(resp.code, api.extractError(text, "Tải tệp thất bại (HTTP ${resp.code})"))
                }
            }

            val body = resp.body ?: throw ApiException(500, "Tệp tải về rỗng.")
            val contentDisposition = resp.header("Content-Disposition").orEmpty()
            // For example "../a b.csv" becomes "a_b.csv"; blank or dot-leading names use the
            // timestamped fallback.
            val rawName = Regex("filename=\"?([^\";]+)\"?").find(contentDisposition)
                ?.groupValues
                ?.getOrNull(1)
                ?.let { File(it).name }
                ?.replace(Regex("[^A-Za-z0-9._-]"), "_")
                ?.takeIf { it.isNotBlank() && !it.startsWith(".") }
                ?: "AlgaeSmart_NhatKy_${System.currentTimeMillis()}.${meta.ext}"
            val dir = File(api.context.cacheDir, "exports").apply { mkdirs() }
            val file = File(dir, rawName)
            // The trailing separator stops a sibling such as exports2 from passing the prefix
            // test.
            val dirPath = dir.canonicalPath + File.separator
            // Reject names that would resolve outside the exports directory
            if (!file.canonicalPath.startsWith(dirPath)) {
                throw ApiException(400, "Tên tệp xuất không hợp lệ.")
            }

            body.byteStream().use { input ->
                file.outputStream().use { output -> input.copyTo(output) }
            }

            DownloadedExportFile(file, meta.mime, rawName)
        }
    } catch (e: IOException) {
        // I/O failures become status 0 flagged as network errors; ApiException is not an
        // IOException, so it passes through unchanged.
        throw ApiException(0, "Mất kết nối khi tải tệp xuất (${e.localizedMessage ?: "mạng lỗi"}).", true)
    }
}
