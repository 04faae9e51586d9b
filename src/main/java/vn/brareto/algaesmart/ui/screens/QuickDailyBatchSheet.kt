/*
 * The quick daily sheet: one row per unit (name, lot, stage, last OD, SCADA pH) with OD680, hand pH
 * and notes. Each row with an OD680 or pH value becomes {unit_id, od_680, hand_ph, notes}; rows
 * left empty are not sent.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.QuickDailyUnit
import vn.brareto.algaesmart.ui.components.ScrollingSheet
import vn.brareto.algaesmart.ui.components.valueOrDash
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

@Composable
fun QuickDailyBatchSheet(
    batches: List<QuickDailyUnit>,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (List<JsonObject>) -> Unit,
) {
    val c = LocalAlgaeColors.current
    // Typed text per unit, keyed "od:<unit>", "ph:<unit>" and "note:<unit>".
    val v = remember { mutableStateMapOf<String, String>() }
    val allValid = v.filterKeys { !it.startsWith("note:") }.values.all { MesDomainRules.isValidOptionalNumber(it) }
    ScrollingSheet(onDismiss) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Nhập nhanh hằng ngày", style = MaterialTheme.typography.titleLarge, color = c.textPrimary, modifier = Modifier.weight(1f))
            IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = "Đóng nhập nhanh", tint = c.textPrimary)
            }
        }
        if (batches.isEmpty()) Text("Chưa có bể/trụ nào để nhập.", color = c.textMuted, style = MaterialTheme.typography.bodySmall)
        batches.forEach { u ->
            val name = u.name.ifBlank { MesDomainRules.friendlyStationName(u.unitId) }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(c.subtleBg)
                    .border(1.dp, c.cardBorder, RoundedCornerShape(14.dp))
                    .padding(10.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(name, color = c.textPrimary, style = MaterialTheme.typography.titleSmall)
                Text(
                    "${u.lotCode} · ${u.stageLabel} · OD trước ${valueOrDash(u.lastOd)} · pH SCADA ${valueOrDash(u.scadaPh)}",
                    color = c.textSecondary, style = MaterialTheme.typography.bodySmall,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    listOf("od" to "OD680", "ph" to "pH tay").forEach { (k, label) ->
                        val text = v["$k:${u.unitId}"].orEmpty()
                        OutlinedTextField(
                            value = text, onValueChange = { v["$k:${u.unitId}"] = it },
                            label = { Text(label) },
                            isError = !MesDomainRules.isValidOptionalNumber(text), singleLine = true,
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                            modifier = Modifier.weight(1f).semantics { contentDescription = "$label $name" },
                        )
                    }
                }
                OutlinedTextField(
                    value = v["note:${u.unitId}"].orEmpty(), onValueChange = { v["note:${u.unitId}"] = it },
                    label = { Text("Ghi chú") }, singleLine = true,
                    modifier = Modifier.fillMaxWidth().semantics { contentDescription = "Ghi chú $name" },
                )
            }
        }
        Button(
            onClick = {
                onSubmit(batches.mapNotNull { u ->
                    val od = MesDomainRules.parseLocaleDouble(v["od:${u.unitId}"])
                    val ph = MesDomainRules.parseLocaleDouble(v["ph:${u.unitId}"])
                    if (od == null && ph == null) null else buildJsonObject {
                        put("unit_id", u.unitId)
                        put("od_680", od)
                        put("hand_ph", ph)
                        put("notes", v["note:${u.unitId}"].orEmpty().trim())
                    }
                })
            },
            enabled = !isSubmitting && allValid,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            if (isSubmitting) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Lưu nhập nhanh")
        }
    }
}
