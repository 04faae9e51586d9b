/*
 * Shows the 3D SCADA workspace in a fullscreen dialog, and builds the CSS and script markup that
 * adapt the embedded 3D web page to an Android host. The dialog reuses Scada3dWorkspaceCard in
 * fullscreen mode. Leaving fullscreen closes the dialog, and picking a unit closes it before the
 * pick is passed on. The injection string is self-contained; it only expects the page to expose a
 * JavaScript object named AlgaeAndroidBridge.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/**
 * onSelect3dEngine defaults to a no-op, so callers without engine switching can leave it out.
 */
@Composable
fun Scada3dFullscreenDialog(
    state: AlgaeSmartUiState,
    authToken: String?,
    onDismiss: () -> Unit,
    onSelectUnitForControl: (ScadaUnit) -> Unit,
    onShadeChanged: (Int) -> Unit,
    onSelect3dEngine: (String) -> Unit = {}
) {
    // usePlatformDefaultWidth = false drops the platform's dialog width cap, so the Surface's
    // fillMaxSize can span the whole screen.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = LocalAlgaeColors.current.cardBg
        ) {
            // Keyed on both callbacks, the combined lambda keeps its identity across
            // recompositions and is rebuilt only when either callback changes.
            val pickStableStable = remember(onDismiss, onSelectUnitForControl) {
                { u: ScadaUnit ->
                    onDismiss()
                    // Runs after onDismiss, so the dialog is already closing when the selection
                    // reaches the caller.
                    onSelectUnitForControl(u)
                }
            }
            // With isFullscreen = true, the card's fullscreen toggle is wired to onDismiss, so
            // toggling closes the dialog rather than switching to an inline layout.
            Scada3dWorkspaceCard(
                state = state,
                authToken = authToken,
                isFullscreen = true,
                onToggleFullscreen = onDismiss,
                onSelectUnitForControl = pickStableStable,
                onShadeChanged = onShadeChanged,
                onSelect3dEngine = onSelect3dEngine
            )
        }
    }
}

// Markup injected into the embedded 3D page: hides the page chrome, adds the bearer token
// to same-origin API requests and reports scene readiness or WebGL errors to the Android bridge.
private fun buildAndroidEmbedInjection(escapedToken: String): String {
    // The !important rules override the page's own styles. They stretch the canvas chain to the
    // full viewport and hide every panel, bar and banner around it.
    val embedCss = """
<style id="algaeAndroidEmbedStyle">
  html, body, .app-shell, .twin-layout, .stage-container, #twinCanvas {
    width: 100% !important;
    height: 100% !important;
    min-height: 100% !important;
    margin: 0 !important;
    padding: 0 !important;
    overflow: hidden !important;
  }
  .topbar, .left-panel, .right-panel, .panel-resizer, .panel-edge-toggle,
  .stage-top-bar, .stage-footer, .mobile-fab-bar, .tour-dock,
  .mobile-sheet-backdrop, .fault-banner {
    display: none !important;
  }
  .twin-layout {
    display: block !important;
    grid-template-columns: 1fr !important;
  }
  .tour-card {
    max-height: 46% !important;
    bottom: 6px !important;
  }
</style>
""".trimIndent()

    // escapedToken is placed inside a single-quoted JS literal, so it must already be escaped for
    // that context. The fetch wrapper is installed once per window, guarded by a global flag. It
    // adds a Bearer header only to relative /api/ or same-origin /api/ URLs, keeps any existing
    // Authorization header, and falls through to the original fetch if anything throws. Errors and
    // rejections reach the bridge only until the scene is ready. ResizeObserver noise, empty
    // messages and AUTH_REQUIRED are ignored. Resize events fire at 120, 450 and 1200 ms so the
    // page relayouts. The canvas is polled for up to 90 animation frames, about 1.5 s at 60 fps.
    // It then reports ready if a WebGL context can be created, or a localized no-WebGL error if
    // not.
    val preBootJs = """
    <script>
      (function() {
        const _tok = '${escapedToken}';
        if (!window.__algaeAndroidAuthHooked) {
          window.__algaeAndroidAuthHooked = true;
          const _origFetch = window.fetch;
          window.fetch = function(input, init) {
            try {
              const reqUrl = typeof input === 'string' ? input : (input && input.url ? input.url : '');
              const isSameApi = reqUrl.startsWith('/api/') || reqUrl.startsWith(window.location.origin + '/api/');
              if (_tok && isSameApi) {
                init = Object.assign({}, init || {});
                const hdrs = new Headers(init.headers || (typeof input !== 'string' && input.headers ? input.headers : {}));
                if (!hdrs.has('Authorization')) hdrs.set('Authorization', 'Bearer ' + _tok);
                init.headers = hdrs;
              }
            } catch (e) {}
            return _origFetch.call(this, input, init);
          };
        }
        window.__algaeSceneReady = false;
        window.addEventListener('error', function(ev) {
          try {
            const msg = String((ev && ev.message) || '');
            if (!msg || msg.indexOf('ResizeObserver') !== -1) return;
            if (!window.__algaeSceneReady && window.AlgaeAndroidBridge) {
              window.AlgaeAndroidBridge.onWebError(msg);
            }
          } catch (_) {}
        });
        window.addEventListener('unhandledrejection', function(ev) {
          try {
            const r = ev && ev.reason ? (ev.reason.message || String(ev.reason)) : '';
            if (!r || r === 'AUTH_REQUIRED' || r.indexOf('ResizeObserver') !== -1) return;
            if (!window.__algaeSceneReady && window.AlgaeAndroidBridge) {
              window.AlgaeAndroidBridge.onWebError(String(r));
            }
          } catch (_) {}
        });
        document.addEventListener('DOMContentLoaded', function() {
          const kickResize = function() { window.dispatchEvent(new Event('resize')); };
          setTimeout(kickResize, 120);
          setTimeout(kickResize, 450);
          setTimeout(kickResize, 1200);
          let checks = 0;
          const pollCanvas = function() {
            checks++;
            const cv = document.getElementById('twinCanvas');
            if (cv && cv.width > 0 && cv.height > 0) {
              window.__algaeSceneReady = true;
              cv.addEventListener('webglcontextlost', function(e) {
                e.preventDefault();
                try {
                  if (window.AlgaeAndroidBridge) {
                    window.AlgaeAndroidBridge.onWebError('Ngữ cảnh đồ họa WebGL bị gián đoạn. Nhấn Thử lại để khôi phục.');
                  }
                } catch (_) {}
              }, false);
              try {
                if (window.AlgaeAndroidBridge) window.AlgaeAndroidBridge.onSceneReady();
              } catch (_) {}
              return;
            }
            if (checks < 90) {
              requestAnimationFrame(pollCanvas);
            } else {
              try {
                const probe = document.createElement('canvas');
                const hasGl = !!(probe.getContext('webgl2') || probe.getContext('webgl'));
                if (!hasGl && window.AlgaeAndroidBridge) {
                  window.AlgaeAndroidBridge.onWebError('Thiết bị hoặc Android WebView hiện không hỗ trợ WebGL.');
                } else if (window.AlgaeAndroidBridge) {
                  window.AlgaeAndroidBridge.onSceneReady();
                }
              } catch (_) {}
            }
          };
          requestAnimationFrame(pollCanvas);
        });
      })();
    </script>
  """.trimIndent()

    // The style block comes first and the script after it, with a newline on each side so the
    // markup stays separate from whatever text it is placed next to.
    return "\n" + embedCss + "\n" + preBootJs + "\n"
}
