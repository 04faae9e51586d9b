/*
 * Controls a WebView that shows a remote 3D page. Main-frame navigation stays on one host.
 * Main-frame HTML under cleanBase is fetched natively, with an optional bearer token, and gets a
 * head snippet spliced in. When such a page finishes loading, a style block and resize events are
 * pushed into it. Loading, errors and render-process loss go out through the constructor
 * callbacks.
 */
package vn.brareto.algaesmart.ui.screens

import android.graphics.Bitmap
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import okhttp3.Request

class AlgaeWebViewClient(
    private val allowedHost: String,
    private val cleanBase: String,
    private val authToken: String?,
    private val headInjection: String,
    private val onLoadingChanged: (Boolean) -> Unit,
    private val onError: (String) -> Unit,
    private val onRenderProcessLost: () -> Unit,
) : WebViewClient() {
    /**
     * Returning true cancels the navigation, so a main-frame jump to another host, or to a URL
     * with no host, is blocked. Subframe loads always proceed.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        if (request == null || !request.isForMainFrame) return false
        val reqHost = request.url?.host.orEmpty()
        return !reqHost.equals(allowedHost, ignoreCase = true)
    }

    /**
     * This runs off the UI thread, so the blocking execute call below does not freeze the UI. A
     * null return lets the WebView fetch the resource itself.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        if (request == null || !request.isForMainFrame) return null
        val reqUrl = request.url?.toString().orEmpty()
        // Only main-frame URLs that start with cleanBase, compared without case, are taken over.
        if (!reqUrl.startsWith(cleanBase, ignoreCase = true)) return null

        val currentToken = authToken
        val currentInjection = headInjection

        // Any exception during the fetch or the rewrite becomes null through getOrNull, so the
        // WebView falls back to its own load.
        return runCatching {
            val requestBuilder = Request.Builder()
                .url(reqUrl)
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            // A null or blank token sends no Authorization header.
            if (!currentToken.isNullOrBlank()) {
                requestBuilder.header("Authorization", "Bearer $currentToken")
            }
            val response = webViewHtmlClient.newCall(requestBuilder.build()).execute()

            // These returns exit shouldInterceptRequest itself, because use and runCatching are
            // inline. The use block still closes the response first.
            response.use { resp ->
                if (!resp.isSuccessful) return null
                val contentType = resp.header("Content-Type").orEmpty()
                // Failed or non-HTML responses are not rewritten and are handed back to the
                // WebView.
                if (!contentType.contains("text/html", ignoreCase = true)) return null

                val originalHtml = resp.body?.string().orEmpty()
                if (originalHtml.isBlank()) return null

                // Chèn đoạn head ngay sau thẻ <head>, nếu không có thì đặt lên đầu
                val headMatch = Regex("<head[^>]*>", RegexOption.IGNORE_CASE).find(originalHtml)
                val injectedHtml = if (headMatch != null) {
                    // For example, in "<html><head>" the match covers indexes 6 to 11, so the
                    // snippet is inserted at 12, right after the closing bracket.
                    val insertAt = headMatch.range.last + 1
                    originalHtml.substring(0, insertAt) + currentInjection + originalHtml.substring(insertAt)
                } else {
                    currentInjection + originalHtml
                }

                // The rewritten page is always served as UTF-8 with status 200 and marked
                // no-store, whatever headers the server sent.
                WebResourceResponse(
                    "text/html",
                    "UTF-8",
                    200,
                    "OK",
                    mapOf("Cache-Control" to "no-store"),
                    injectedHtml.byteInputStream(Charsets.UTF_8)
                )
            }
        }.getOrNull()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        // Reports that a page load has begun.
        onLoadingChanged(true)
        // Script tiêm được từ native HTML intercept (shouldInterceptRequest)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        if (view == null || url == null) return
        // Pages outside cleanBase get no extra script.
        if (!url.startsWith(cleanBase, ignoreCase = true)) return

        // Bơm dự phòng một câu lệnh JS fallback Embedded nhẹ nhàng để đảm bảo ẩn layout dọn khung
        val fallbackJs = """
            (function() {
              if (!document.getElementById('algaeAndroidEmbedStyle')) {
                const st = document.createElement('style');
                st.id = 'algaeAndroidEmbedStyle';
                st.textContent = 'html,body,.app-shell,.twin-layout,.stage-container,#twinCanvas{width:100%!important;height:100%!important;margin:0!important;padding:0!important;overflow:hidden!important;}.topbar,.left-panel,.right-panel,.panel-resizer,.panel-edge-toggle,.stage-top-bar,.stage-footer,.mobile-fab-bar,.tour-dock,.mobile-sheet-backdrop,.fault-banner{display:none!important;}.twin-layout{display:block!important;grid-template-columns:1fr!important;}';
                document.head.appendChild(st);
              }
              window.dispatchEvent(new Event('resize'));
              setTimeout(function() { window.dispatchEvent(new Event('resize')); }, 350);
            })();
        """.trimIndent()
        // The id check adds the style only once, even across repeated runs. A second resize event
        // fires 350 ms after the first.
        view.evaluateJavascript(fallbackJs, null)
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        // Subresource failures are ignored. Only main-frame errors reach onError, with a fallback
        // text when the description is blank.
        if (request?.isForMainFrame == true) {
            val desc = error?.description?.toString().orEmpty().ifBlank { "Mất kết nối máy chủ 3D" }
            onError("Lỗi kết nối máy chủ: $desc")
        }
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        // A missing response defaults to 200, so nothing is reported. Only main-frame status codes
        // of 400 or above reach onError.
        if (request?.isForMainFrame == true && (errorResponse?.statusCode ?: 200) >= 400) {
            onError("Máy chủ trả mã lỗi HTTP ${errorResponse?.statusCode}")
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // Cancelling refuses the load on any certificate error, for any request. The reported code
        // is -1 when the error is null.
        handler?.cancel()
        onError("Chứng chỉ bảo mật SSL máy chủ không hợp lệ (${error?.primaryError ?: -1}).")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        // Returning true tells the WebView that the crash was handled, so the app process is not
        // killed. This WebView must not be used afterwards.
        onRenderProcessLost()
        return true
    }
}
