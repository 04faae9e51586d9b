/*
 * Forwards WebGL or three.js console errors to onError, but only while the shared scene-ready flag
 * is still false.
 */
package vn.brareto.algaesmart.ui.screens

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import androidx.compose.runtime.MutableState

// Báo lỗi WebGL/three.js từ console khi scene chưa sẵn sàng
class WebGlErrorChromeClient(
    private val onError: (String) -> Unit,
    private val webglReadyRef: MutableState<Boolean>
) : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        if (!webglReadyRef.value && consoleMessage != null && consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            val txt = consoleMessage.message() ?: ""
            // The check ignores case, so a message like "THREE.WebGLRenderer: Error creating WebGL
            // context" matches.
            if (txt.contains("WebGL", true) || txt.contains("three", true)) {
                onError(txt)
            }
        }
        // Returning true marks every console message as handled, whether it was reported or not.
        return true
    }
}
