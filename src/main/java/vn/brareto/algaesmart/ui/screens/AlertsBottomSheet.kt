/*
 * Lists the SCADA alerts in a modal bottom sheet with their station, severity, reading, message
 * and time. An unacknowledged alert carries a button that acknowledges it through the callback.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaAlert
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.EmptyStateCard
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.cardSurface
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.components.valueOrDash
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AlertsBottomSheet(
    alerts: List<ScadaAlert>,
    onDismiss: () -> Unit,
    onAcknowledgeAlert: (Int) -> Unit,
) {
    val c = LocalAlgaeColors.current
    ModalBottomSheet(onDismissRequest = onDismiss, sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true), containerColor = c.cardBg) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            item(key = "title") {
                Text("🔔 Cảnh báo SCADA (${alerts.count { it.acknowledged == 0 }} chưa xác nhận)", color = c.textPrimary, style = MaterialTheme.typography.titleLarge)
            }
            if (alerts.isEmpty()) {
                item(key = "empty") { EmptyStateCard("Không có cảnh báo", "Các trạm đang hoạt động ổn định.") }
            }
            items(alerts, key = { it.id }) { alert ->
                Column(Modifier.cardSurface(c).padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(MesDomainRules.friendlyStationName(alert.systemId), Modifier.weight(1f), color = c.textPrimary, style = MaterialTheme.typography.titleSmall)
                        StatusPill(MesDomainRules.friendlySeverityLabel(alert.severity), toneFromString(alert.severity))
                    }
                    Text("${alert.metric}: ${valueOrDash(alert.value)} · ${formatShortTime(alert.createdAt)}", color = c.textSecondary, style = MaterialTheme.typography.labelMedium)
                    Text(alert.message, color = c.textPrimary, style = MaterialTheme.typography.bodyMedium)
                    if (alert.acknowledged == 0) {
                        Button(onClick = { onAcknowledgeAlert(alert.id) }, modifier = Modifier.heightIn(min = 48.dp)) { Text("Xác nhận") }
                    } else {
                        StatusPill("Đã xác nhận", BadgeTone.EMERALD)
                    }
                }
            }
        }
    }
}
