/*
 * Shows one SCADA unit in a modal bottom sheet: its live values, the AUTO / MANUAL mode, set points
 * for the primary actuator, CO2 and (with a chiller) the chiller, and the emergency stop. Commands
 * go out through the callbacks; without control rights every control is shown disabled.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.components.ScrollingSheet
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.components.valueOrDash
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

@Composable
fun ScadaControlBottomSheet(
    unit: ScadaUnit,
    canControl: Boolean,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSendOverride: (String, String?, Double?, String?) -> Unit,
    onToggleEmergencyStop: (String, Boolean) -> Unit,
) {
    val c = LocalAlgaeColors.current
    val t = unit.telemetry
    val a = unit.actuators
    val enabled = canControl && !isSubmitting
    ScrollingSheet(onDismiss, spacing = 12.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("🎛️ ${unit.name.ifBlank { MesDomainRules.friendlyStationName(unit.id) }}", Modifier.weight(1f), color = c.textPrimary, style = MaterialTheme.typography.titleLarge, maxLines = 1, overflow = TextOverflow.Ellipsis)
            StatusPill(MesDomainRules.friendlyHealthLabel(unit.health, unit.stopped), if (unit.stopped) BadgeTone.DANGER else toneFromString(unit.health))
        }
        TelemetryTiles(t)
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            MetricTile("Ánh sáng", valueOrDash(t.light, 0), Modifier.weight(1f))
            MetricTile("CO₂ (L/phút)", valueOrDash(t.co2Flow, 1), Modifier.weight(1f))
            MetricTile("Sinh khối tươi", "${valueOrDash(t.freshBiomassKg, 1)} kg", Modifier.weight(1f))
        }
        if (!canControl) {
            Text("Tài khoản hiện tại chỉ có quyền xem — không thể điều khiển SCADA.", color = c.amberFg, style = MaterialTheme.typography.bodyMedium)
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Chế độ:", color = c.textPrimary, style = MaterialTheme.typography.labelLarge)
            listOf("AUTO", "MANUAL").forEach { mode ->
                FilterChip(
                    selected = unit.mode.equals(mode, true),
                    onClick = { onSendOverride(unit.id, null, null, mode) },
                    label = { Text(MesDomainRules.friendlyModeLabel(mode)) },
                    enabled = enabled,
                    modifier = Modifier.heightIn(min = 48.dp),
                )
            }
        }
        ScadaSetPoint("${unit.primaryLabel} (${unit.primaryUnit})", a.rpmOrFlow, enabled) { onSendOverride(unit.id, MesDomainRules.resolveScadaOverrideDevice(unit, "PRIMARY"), it, null) }
        ScadaSetPoint("Van CO₂ (%)", a.co2Percent, enabled) { onSendOverride(unit.id, MesDomainRules.resolveScadaOverrideDevice(unit, "CO2"), it, null) }
        if (unit.hasChiller) {
            ScadaSetPoint("Chiller (%)", a.chillerPercent, enabled) { onSendOverride(unit.id, MesDomainRules.resolveScadaOverrideDevice(unit, "CHILLER"), it, null) }
        }
        Button(
            onClick = { onToggleEmergencyStop(unit.id, !unit.stopped) },
            enabled = enabled,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = if (unit.stopped) c.emeraldFg else c.dangerFg),
        ) { Text(if (unit.stopped) "▶ Chạy lại hệ thống" else "⏹ Dừng khẩn cấp") }
        OutlinedButton(onClick = onDismiss, modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text("Đóng") }
    }
}

/** A 0–100 slider for one set point; the value is sent only with the button. */
@Composable
private fun ScadaSetPoint(label: String, current: Int, enabled: Boolean, onSend: (Double) -> Unit) {
    val c = LocalAlgaeColors.current
    var value by remember(current) { mutableFloatStateOf(current.toFloat()) }
    Column {
        Text("$label: ${value.roundToInt()}", color = c.textPrimary, style = MaterialTheme.typography.labelLarge)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Slider(value = value, onValueChange = { value = it }, valueRange = 0f..100f, enabled = enabled, modifier = Modifier.weight(1f))
            Button(onClick = { onSend(value.roundToInt().toDouble()) }, enabled = enabled, modifier = Modifier.heightIn(min = 48.dp)) { Text("Gửi") }
        }
    }
}
