/*
 * Hosts the farm's 3D SCADA view in two ways: a WebView that loads a remote three.js page, or a
 * native isometric Canvas drawn from unit data. In the WebView path, the server URL and auth token
 * are turned into the start URL, an allowed host and an escaped token. A JavaScript bridge and a
 * script built from the token are handed to the WebView clients along with the host callbacks. The
 * page then reports scene readiness or script errors back through that bridge. In the Canvas path,
 * drawing records one hit box per unit and taps are matched against those boxes.
 */
package vn.brareto.algaesmart.ui.screens

import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebSettings
import android.webkit.WebView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URI
import vn.brareto.algaesmart.data.ScadaUnit

@SuppressLint("SetJavaScriptEnabled", "ClickableViewAccessibility")
@Composable
private fun LiveThreeJsWebView(
    serverUrl: String,
    authToken: String?,
    initialTourMode: Boolean,
    onLoadingChanged: (Boolean) -> Unit,
    onSceneReady: () -> Unit,
    onError: (String) -> Unit,
    onWebViewReady: (WebView?) -> Unit,
    onRenderProcessLost: () -> Unit
) {
    val cleanBase = serverUrl.trimEnd('/')
    val modeParam = if (initialTourMode) "tour" else "scada"
    val targetUrl = "$cleanBase/?mode=$modeParam"
    // An unparsable URL or one with no host yields an empty string instead of throwing; the value
    // is recomputed only when cleanBase changes.
    val allowedHost = remember(cleanBase) {
        runCatching { URI(cleanBase).host.orEmpty() }.getOrDefault("")
    }
    // Prepares the token to sit inside a single-quoted JS string literal. Backslashes are doubled
    // first so the backslashes added for quotes are not doubled again: a'b becomes a\'b. Line
    // breaks and angle brackets are dropped.
    val escapedToken = remember(authToken) {
        (authToken ?: "")
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "")
            .replace("\r", "")
            .replace("<", "")
            .replace(">", "")
    }
    // Cached per escaped token so the script text is rebuilt only when the token changes.
    val headInjection = remember(escapedToken) { buildAndroidEmbedInjection(escapedToken) }
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // Set to true by the bridge once the page reports its scene, and shared with the chrome
    // client.
    val webglReadyRef = remember { mutableStateOf(false) }
    // Clears only the held reference when this composable leaves composition.
    DisposableEffect(Unit) {
        onDispose { webViewRef.value = null }
    }

    // The factory runs once per view instance, so the URL and clients set here do not follow later
    // changes in serverUrl or authToken.
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // Keeps the WebGL page composited on a hardware layer.
                setLayerType(View.LAYER_TYPE_HARDWARE, null)
                setBackgroundColor(AndroidColor.parseColor("#071321"))
                isFocusable = true
                isFocusableInTouchMode = true
                // Live page tự xử lý drag/two-finger orbit; không để view cha chặn sự kiện chạm khi đang thao tác 3D.
                setOnTouchListener { v, ev ->
                    when (ev.actionMasked) {
                        // While a finger is down or moving, scrolling parents are asked not to
                        // steal the gesture from the 3D orbit.
                        MotionEvent.ACTION_DOWN,
                        MotionEvent.ACTION_MOVE,
                        MotionEvent.ACTION_POINTER_DOWN -> v.parent?.requestDisallowInterceptTouchEvent(true)
                        // On lift or cancel, the parent may intercept again.
                        MotionEvent.ACTION_UP,
                        MotionEvent.ACTION_CANCEL -> v.parent?.requestDisallowInterceptTouchEvent(false)
                    }
                    false
                }
                CookieManager.getInstance().setAcceptCookie(true)
                @Suppress("DEPRECATION")
                settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    mediaPlaybackRequiresUserGesture = false
                    useWideViewPort = true
                    loadWithOverviewMode = false
                    builtInZoomControls = false
                    displayZoomControls = false
                    setSupportZoom(false)
                    textZoom = 100
                    allowFileAccess = false
                    // Blocks http resources on an https page.
                    mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                    cacheMode = WebSettings.LOAD_DEFAULT
                }
                // The name "AlgaeAndroidBridge" must match the global the injected script calls.
                // The ready flag is set before onSceneReady runs, so the chrome client sees it
                // already true.
                addJavascriptInterface(
                    AlgaeWebBridge(
                        onWebGlReady = {
                            webglReadyRef.value = true
                            onSceneReady()
                        },
                        onJsError = onError
                    ),
                    "AlgaeAndroidBridge"
                )
                webChromeClient = ScadaWebChromeClient(
                    onError = onError,
                    webglReadyRef = webglReadyRef
                )
                webViewClient = ScadaWebViewClient(
                    allowedHost = allowedHost,
                    cleanBase = cleanBase,
                    authToken = authToken,
                    headInjection = headInjection,
                    onLoadingChanged = onLoadingChanged,
                    onError = onError,
                    onRenderProcessLost = onRenderProcessLost
                )
                // A null or blank token sends no Authorization header. The header goes only with
                // this initial load; the fetch wrapper in the injected script covers the page's
                // /api/ calls.
                val headers = if (authToken.isNullOrBlank()) {
                    emptyMap()
                } else {
                    mapOf("Authorization" to "Bearer $authToken")
                }
                loadUrl(targetUrl, headers)
                // Exposed only after the load has started, so holders of the reference get a
                // configured view.
                webViewRef.value = this
                onWebViewReady(this)
            }
        },
        modifier = Modifier.fillMaxSize()
    )
}

