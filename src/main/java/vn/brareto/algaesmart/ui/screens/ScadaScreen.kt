/*
 * Draws the SCADA tab from one AlgaeSmartUiState snapshot: the twin's microclimate and sensor
 * state, an alerts button, and either the 3D workspace or a list of units filtered by zone or type.
 * Every action goes back through the callbacks; tapping a unit opens its control sheet.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.data.UnitTelemetry
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.EmptyStateCard
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.cardSurface
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.components.valueOrDash
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/**
 * Stateless: every value below is recomputed from state on each recomposition, and the view mode
 * and filter are only read from state, changing through the callbacks. authToken and
 * onSetScada3dEngine are not used here except to pass them on to Scada3dWorkspaceCard.
 */
@Composable
fun ScadaScreen(
    state: AlgaeSmartUiState,
    authToken: String?,
    onSelectScadaUiMode: (String) -> Unit,
    onSelectScadaZone: (String) -> Unit,
    onOpenAlerts: () -> Unit,
    onOpenFullscreen3d: () -> Unit,
    onOpenScadaControl: (ScadaUnit) -> Unit,
    onRefresh: () -> Unit,
    onSetScada3dEngine: (String) -> Unit,
    onShadeChanged: (Int) -> Unit,
) {
    // The palette comes from the nearest AlgaeSmartTheme provider, or OutdoorLightColors when
    // there is none.
    val c = LocalAlgaeColors.current
    val twin = state.twinState
    val mc = twin.microclimate
    // Cards appear in the map's iteration order; nothing here sorts them.
    val units = twin.units.values.toList()
    // Only alerts whose acknowledged field is exactly 0 count as open; this count drives both the
    // button colour and the number in its label.
    val openAlerts = twin.alerts.count { it.acknowledged == 0 }
    // Chip values are "ALL", then zone labels, then types, with blanks dropped and repeats
    // removed. For example, zones A, A, B with types PBR, PBR, RW give ALL, A, B, PBR, RW. A zone
    // label that equals a type collapses into one chip.
    val filters = listOf("ALL") + (units.map { it.zoneLabel } + units.map { it.type }).filter { it.isNotBlank() }.distinct()
    // One filter value is tested against both zone and type. A stored filter that no current unit
    // carries leaves the list empty, and the empty card then appears.
    val shown = units.filter { state.scadaFilter == "ALL" || it.zoneLabel == state.scadaFilter || it.type == state.scadaFilter }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(c.canvas),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Fixed string keys keep the header, mode row and filters stable while unit cards come and
        // go.
        item(key = "header") {
            Column(Modifier.cardSurface(c).padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Vi khí hậu · ${mc.weatherCondition}", Modifier.weight(1f), color = c.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A sensor fault replaces the source name and switches the pill to the danger
                    // tone.
                    StatusPill(if (twin.sensorFault) "Lỗi cảm biến" else "Cảm biến ${twin.externalSource}", if (twin.sensorFault) BadgeTone.DANGER else BadgeTone.EMERALD)
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    MetricTile("Nhiệt độ", "${valueOrDash(mc.airTempC, 1)}°C", Modifier.weight(1f))
                    // Humidity and PAR are truncated with toInt (67.9 becomes 67). Temperature and
                    // wind go through valueOrDash with one decimal.
                    MetricTile("Độ ẩm", "${mc.humidityPct.toInt()}%", Modifier.weight(1f))
                    MetricTile("Gió", "${valueOrDash(mc.windSpeedMs, 1)} m/s", Modifier.weight(1f))
                    MetricTile("PAR", "${mc.parUmol.toInt()}", Modifier.weight(1f))
                }
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Cập nhật ${formatShortTime(twin.timestamp)}", Modifier.weight(1f), color = c.textMuted, style = MaterialTheme.typography.labelSmall)
                    Button(
                        onClick = onOpenAlerts,
                        modifier = Modifier.heightIn(min = 48.dp),
                        colors = if (openAlerts > 0) ButtonDefaults.buttonColors(containerColor = c.dangerFg) else ButtonDefaults.buttonColors(),
                    ) {
                        Icon(Icons.Rounded.NotificationsActive, null)
                        Text(" Cảnh báo ($openAlerts)")
                    }
                }
            }
        }
        // Only "3D" and "LIST" have chips. Any other stored mode highlights neither chip and shows
        // the list branch below.
        item(key = "mode") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("3D" to "Mô hình 3D", "LIST" to "Danh sách trạm").forEach { (mode, label) ->
                    FilterChip(selected = state.scadaViewMode == mode, onClick = { onSelectScadaUiMode(mode) }, label = { Text(label) }, modifier = Modifier.heightIn(min = 48.dp))
                }
            }
        }
        // Only the exact string "3D" shows the workspace; every other mode shows the filters and
        // the unit list.
        if (state.scadaViewMode == "3D") {
            item(key = "workspace") {
                // The arguments are positional, so their order must match Scada3dWorkspaceCard's
                // parameter list.
                Scada3dWorkspaceCard(state, authToken, false, onOpenFullscreen3d, onOpenScadaControl, onShadeChanged, onSetScada3dEngine)
            }
        } else {
            item(key = "filters") {
                // The row scrolls sideways because the chip count grows with every distinct zone
                // and type.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    filters.forEach { f ->
                        FilterChip(selected = state.scadaFilter == f, onClick = { onSelectScadaZone(f) }, label = { Text(if (f == "ALL") "Tất cả" else f) }, modifier = Modifier.heightIn(min = 48.dp))
                    }
                }
            }
            // When shown is empty, items() below adds nothing, so this card is the only thing
            // under the filters.
            if (shown.isEmpty()) {
                item(key = "empty") { EmptyStateCard("Chưa có trạm SCADA", "Không có trạm nào khớp bộ lọc hoặc dữ liệu chưa tải.", "Tải lại ngay", onRefresh) }
            }
            // Keys must be unique across the whole LazyColumn, fixed keys included, because
            // Compose rejects duplicate keys. The tap passes the unit snapshot from this
            // composition.
            items(shown, key = { it.id }) { unit -> ScadaUnitCard(unit) { onOpenScadaControl(unit) } }
        }
    }
}

