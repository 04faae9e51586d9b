/*
 * Receives scene-ready and error calls from page JavaScript and runs the matching callbacks on the
 * main thread.
 */
package vn.brareto.algaesmart.ui.screens

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

internal class AlgaeWebBridge(
    private val onReadyCallback: () -> Unit,
    private val onErrorCallback: (String) -> Unit,
) {
    /**
     * JavaScript interface methods run on a WebView background thread, so each callback is posted
     * to the main looper.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun onSceneReady() {
        mainHandler.post { onReadyCallback() }
    }

    @JavascriptInterface
    fun onWebError(message: String) {
        mainHandler.post { onErrorCallback(message) }
    }
}
