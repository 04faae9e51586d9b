/*
 * On dispose, shuts down the WebView held in the shared state and then clears that state.
 */
package vn.brareto.algaesmart.ui.screens

import android.webkit.WebView
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState

// Dọn dẹp instance WebView khi effect bị huỷ
internal class DisposableWebViewEffect(
    private val scope: DisposableEffectScope,
    private val webViewRef: MutableState<WebView?>
) : DisposableEffectResult {
    override fun dispose() {
        // The steps run in order: pause, stop, unbind the bridge, destroy. runCatching keeps a
        // throw from skipping the null reset below.
        runCatching {
            webViewRef.value?.onPause()
            webViewRef.value?.stopLoading()
            webViewRef.value?.removeJavascriptInterface("AlgaeAndroidBridge")
            webViewRef.value?.destroy()
        }
        // Clearing the state keeps later code from reaching the destroyed instance.
        webViewRef.value = null
    }
}