/**
 * The whole card is clickable, and the click goes to the caller's lambda.
 */
@Composable
private fun ScadaUnitCard(unit: ScadaUnit, onClick: () -> Unit) {
    val c = LocalAlgaeColors.current
    val t = unit.telemetry
    val a = unit.actuators
    Column(Modifier.cardSurface(c).clickable(onClick = onClick).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A blank name falls back to the friendly station name built from the id.
            Text(unit.name.ifBlank { MesDomainRules.friendlyStationName(unit.id) }, Modifier.weight(1f), color = c.textPrimary, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // A stopped unit always gets the danger tone; otherwise the tone is derived from the
            // health string. The label receives both values.
            StatusPill(MesDomainRules.friendlyHealthLabel(unit.health, unit.stopped), if (unit.stopped) BadgeTone.DANGER else toneFromString(unit.health))
            StatusPill(MesDomainRules.friendlyModeLabel(unit.mode), BadgeTone.CYAN)
        }
        // Blank or null parts are dropped before joining. For example, a unit with no batch shows
        // only "zone · type".
        Text(listOfNotNull(unit.zoneLabel, unit.type, unit.batch?.algaeType).filter { it.isNotBlank() }.joinToString(" · "), color = c.textMuted, style = MaterialTheme.typography.labelSmall)
        TelemetryTiles(t)
        // The chiller part appears only when hasChiller is true. For example, primaryLabel "RPM",
        // rpmOrFlow 120, primaryUnit "rpm", CO₂ 5 and the air on, with no chiller, give "RPM 120
        // rpm · CO₂ 5% · Sục khí bật".
        Text(
            "${unit.primaryLabel} ${a.rpmOrFlow} ${unit.primaryUnit} · CO₂ ${a.co2Percent}%" +
                (if (unit.hasChiller) " · Chiller ${a.chillerPercent}%" else "") + " · Sục khí ${if (a.airOn) "bật" else "tắt"}",
            color = c.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/** pH, temperature, DO and OD of a unit, as four tiles in a row. */
@Composable
internal fun TelemetryTiles(t: UnitTelemetry) {
    // Each tile has weight 1f, so the four tiles split the row width evenly.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        MetricTile("pH", valueOrDash(t.ph), Modifier.weight(1f))
        MetricTile("Nhiệt độ", "${valueOrDash(t.temp, 1)}°C", Modifier.weight(1f))
        MetricTile("DO", valueOrDash(t.dissolvedO2, 1), Modifier.weight(1f))
        MetricTile("OD", valueOrDash(t.od), Modifier.weight(1f))
    }
}
