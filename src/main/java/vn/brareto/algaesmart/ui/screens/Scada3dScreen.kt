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
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/** Shared [OkHttpClient] for fetching the WebView HTML. */
private val webViewHtmlClient: OkHttpClient by lazy {
    // Built lazily on first access and then reused. Connecting gives up after 15 s, each read
    // after 20 s, and redirects are followed.
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .followRedirects(true)
        .build()
}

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
    var shadeSliderVal   by rememberSaveable(state.scadaShadePct) { mutableFloatStateOf(state.scadaShadePct) }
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
