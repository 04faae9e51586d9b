/*
 * The "Khác" tab: the signed-in user and sign-out, the QR scanner, display settings (theme and font
 * size), the server address, the inventory with + / − adjustment and the CIP records (read only).
 * Every change goes back through the callbacks; only the server address being typed is kept here.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material.icons.rounded.Remove
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.FontScalePreset
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ThemeMode
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.cardSurface
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun MoreScreen(
    state: AlgaeSmartUiState,
    onOpenQr: () -> Unit,
    onSetThemeMode: (ThemeMode) -> Unit,
    onSetFontPreset: (FontScalePreset) -> Unit,
    onUpdateServerUrl: (String) -> Unit,
    onAdjustInventory: (itemId: Int, delta: Double) -> Unit,
    onLogout: () -> Unit,
) {
    val c = LocalAlgaeColors.current
    val fmt = MesDomainRules::formatDecimal
    var serverUrl by rememberSaveable(state.serverUrl) { mutableStateOf(state.serverUrl) }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(c.canvas),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        item(key = "account") {
            MoreCard("Tài khoản") {
                val user = state.user
                Text(user?.displayName?.ifBlank { user.fullName } ?: "—", color = c.textPrimary, style = MaterialTheme.typography.titleSmall)
                Text(listOfNotNull(user?.email, user?.role, if (state.isDemoMode) "Chế độ Xem trước (Demo)" else null).filter { it.isNotBlank() }.joinToString(" · "), color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = onOpenQr, modifier = Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp)) {
                        Icon(Icons.Rounded.QrCodeScanner, contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Quét mã QR trạm")
                    }
                    OutlinedButton(onClick = onLogout, modifier = Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp)) { Text("Đăng xuất") }
                }
            }
        }
        item(key = "display") {
            MoreCard("Giao diện & Cỡ chữ") {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    ThemeMode.entries.forEach { m ->
                        FilterChip(selected = state.themeMode == m, onClick = { onSetThemeMode(m) }, label = { Text("${m.icon} ${m.label}") }, modifier = Modifier.heightIn(min = 48.dp))
                    }
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FontScalePreset.entries.forEach { p ->
                        FilterChip(selected = state.fontPreset == p, onClick = { onSetFontPreset(p) }, label = { Text("Cỡ chữ ${p.label}") }, modifier = Modifier.heightIn(min = 48.dp))
                    }
                }
            }
        }
        item(key = "server") {
            MoreCard("Máy chủ MES") {
                OutlinedTextField(value = serverUrl, onValueChange = { serverUrl = it }, label = { Text("Địa chỉ máy chủ") }, singleLine = true, modifier = Modifier.fillMaxWidth())
                Button(onClick = { onUpdateServerUrl(serverUrl) }, modifier = Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp)) { Text("Lưu địa chỉ máy chủ") }
            }
        }
        item(key = "inventory_header") { Text("Tồn kho vật tư (${state.inventory.size})", color = c.textPrimary, style = MaterialTheme.typography.titleSmall) }
        if (state.inventory.isEmpty()) item(key = "inventory_empty") { Text("Chưa có dữ liệu tồn kho.", color = c.textMuted, style = MaterialTheme.typography.bodySmall) }
        items(state.inventory, key = { "inv_${it.id}" }) { item ->
            MoreCard(item.name.ifBlank { item.itemCode }) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Tồn: ${fmt(item.stockQty, 1)} ${item.unit} · Ngưỡng: ${fmt(item.minThreshold, 1)}", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                        Text("Còn ~${fmt(item.daysRemaining, 0)} ngày", color = c.textMuted, style = MaterialTheme.typography.bodySmall)
                    }
                    if (item.lowStock) StatusPill("Sắp hết", BadgeTone.DANGER)
                    IconButton(onClick = { onAdjustInventory(item.id, -1.0) }, modifier = Modifier.size(48.dp)) { Icon(Icons.Rounded.Remove, contentDescription = "Giảm tồn kho ${item.name}", tint = c.textPrimary) }
                    IconButton(onClick = { onAdjustInventory(item.id, 1.0) }, modifier = Modifier.size(48.dp)) { Icon(Icons.Rounded.Add, contentDescription = "Tăng tồn kho ${item.name}", tint = c.textPrimary) }
                }
            }
        }
        item(key = "cip_header") { Text("Nhật ký Vệ sinh CIP & Clo dư (${state.cipLogs.size})", color = c.textPrimary, style = MaterialTheme.typography.titleSmall) }
        if (state.cipLogs.isEmpty()) item(key = "cip_empty") { Text("Chưa có bản ghi CIP.", color = c.textMuted, style = MaterialTheme.typography.bodySmall) }
        items(state.cipLogs, key = { "cip_${it.id}" }) { log ->
            MoreCard("${MesDomainRules.friendlyStationName(log.systemId)} · ${formatShortTime(log.completedAt)}") {
                Text(log.reason, color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                Text("Clo dư ${fmt(log.chlorineResidualPpm, 2)} ppm · pH ${fmt(log.finalPh, 2)} · ${log.stepsCompleted}/5 bước · ${log.operator}", color = c.textMuted, style = MaterialTheme.typography.bodySmall)
                if (log.notes.isNotBlank()) Text(log.notes, color = c.textMuted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

@Composable
private fun MoreCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalAlgaeColors.current
    Column(
        modifier = Modifier.cardSurface(c).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(title, color = c.textPrimary, style = MaterialTheme.typography.titleSmall)
        content()
    }
}
