/*
 * Renders a SCADA 3D workspace card that shows the farm either as a native isometric canvas or as
 * a WebGL page inside a WebView, laid out inline or fullscreen. The active engine comes first from
 * the UI state, then from a saved local choice, then from a default based on the demo and online
 * flags. Chip clicks record the choice and pass it up through a callback. In WebGL mode the card
 * tracks loading, error and reload state itself, remounts the WebView by bumping a nonce, and
 * drives the page by injecting JavaScript clicks. In native mode it keeps the heatmap, roof x-ray,
 * selected unit and shade slider values, and reports the shade and the chosen unit upward only on
 * explicit actions.
 */
package vn.brareto.algaesmart.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Fullscreen
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.ViewInAr
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material.icons.rounded.WbShade
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import android.annotation.SuppressLint
import android.graphics.Color as AndroidColor
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URI
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/** Shared [OkHttpClient] for fetching the WebView HTML. */
internal val webViewHtmlClient: OkHttpClient by lazy {
    // Built lazily on first access and then reused. Connecting gives up after 15 s, each read
    // after 20 s, and redirects are followed.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}

/** The two 3D engines of the workspace; [key] is what vm.setScada3dEngine stores. */
enum class Scada3dEngineMode(val key: String) { INTERACTIVE_NATIVE("native"), LIVE_WEBGL("webgl") }

// ─── Main workspace card ──────────────────────────────────────────────────────

@Composable
fun Scada3dWorkspaceCard(
    state: AlgaeSmartUiState,
    authToken: String?,
    isFullscreen: Boolean,
    onToggleFullscreen: () -> Unit,
    onSelectUnitForControl: (ScadaUnit) -> Unit,
    onShadeChanged: (Int) -> Unit,
    onSelect3dEngine: (String) -> Unit = {},
) {
    val colors = LocalAlgaeColors.current
    // Keyed on both flags, so it is recomputed when either one changes. LIVE_WEBGL is chosen only
    // when not in demo mode and online: isDemoMode=false with isOnline=true gives LIVE_WEBGL, and
    // every other combination gives INTERACTIVE_NATIVE.
    val defaultEngineMode = remember(state.isDemoMode, state.isOnline) {
        if (!state.isDemoMode && state.isOnline) {
            Scada3dEngineMode.LIVE_WEBGL
        } else {
            Scada3dEngineMode.INTERACTIVE_NATIVE
        }
    }
    // Holds the local engine choice and survives recreation through rememberSaveable. An empty
    // string means no choice yet, so the fallback chain below skips it.
    var engineKey by rememberSaveable { mutableStateOf("") }

    // Writes the local key and also reports it upward. A non-blank state.scada3dEngine takes
    // precedence, so the visible switch then depends on the caller writing the key back into the
    // state.
    fun selectEngine(mode: Scada3dEngineMode) {
        engineKey = mode.key
        onSelect3dEngine(mode.key)
    }

    // The engine stored in the UI state wins, then the local choice, then the default.
    val activeKey = state.scada3dEngine.ifBlank { engineKey }.ifBlank { defaultEngineMode.key }
    // Any key other than LIVE_WEBGL's maps to the native engine. An unrecognised string such as
    // "foo" therefore renders INTERACTIVE_NATIVE.
    val engineMode = if (activeKey == Scada3dEngineMode.LIVE_WEBGL.key) Scada3dEngineMode.LIVE_WEBGL
        else Scada3dEngineMode.INTERACTIVE_NATIVE
    // The heatmap layer starts at ALGAE and survives recreation.
    var heatmapState     by rememberSaveable { mutableStateOf(Scada3dHeatmap.ALGAE) }
    var xrayRoofState    by rememberSaveable { mutableStateOf(false) }
    // Keyed on authToken, so signing in or out resets it. Tour mode starts on only when there is
    // no token (null or blank).
    var tourModeState    by rememberSaveable(authToken) { mutableStateOf(authToken.isNullOrBlank()) }
    // Starts at "Raceway_1". If that id is absent from the units map, the lookup below falls back
    // to another unit.
    var selected3dUnitId by rememberSaveable { mutableStateOf("Raceway_1") }
    // Keyed on the state's shade percentage, so a new value arriving from the state resets the
    // slider. While the user drags, only this local copy changes.
    var shadeSliderVal   by rememberSaveable(state.scadaShadePct) { mutableFloatStateOf(state.scadaShadePct.toFloat()) }
    // Plain remember, not saved. It is the handle used for JavaScript injection and is null
    // between remounts, so button clicks are then silently skipped by the safe call.
    var webViewRef       by remember { mutableStateOf<WebView?>(null) }
    // Starts true so the first WebGL mount shows the loading overlay at once.
    var webLoading       by remember { mutableStateOf(true) }
    var webError         by remember { mutableStateOf<String?>(null) }
    // Used as a key around the WebView below. Incrementing it disposes the current WebView and
    // mounts a new one.
    var webReloadNonce   by remember { mutableIntStateOf(0) }

    // Safety: if the WebGL view stays "loading" without reporting finished or failed,
    // drop the loading overlay after 9 seconds so the card is not stuck on it.
    LaunchedEffect(engineMode, webReloadNonce, webLoading) {
        if (engineMode != Scada3dEngineMode.LIVE_WEBGL) return@LaunchedEffect
        if (!webLoading) return@LaunchedEffect
        // Because webLoading is one of the keys, any change to it cancels the pending delay. If
        // loading finishes first, the effect restarts and returns early. Setting it back to true
        // starts a fresh 9-second window.
        delay(9_000L)
        webLoading = false
    }

    // Falls back to the first unit in the map's iteration order. The result is null only when the
    // map is empty, and then the station info row is not shown.
    val selectedUnit = state.twinState.units[selected3dUnitId]
        ?: state.twinState.units.values.firstOrNull()

    // True when this is the inline card while the fullscreen 3D view is open. Example:
    // isFullscreen=false with showFullscreen3d=true gives true, and the inline card then shows a
    // placeholder instead of mounting its own WebView.
    val pausedByFullscreen = !isFullscreen && state.showFullscreen3d

    // Fullscreen fills the screen inside the safe drawing insets, with square corners and no
    // border. Inline fills the width with 18 dp rounded corners and a 1 dp border.
    Column(
        modifier = Modifier
            .then(if (isFullscreen) Modifier.fillMaxSize().safeDrawingPadding() else Modifier.fillMaxWidth())
            .clip(RoundedCornerShape(if (isFullscreen) 0.dp else 18.dp))
            .background(colors.cardBg)
            .border(
                if (isFullscreen) 0.dp else 1.dp,
                colors.cardBorder,
                RoundedCornerShape(if (isFullscreen) 0.dp else 18.dp),
            )
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // ── Header row: engine chips + fullscreen button ─────────────────────
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            // weight(1f) gives the chips the remaining width, keeping the fullscreen button at the
            // end of the row.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // The 48 dp minimum height keeps each chip a comfortable touch target.
                FilterChip(
                    selected = engineMode == Scada3dEngineMode.INTERACTIVE_NATIVE,
                    onClick = { selectEngine(Scada3dEngineMode.INTERACTIVE_NATIVE) },
                    label = { Text("Native 3D") },
                    modifier = Modifier.heightIn(min = 48.dp),
                    leadingIcon = { Icon(Icons.Rounded.ViewInAr, null, modifier = Modifier.size(18.dp)) },
                )
                // Clears any old error and sets loading before switching. The loading overlay and
                // the 9-second watchdog then start immediately instead of showing a stale failure.
                FilterChip(
                    selected = engineMode == Scada3dEngineMode.LIVE_WEBGL,
                    onClick  = {
                        webError = null; webLoading = true
                        selectEngine(Scada3dEngineMode.LIVE_WEBGL)
                    },
                    label    = { Text("WebGL 3D") },
                    modifier = Modifier.heightIn(min = 48.dp),
                    leadingIcon = { Icon(Icons.Rounded.Language, null, modifier = Modifier.size(18.dp)) },
                )
            }
            // Fullscreen toggling is left entirely to the caller. Only the icon and its
            // description follow isFullscreen here.
            IconButton(onClick = onToggleFullscreen, modifier = Modifier.size(48.dp)) {
                Icon(
                    imageVector = if (isFullscreen) Icons.Rounded.Close else Icons.Rounded.Fullscreen,
                    contentDescription = if (isFullscreen) "Thu nhỏ 3D" else "Mở toàn màn hình 3D",
                    tint = colors.textPrimary,
                )
            }
        }

        // ── 3-D viewport canvas ───────────────────────────────────────────────
        val viewportModifier = if (isFullscreen) {
            // In fullscreen the viewport takes all the vertical space left over through weight.
            Modifier.fillMaxWidth().weight(1f)
        } else {
            // Inline heights are fixed: 360 dp for WebGL and 310 dp for native.
            Modifier.fillMaxWidth().height(if (engineMode == Scada3dEngineMode.LIVE_WEBGL) 360.dp else 310.dp)
        }
        if (engineMode == Scada3dEngineMode.LIVE_WEBGL) {
            Box(
                modifier = viewportModifier
                    .background(Color(0xFF071321))
                    .border(1.dp, Color(0xFF1E3A5F)),
            ) {
                // Shows text in place of a second WebView while the fullscreen instance is
                // displaying the scene.
                if (pausedByFullscreen) {
                    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        Text(
                            "Đang hiển thị WebGL 3D Toàn màn hình",
                            color = Color(0xFF94A3B8),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                } else {
                    // Any change to the nonce, the server URL or the token disposes this subtree
                    // and creates a fresh WebView. Reloading, switching server and switching user
                    // all start from a clean page.
                    key(webReloadNonce, state.serverUrl, authToken) {
                        // Passes the server URL and token, plus a tour flag that is forced true
                        // without a token. The callbacks follow in order: set loading, mark
                        // finished, record an error, capture the WebView, and request a reload.
                        LiveThreeJsWebView(
                            state.serverUrl,
                            authToken,
                            tourModeState || authToken.isNullOrBlank(),
                            { loading ->
                                webLoading = loading
                                // Starting a new load clears the previous error so the loading
                                // overlay can appear again.
                                if (loading) webError = null
                            },
                            {
                                webLoading = false
                                webError   = null
                            },
                            { errorDesc ->
                                webLoading = false
                                // Loading always stops here. A blank description produces no error
                                // overlay, because that overlay ignores blank text.
                                webError   = errorDesc
                            },
                            { webViewRef = it },
                            {
                                // Reload: drop the old WebView; the new nonce remounts it.
                                webViewRef     = null
                                webError       = null
                                webLoading     = true
                                // Bumping the nonce changes the key above, which remounts the
                                // WebView.
                                webReloadNonce++
                            },
                        )
                    }
                    // The loading overlay shows only when there is no error, so the error overlay
                    // takes priority over the spinner.
                    if (webLoading && webError == null) {
                        Box(
                            modifier         = Modifier.fillMaxSize().background(Color(0xCC071321)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                horizontalAlignment  = Alignment.CenterHorizontally,
                                verticalArrangement  = Arrangement.spacedBy(8.dp),
                                modifier             = Modifier.padding(16.dp),
                            ) {
                                CircularProgressIndicator(color = Color(0xFF34D399))
                                Text(
                                    "Đang tải mô hình WebGL 3D...",
                                    color = Color.White,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                        }
                    }
                    // Error overlay with retry and a switch to the native engine.
                    webError?.takeIf { it.isNotBlank() }?.let { errMsg ->
                        Box(
                            modifier         = Modifier.fillMaxSize().background(Color(0xEE071321)).padding(16.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Icon(Icons.Rounded.WarningAmber, null, tint = Color(0xFFFBBF24), modifier = Modifier.size(32.dp))
                                Text("Không tải được WebGL 3D", color = Color.White, style = MaterialTheme.typography.titleSmall)
                                Text(
                                    errMsg,
                                    color     = Color(0xFFCBD5E1),
                                    style     = MaterialTheme.typography.bodySmall,
                                    textAlign = TextAlign.Center,
                                    overflow  = TextOverflow.Ellipsis,
                                    maxLines  = 3,
                                )
                                // Offers two recoveries: reload the WebGL page, or fall back to
                                // the native engine.
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Clears the error, sets loading and bumps the nonce. The key
                                    // above changes and a new WebView is created.
                                    Button(
                                        onClick  = {
                                            webError     = null
                                            webLoading   = true
                                            webReloadNonce++
                                        },
                                        modifier = Modifier.heightIn(min = 44.dp),
                                    ) { Text("Thử lại") }
                                    // Goes through selectEngine, so the caller is also told that
                                    // the native engine was chosen.
                                    OutlinedButton(
                                        onClick  = { selectEngine(Scada3dEngineMode.INTERACTIVE_NATIVE) },
                                        modifier = Modifier.heightIn(min = 44.dp),
                                    ) { Text("Dùng 3D nội bộ") }
                                }
                            }
                        }
                    }
                }
            }
        } else {
            Box(
                modifier = viewportModifier
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF071321))
                    .border(1.dp, Color(0xFF1E3A5F), RoundedCornerShape(14.dp)),
            ) {
                // Receives the local slider value rounded to an Int, so the canvas previews the
                // shade while dragging, before onShadeChanged is called. A tap on a unit updates
                // selected3dUnitId, which drives the info row below.
                NativeIsometric3dFarmCanvas(
                    state.twinState.units,
                    selected3dUnitId,
                    heatmapState,
                    shadeSliderVal.roundToInt(),
                    xrayRoofState,
                    { uid -> selected3dUnitId = uid },
                )
                // Overlay hint pinned to the top-left corner of the canvas.
                Surface(
                    modifier = Modifier.align(Alignment.TopStart).padding(8.dp),
                    shape    = RoundedCornerShape(8.dp),
                    color    = Color(0xCC0B1A2B),
                    border   = BorderStroke(1.dp, Color(0x6634D399)),
                ) {
                    Text(
                        "Chạm trạm để xem chi tiết",
                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                        color    = Color.White,
                        style    = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }

        // The controls under the viewport depend on the engine: page commands for WebGL, and
        // layers, shade and station info for native.
        if (engineMode == Scada3dEngineMode.LIVE_WEBGL) {
            Row(
                modifier              = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Each button injects JavaScript that clicks the page element whose data-view
                // matches. The JavaScript optional chaining makes a missing element a no-op, and a
                // null webViewRef skips the call. The view names are fixed literals, so they are
                // interpolated without escaping.
                listOf(
                    "campus" to "🌐 Toàn cảnh",
                    "raceway" to "🏠 Raceway",
                    "pbr" to "🧪 Sân PBR",
                    "lab" to "🔬 Mái xanh",
                    "top" to "📐 Mặt bằng",
                ).forEach { (view, label) ->
                    OutlinedButton(
                        onClick        = {
                            webViewRef?.evaluateJavascript(
                                "document.querySelector('[data-view=\"$view\"]')?.click();", null
                            )
                        },
                        modifier       = Modifier.heightIn(min = 44.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    ) { Text(label, style = MaterialTheme.typography.labelSmall) }
                }
                // The tour toggle and the page shade button appear only with a non-blank token.
                if (!authToken.isNullOrBlank()) {
                    // Flips the local flag first, then clicks the matching workspace element:
                    // false→true targets "tour", true→false targets "twin". The flag is not a key
                    // of the WebView block, so toggling does not remount it.
                    OutlinedButton(
                        onClick        = {
                            tourModeState = !tourModeState
                            val target = if (tourModeState) "tour" else "twin"
                            webViewRef?.evaluateJavascript(
                                "document.querySelector('[data-workspace=\"$target\"]')?.click();", null
                            )
                        },
                        modifier       = Modifier.heightIn(min = 44.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    ) {
                        Text(
                            if (tourModeState) "🌐 Vào SCADA 3D" else "🧭 Thăm quan",
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Clicks the page's btnToggleShade element only. It neither touches the slider
                    // value nor calls onShadeChanged.
                    OutlinedButton(
                        onClick        = {
                            webViewRef?.evaluateJavascript("document.getElementById('btnToggleShade')?.click();", null)
                        },
                        modifier       = Modifier.heightIn(min = 44.dp),
                        contentPadding = PaddingValues(horizontal = 10.dp),
                    ) { Text("Lưới lan PBR", style = MaterialTheme.typography.labelSmall) }
                }
                // Manual reload using the same three steps as the retry button.
                OutlinedButton(
                    onClick        = {
                        webError     = null
                        webLoading   = true
                        webReloadNonce++
                    },
                    modifier       = Modifier.heightIn(min = 44.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp),
                ) { Text("Tải lại", style = MaterialTheme.typography.labelSmall) }
            }
        } else {
            Row(
                modifier              = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                // One chip per Scada3dHeatmap entry in declaration order. Selecting a chip
                // replaces the current layer, so exactly one is active.
                Scada3dHeatmap.entries.forEach { item ->
                    FilterChip(
                        selected = heatmapState == item,
                        onClick  = { heatmapState = item },
                        label    = { Text(item.label, maxLines = 1) },
                        modifier = Modifier.heightIn(min = 48.dp),
                    )
                }
                // Toggles roof x-ray, which is passed straight to the canvas.
                FilterChip(
                    selected = xrayRoofState,
                    onClick  = { xrayRoofState = !xrayRoofState },
                    label    = { Text("X-ray mái") },
                    modifier = Modifier.heightIn(min = 48.dp),
                    leadingIcon = { Icon(Icons.Rounded.Visibility, null, modifier = Modifier.size(18.dp)) },
                )
            }

            Row(
                modifier              = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(colors.subtleBg)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment     = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.WbShade, null, tint = colors.emeraldFg, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Lưới lan PBR:", color = colors.textPrimary, style = MaterialTheme.typography.labelMedium)
                // steps = 9 splits 0..100 into ten intervals, so the value snaps to multiples of
                // 10. Dragging only updates the local value. Releasing reports the rounded value
                // once, for example onShadeChanged(30).
                Slider(
                    value         = shadeSliderVal,
                    onValueChange = { shadeSliderVal = it },
                    valueRange    = 0f..100f,
                    steps         = 9,
                    modifier      = Modifier.weight(1f).padding(horizontal = 6.dp),
                    onValueChangeFinished = { onShadeChanged(shadeSliderVal.roundToInt()) },
                )
                // Shows the same rounded value that is reported on release.
                Text("${shadeSliderVal.roundToInt()}%", color = colors.emeraldFg, style = MaterialTheme.typography.labelLarge)
            }

            // ── Station info row ──────────────────────────────────────────────────
            if (selectedUnit != null) {
                // Shown only when a unit was found, never for an empty units map.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.subtleBg)
                        .border(1.dp, colors.emeraldBorder, RoundedCornerShape(12.dp))
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment      = Alignment.CenterVertically,
                    horizontalArrangement  = Arrangement.SpaceBetween,
                ) {
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        // Uses the unit name, falling back to a friendly name built from the id
                        // when the name is blank.
                        Text(
                            text     = selectedUnit.name.ifBlank { MesDomainRules.friendlyStationName(selectedUnit.id) },
                            color    = colors.textPrimary,
                            style    = MaterialTheme.typography.titleSmall,
                            overflow = TextOverflow.Ellipsis, maxLines = 1,
                        )
                        Row(
                            verticalAlignment     = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            // A stopped unit always gets the DANGER tone, whatever its health
                            // string says.
                            StatusPill(
                                MesDomainRules.friendlyHealthLabel(selectedUnit.health, selectedUnit.stopped),
                                if (selectedUnit.stopped) BadgeTone.DANGER else toneFromString(selectedUnit.health),
                            )
                            // Each reading prints a dash when it is null. pH and OD use 2 decimals
                            // and temperature uses 1. Example: a null pH with other values present
                            // prints "pH — · …".
                            Text(
                                text     = "pH ${selectedUnit.telemetry.ph?.let { MesDomainRules.formatDecimal(it, 2) } ?: "—"} · " +
                                           "${selectedUnit.telemetry.temp?.let { MesDomainRules.formatDecimal(it, 1) } ?: "—"}°C · " +
                                           "OD ${selectedUnit.telemetry.od?.let { MesDomainRules.formatDecimal(it, 2) } ?: "—"}",
                                color    = colors.textSecondary,
                                style    = MaterialTheme.typography.bodySmall,
                                overflow = TextOverflow.Ellipsis, maxLines = 1,
                            )
                        }
                    }
                    Spacer(Modifier.width(8.dp))
                    // Hands the currently displayed unit to the caller. Neither the engine nor the
                    // selection changes here.
                    Button(
                        onClick        = { onSelectUnitForControl(selectedUnit) },
                        modifier       = Modifier.heightIn(min = 48.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp),
                    ) { Text("Điều khiển") }
                }
            }
        }
    }
}

/*
 * Shows the 3D SCADA workspace in a fullscreen dialog, and builds the CSS and script markup that
 * adapt the embedded 3D web page to an Android host. The dialog reuses Scada3dWorkspaceCard in
 * fullscreen mode. Leaving fullscreen closes the dialog, and picking a unit closes it before the
 * pick is passed on. The injection string is self-contained; it only expects the page to expose a
 * JavaScript object named AlgaeAndroidBridge.
 */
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
            val dismissThenSelect = remember(onDismiss, onSelectUnitForControl) {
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
                onSelectUnitForControl = dismissThenSelect,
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

/*
 * Hosts the farm's 3D SCADA view in two ways: a WebView that loads a remote three.js page, or a
 * native isometric Canvas drawn from unit data. In the WebView path, the server URL and auth token
 * are turned into the start URL, an allowed host and an escaped token. A JavaScript bridge and a
 * script built from the token are handed to the WebView clients along with the host callbacks. The
 * page then reports scene readiness or script errors back through that bridge. In the Canvas path,
 * drawing records one hit box per unit and taps are matched against those boxes.
 */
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
    // Tears down the WebView and clears the held reference when this composable leaves composition.
    DisposableEffect(Unit) {
        DisposableWebViewEffect(this, webViewRef)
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
                        onReadyCallback = {
                            webglReadyRef.value = true
                            onSceneReady()
                        },
                        onErrorCallback = onError
                    ),
                    "AlgaeAndroidBridge"
                )
                webChromeClient = WebGlErrorChromeClient(
                    onError = onError,
                    webglReadyRef = webglReadyRef
                )
                webViewClient = AlgaeWebViewClient(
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
    // Filled during drawing by drawFarmCanvas and read by the tap handler. Keying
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
        drawFarmCanvas(this, units, heatmap, shadePct, xrayRoof, selectedUnitId, hitBoxesRef)
    }
}

/*
 * Renders an isometric farm scene onto a Compose DrawScope, with a gradient background, a grid, a
 * diamond deck, four raceways, three HPBR and three VPBR prisms, an optional roof, an optional
 * shade screen and a fixed auxiliary block. Coordinates are fractions of the canvas width and
 * height, so the layout scales with the canvas. Each selectable prism's returned bounds go into a
 * fresh hit-box list, which is published through a shared MutableState once drawing ends. Fill
 * colors come from colorForUnit, which maps the chosen heatmap metric of each unit to one of three
 * color bands.
 */
/**
 * Reads and writes pass straight through to the state's value, so assigning it is an ordinary
 * MutableState write that snapshot readers observe.
 */
private var MutableState<List<IsoUnitHitBox>>.hitBoxes: List<IsoUnitHitBox>
    get() = value
    set(value) {
        this.value = value
    }

/**
 * Paint order matters because each shape covers the ones drawn before it: the roof and shade are
 * drawn over the raceways and HPBR units. Hit boxes are collected locally and assigned in one step
 * at the end.
 */
private fun drawFarmCanvas(
    canvas: androidx.compose.ui.graphics.drawscope.DrawScope,
    units: Map<String, ScadaUnit>,
    heatmap: Scada3dHeatmap,
    shadePct: Int,
    xrayRoof: Boolean,
    selectedUnitId: String?,
    hitBoxesRef: MutableState<List<IsoUnitHitBox>>
) {
    val w = canvas.size.width
    val h = canvas.size.height
    val newBoxes = mutableListOf<IsoUnitHitBox>()

    // 1. Background gradient
    canvas.drawRect(
        brush = androidx.compose.ui.graphics.Brush.verticalGradient(
            colors = listOf(Color(0xFF0A1D33), Color(0xFF06111F))
        )
    )

    // 2. Draw grid lines
    val gridLineColor = Color(0x2238BDF8)
    // Nine horizontal lines run from 12% to 100% of the height in 11% steps; i = 8 gives 0.12 +
    // 0.88 = 1.0.
    for (i in 0..8) {
        val yDraw = h * (0.12f + i * 0.11f)
        canvas.drawLine(
            color = gridLineColor,
            start = Offset(0f, yDraw),
            end = Offset(w, yDraw),
            strokeWidth = 1f
        )
    }
    // Nine vertical lines at each eighth of the width, from x = 0 to x = w, starting where the top
    // horizontal line sits.
    for (i in 0..8) {
        val xDraw = (i / 8f) * w
        canvas.drawLine(
            color = gridLineColor,
            start = Offset(xDraw, h * 0.12f),
            end = Offset(xDraw, h),
            strokeWidth = 1f
        )
    }

    // 3. Draw Ground Deck
    val deckPath = androidx.compose.ui.graphics.Path().apply {
        // The four corners are left, top, right and bottom. The fill is drawn before the outline
        // so the border stays visible.
        moveTo(w * 0.03f, h * 0.44f)
        lineTo(w * 0.50f, h * 0.14f)
        lineTo(w * 0.98f, h * 0.47f)
        lineTo(w * 0.50f, h * 0.94f)
        close()
    }
    canvas.drawPath(deckPath, Color(0xFF0E2439))
    canvas.drawPath(deckPath, Color(0xFF234B72), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f))

    // 4. Draw 4 raceways (Raceway_1 to Raceway_4)
    val raceways = listOf("Raceway_1", "Raceway_2", "Raceway_3", "Raceway_4")
    // Each raceway moves 6.8% of the width right and 11.2% of the height down per index; idx 3
    // starts at x = w·0.284, y = h·0.766. An id missing from units gives null data, which is drawn
    // in the no-data color.
    raceways.forEachIndexed { idx, id ->
        val data = units[id]
        val baseX = w * (0.08f + idx * 0.068f)
        val baseY = h * (0.43f + idx * 0.112f)
        val unitWidth = w * 0.255f
        val color = colorForUnit(data, heatmap)
        val isSelected = id == selectedUnitId

        val rect = canvas.drawIsoPrism(
            topLeft = Offset(baseX, baseY),
            width = unitWidth,
            depth = h * 0.064f,
            height = 18f,
            topColor = color,
            sideColor = color.copy(alpha = 0.65f),
            borderColor = if (isSelected) Color(0xFFFBBF24) else Color(0xFF94A3B8),
            selected = isSelected
        )
        // The hit list follows draw order: raceways, then HPBR, then VPBR.
        newBoxes.add(IsoUnitHitBox(id, rect))

        // Label text
        val labelText = "RW${idx + 1} · OD ${data?.telemetry?.od?.let { MesDomainRules.formatDecimal(it, 2) } ?: "—"}"
        canvas.drawCanvasLabel(labelText, rect.center.x, rect.center.y + 4f, isSelected)
    }

    // 5. Draw roof unless the x-ray view is on
    if (!xrayRoof) {
        val roofBoundary = androidx.compose.ui.graphics.Path().apply {
            moveTo(w * 0.05f, h * 0.39f)
            lineTo(w * 0.38f, h * 0.27f)
            lineTo(w * 0.61f, h * 0.67f)
            lineTo(w * 0.28f, h * 0.87f)
            close()
        }
        canvas.drawPath(roofBoundary, Color(0x187DD3FC))
        canvas.drawPath(roofBoundary, Color(0x6638BDF8), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 1.6f))
    }

    // 6. Draw HPBR units (HP)
    val blowers = listOf("HPBR_1", "HPBR_2", "HPBR_3")
    // Each HPBR prism moves 5.5% of the width right and 7.2% of the height down per index.
    blowers.forEachIndexed { idx, id ->
        val data = units[id]
        val color = colorForUnit(data, heatmap)
        val isSelected = id == selectedUnitId
        val rect = canvas.drawIsoPrism(
            topLeft = Offset(w * (0.41f + idx * 0.055f), h * (0.22f + idx * 0.072f)),
            width = w * 0.165f,
            depth = h * 0.036f,
            height = 14f,
            topColor = color,
            sideColor = color.copy(alpha = 0.68f),
            borderColor = if (isSelected) Color(0xFFFBBF24) else Color(0xFF38BDF8),
            selected = isSelected
        )
        newBoxes.add(IsoUnitHitBox(id, rect))

        val label = "HP${idx + 1}"
        canvas.drawCanvasLabel(label, rect.center.x, rect.center.y + 4f, isSelected)
    }

    // 7. Draw VPBR units (VP)
    val pumps = listOf("VPBR_1", "VPBR_2", "VPBR_3")
    pumps.forEachIndexed { idx, id ->
        val data = units[id]
        val color = colorForUnit(data, heatmap)
        val isSelected = id == selectedUnitId
        val rect = canvas.drawIsoPrism(
            topLeft = Offset(w * (0.73f + idx * 0.066f), h * (0.31f + idx * 0.072f)),
            width = w * 0.068f,
            depth = h * 0.044f,
            height = 44f, // Tall vertical boxes
            topColor = color,
            sideColor = color.copy(alpha = 0.72f),
            borderColor = if (isSelected) Color(0xFFFBBF24) else Color(0xFF6EE7B7),
            selected = isSelected
        )
        newBoxes.add(IsoUnitHitBox(id, rect))

        val label = "VP${idx + 1}"
        // VPBR prisms are narrow and tall, so their label sits 7px above the prism's top instead
        // of at its center.
        canvas.drawCanvasLabel(label, rect.center.x, rect.top - 7f, isSelected)
    }

    // 8. Draw Canvas Shade Screen if active
    if (shadePct > 0 && !xrayRoof) {
        val shadeCoverage = shadePct / 100f
        // Draw covering from Left to Right up to ShadeCoverage percent
        val startX = w * 0.40f
        // The right edge reaches as far as 54% of the width past startX. At shadePct 50, the
        // coverage is 0.5, endX = w·0.67, and the top-right corner falls at y = h·0.265.
        val endX = w * 0.40f + (w * 0.54f * shadeCoverage)
        val path = androidx.compose.ui.graphics.Path().apply {
            moveTo(startX, h * 0.17f)
            lineTo(endX, (shadeCoverage * 0.19f + 0.17f) * h)
            lineTo(endX - w * 0.09f, (shadeCoverage * 0.21f + 0.35f) * h)
            lineTo(startX - w * 0.05f, h * 0.35f)
            close()
        }
        canvas.drawPath(path, Color(0x52062B22))
        
        // Draw some rib details on canvas shader
        val shadeRibs = (shadeCoverage * 4).roundToInt().coerceAtLeast(1)
        for (i in 1..shadeRibs) {
            // Ribs sit at i/(n+1) along both slanted edges, so they are spaced evenly and each rib
            // joins the top edge to the bottom edge.
            val lfactor = i.toFloat() / (shadeRibs + 1)
            val rxTop = startX + (endX - startX) * lfactor
            val ryTop = h * (shadeCoverage * 0.19f * lfactor + 0.17f)
            val rxBot = startX - w * 0.05f + (endX - w * 0.09f - (startX - w * 0.05f)) * lfactor
            val ryBot = h * (shadeCoverage * 0.21f * lfactor + 0.35f)
            canvas.drawLine(
                color = Color(0x6610B981),
                start = Offset(rxTop, ryTop),
                end = Offset(rxBot, ryBot),
                strokeWidth = 1.2f
            )
        }
        // The border is stroked last so it lies over the ribs.
        canvas.drawPath(path, Color(0xCC10B981), style = androidx.compose.ui.graphics.drawscope.Stroke(width = 2f)) // Border
    }

    // 9. Auxiliary block for the 80L columns and seed culture
    val auxRect = canvas.drawIsoPrism(
        topLeft = Offset(w * 0.65f, h * 0.78f),
        width = w * 0.23f,
        depth = h * 0.082f,
        height = 22f,
        topColor = Color(0xFF0F766E),
        sideColor = Color(0xFF115E59),
        borderColor = Color(0xFF2DD4BF),
        selected = false
    )
    canvas.drawCanvasLabel("4 Trụ 80L & Giống", auxRect.center.x, auxRect.center.y + 4f, false)

    // The whole list is replaced in one write, so boxes from earlier draws do not remain.
    hitBoxesRef.hitBoxes = newBoxes
}

/**
 * A missing unit and a stopped unit both take priority over the heatmap. A missing reading falls
 * back to a value in the lowest band: OD 0.80 is sparse, temp 28.5 is cool, and pH 7.6 is normal.
 * The thresholds are inclusive, so an OD of exactly 1.50 counts as dense.
 */
private fun colorForUnit(unit: ScadaUnit?, heatmap: Scada3dHeatmap): Color {
    if (unit == null) return Color(0xFF1E3A5F) // no unit data
    if (unit.stopped) return Color(0xFF7F1D1D) // OFF state frame
    return when (heatmap) {
        Scada3dHeatmap.ALGAE -> {
            val od = unit.telemetry.od ?: 0.80
            when {
                od >= 1.50 -> Color(0xFF047857) // Dense
                od >= 1.10 -> Color(0xFF059669) // Moderate
                else -> Color(0xFF10B981)      // Sparse
            }
        }
        Scada3dHeatmap.TEMP -> {
            val temp = unit.telemetry.temp ?: 28.50
            when {
                temp >= 32.5 -> Color(0xFFDC2626) // Hot
                temp >= 30.0 -> Color(0xFFD97706) // Warm
                else -> Color(0xFF0284C7)       // Cool
            }
        }
        Scada3dHeatmap.PH -> {
            val ph = unit.telemetry.ph ?: 7.60
            when {
                ph >= 9.0 -> Color(0xFF7C3AED) // Very alkaline
                ph >= 8.2 -> Color(0xFF0284C7) // Alkaline
                else -> Color(0xFF059669)      // Normal
            }
        }
    }
}

/*
 * Draws pseudo-3D boxes and shadowed text labels onto a Compose canvas. drawIsoPrism builds a box
 * from a top parallelogram with its back edge shifted right, plus a front wall and a right wall,
 * and returns the box's screen bounds. drawCanvasLabel draws centered text through the Android
 * native canvas.
 */

/**
 * Vẽ một khối hộp lập phương bo xiên isometric (Pseudo 2D Parallelogram Projection)
 */
private fun DrawScope.drawIsoPrism(
    topLeft: Offset,
    width: Float,
    depth: Float,
    height: Float,
    topColor: Color,
    sideColor: Color,
    borderColor: Color,
    selected: Boolean
): Rect {
    val dx = width * 0.26f // Độ bo xiên nghiêng của mặt 3D
    // topLeft is the front-left corner of the base, so the top face is lifted by height. For
    // example, topLeft (0,100) with height 30 gives topY 70.
    val topY = topLeft.y - height
    
    // Đỉnh mặt trên
    val pTopLeft = Offset(topLeft.x + dx, topY)
    // With width 100 and depth 40, dx is 26, so the top corners are (26,70), (126,70), (100,110)
    // and (0,110).
    val pTopRight = Offset(topLeft.x + width + dx, topY)
    val pBottomRight = Offset(topLeft.x + width, topY + depth)
    val pBottomLeft = Offset(topLeft.x, topY + depth)

    // Đỉnh mặt dưới
    val pBotBottomRight = Offset(pBottomRight.x, pBottomRight.y + height)
    val pBotBottomLeft = Offset(pBottomLeft.x, pBottomLeft.y + height)
    val pBotRight = Offset(pTopRight.x, pTopRight.y + height)

    // 1. Vẽ mặt cạnh trước (Side Wall) để tạo khối
    val sidePath = Path().apply {
        moveTo(pBottomLeft.x, pBottomLeft.y)
        lineTo(pBottomRight.x, pBottomRight.y)
        lineTo(pBotBottomRight.x, pBotBottomRight.y)
        lineTo(pBotBottomLeft.x, pBotBottomLeft.y)
        close()
    }
    // The walls are drawn before the top face so that the top face covers their shared edges.
    drawPath(sidePath, color = sideColor)

    // 2. Vẽ mặt cạnh bên (Right Wall) mờ hơn một chút để phân biệt với mặt trước
    val rightSidePath = Path().apply {
        moveTo(pBottomRight.x, pBottomRight.y)
        lineTo(pTopRight.x, pTopRight.y)
        lineTo(pBotRight.x, pBotRight.y)
        lineTo(pBotBottomRight.x, pBotBottomRight.y)
        close()
    }
    drawPath(rightSidePath, color = sideColor.copy(alpha = 0.85f))

    // 3. Vẽ mặt top chính của thiết bị
    val topPath = Path().apply {
        moveTo(pTopLeft.x, pTopLeft.y)
        lineTo(pTopRight.x, pTopRight.y)
        lineTo(pBottomRight.x, pBottomRight.y)
        lineTo(pBottomLeft.x, pBottomLeft.y)
        close()
    }
    drawPath(topPath, color = topColor)
    // Only the top face gets an outline.
    drawPath(topPath, color = borderColor, style = Stroke(width = if (selected) 3.5f else 1.5f))

    // The bounds run from the base-left x to the shifted back-right x, and from topY down to
    // topLeft.y + depth. The example above gives (0,70) to (126,140).
    return Rect(
        left = minOf(pTopLeft.x, pBottomLeft.x),
        top = pTopLeft.y,
        right = maxOf(pTopRight.x, pBottomRight.x),
        bottom = maxOf(pBotBottomLeft.y, pBotBottomRight.y)
    )
}

/**
 * Vẽ văn bản có đổ bóng để nổi trên bề mặt 3D
 */
private fun DrawScope.drawCanvasLabel(text: String, x: Float, y: Float, highlight: Boolean) {
    val paint = android.graphics.Paint().apply {
        color = if (highlight) android.graphics.Color.parseColor("#FDE68A") else android.graphics.Color.WHITE
        textSize = 24f
        isAntiAlias = true
        // y is the text baseline, and with this alignment x is the horizontal center of the text.
        textAlign = android.graphics.Paint.Align.CENTER
        isFakeBoldText = true
        setShadowLayer(4f, 0f, 2f, android.graphics.Color.BLACK)
    }
    // A new Paint is built on every call.
    drawContext.canvas.nativeCanvas.drawText(text, x, y, paint)
}