/**
 * Renderer 3D isometric native: một canvas vẽ trực tiếp từ dữ liệu unit truyền vào,
 * chạm vào unit sẽ gọi [onTapUnit] với id của unit đó.
 */
@Composable
fun NativeIsometric3dFarmCanvas(
    units: Map<String, ScadaUnit>,
    selectedUnitId: String,
    heatmap: Scada3dHeatmap,
    shadePct: Int,
    xrayRoof: Boolean,
    onTapUnit: (String) -> Unit
) {
    // Filled during drawing by drawFarmCanvasScene and read by the tap handler. Keying
    // pointerInput on the list restarts tap detection whenever a new list is assigned.
    val hitBoxesRef = remember { mutableStateOf<List<IsoUnitHitBox>>(emptyList()) }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(hitBoxesRef.value) {
                detectTapGestures { pos ->
                    val unitId = hitBoxesRef.value.lastOrNull { it.bounds.contains(pos) }?.unitId
                    if (unitId != null) onTapUnit(unitId)
                }
            }
    ) {
        drawFarmCanvasScene(xrayRoof, shadePct, units, heatmap, selectedUnitId, hitBoxesRef, this)
    }
}

/**
 * The screen-space rectangle of one drawn unit, used only for tap hit-testing.
 */
private data class IsoUnitHitBox(
    val unitId: String,
    val bounds: Rect
)

/**
 * These methods are called by page JavaScript on a WebView background thread rather than the main
 * thread, so both callbacks run there too. A null error message is replaced with a fixed fallback
 * text.
 */
private class AlgaeWebBridge(
    private val onWebGlReady: () -> Unit,
    private val onJsError: (String) -> Unit
) {
    @JavascriptInterface
    fun onWebGlReady() = onWebGlReady.invoke()

    @JavascriptInterface
    fun onJsError(message: String?) = onJsError.invoke(message ?: "Unknown WebView JavaScript error")
}

/**
 * Embeds the token as a JS global and injects CSS that hides the page's navigation and panels and
 * stretches the scene to full screen. It wraps fetch so relative or same-origin /api/ requests get
 * a Bearer header when the token is non-empty. It then polls every 250 ms, after a 350 ms start,
 * until a scene canvas, the #load element and #btnScene all exist and #load is hidden. At that
 * point it calls onWebGlReady once and stops. If the bridge is missing, polling stops at once. Any
 * exception during setup is reported through onJsError.
 */
private fun buildAndroidEmbedInjection(escapedToken: String): String = """
(function () {
  'use strict';
  try {
    window.__ALGAE_ANDROID_EMBED__ = true;
    var style = document.createElement('style');
    style.id = 'algae-android-embed-style';
    style.textContent = [
      'html,body{margin:0!important;width:100%!important;height:100%!important;overflow:hidden!important;background:#071321!important;touch-action:none!important;}',
      'body{-webkit-user-select:none!important;-webkit-touch-callout:none!important;}',
      '.nav,.foot,.setbar,#clocks,#reload-banner,#toast,.legend-wrap,.panel,.title-wrap{display:none!important;}',
      '.leftcol{display:none!important;}',
      '#view,#fsScene{position:absolute!important;inset:0!important;width:100vw!important;height:100vh!important;padding:0!important;margin:0!important;border:0!important;border-radius:0!important;box-shadow:none!important;overflow:hidden!important;touch-action:none!important;}',
      '.view-head{display:none!important;}',
      'canvas{display:block!important;width:100%!important;height:100%!important;touch-action:none!important;}',
      '#cam-pad{display:block!important;position:fixed!important;right:10px!important;bottom:16px!important;z-index:90!important;background:rgba(5,13,23,.55)!important;border:1px solid rgba(120,190,255,.28)!important;border-radius:14px!important;padding:4px!important;backdrop-filter:blur(8px)!important;}',
      '.load{position:fixed!important;z-index:200!important;background:rgba(7,18,31,.92)!important;}'
    ].join('\n');
    document.head.appendChild(style);

    window.__algaeMobileAuthToken = '$escapedToken';
    var nativeFetch = window.fetch ? window.fetch.bind(window) : null;
    if (nativeFetch) {
      window.fetch = function (input, init) {
        var url = '';
        try { url = typeof input === 'string' ? input : (input && input.url) || ''; } catch (e) {}
        var isAlgaeApi = url.indexOf('/api/') === 0 || url.indexOf(location.origin + '/api/') === 0;
        if (isAlgaeApi && window.__algaeMobileAuthToken) {
          init = init || {};
          var headers = new Headers(init.headers || (input && input.headers) || {});
          headers.set('Authorization', 'Bearer ' + window.__algaeMobileAuthToken);
          init.headers = headers;
          return nativeFetch(input, init);
        }
        return nativeFetch(input, init);
      };
    }

    function markSceneReady() {
      if (!window.AlgaeAndroidBridge) return;
      var canvas = document.querySelector('#view canvas, #fsScene canvas');
      var loading = document.getElementById('load');
      var sceneButton = document.getElementById('btnScene');
      if (canvas && loading && sceneButton && getComputedStyle(loading).display === 'none') {
        AlgaeAndroidBridge.onWebGlReady();
        return;
      }
      setTimeout(markSceneReady, 250);
    }
    setTimeout(markSceneReady, 350);
  } catch (e) {
    if (window.AlgaeAndroidBridge) AlgaeAndroidBridge.onJsError('Android embed JS error: ' + (e && e.message ? e.message : e));
  }
})();
""".trimIndent()
