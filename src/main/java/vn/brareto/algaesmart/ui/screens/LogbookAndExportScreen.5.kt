/*
 * Renders the body of a sheet that edits log-export filters, previews their effect and starts an
 * export. The filters object is owned by the caller. Every chip, text field and checkbox builds a
 * changed copy with `copy` and hands it to `onUpdateFilters`, and the screen only changes once the
 * caller passes the new value back in. The only state held here is `activePreset`, which decides
 * which date chip is highlighted. The export buttons pass a format key string to `onExportFormat`
 * and are all disabled while `isExporting` is true.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

/**
 * Fields read `filters` directly and never keep a local copy, so if the caller ignores
 * `onUpdateFilters`, typing and toggling appear to do nothing.
 */
@Composable
fun ExportLogsSheetContent(
    filters: ExportFilterParams,
    preview: ExportPreviewResponse?,
    isExporting: Boolean,
    onUpdateFilters: (ExportFilterParams) -> Unit,
    onExportFormat: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val c = LocalAlgaeColors.current
    // Remembered so the formatter is not rebuilt on every recomposition. `ISO_LOCAL_DATE` writes a
    // four-digit year, two-digit month and two-digit day joined by hyphens, the same text format
    // the preset chips put into `dateFrom` and `dateTo`.
    val dateFmt = remember { DateTimeFormatter.ISO_LOCAL_DATE }
    // The value is one of "ALL", "7D", "30D" or "CUSTOM", and it starts at "ALL".
    // `rememberSaveable` keeps it across configuration changes. It is only written by the chips
    // and the date fields, and is never recomputed from `filters.dateFrom` or `filters.dateTo`.
    var activePreset by rememberSaveable { mutableStateOf("ALL") }

    // The insets padding comes before `verticalScroll`, so the navigation bar and keyboard shrink
    // the scrolling area and lower fields can still be scrolled into view. The background comes
    // first, so the card colour also fills the inset area.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.cardBg)
            .navigationBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // `weight(1f)` lets the title take all the leftover width, which pushes the close
            // button to the far right.
            Text(
                text = "📤 Xuất Dữ liệu Nhật ký",
                style = MaterialTheme.typography.titleLarge,
                color = c.textPrimary,
                modifier = Modifier.weight(1f)
            )
            IconButton(
                modifier = Modifier.size(48.dp),
                onClick = onDismiss
            ) {
                Icon(
                    imageVector = Icons.Rounded.Close,
                    contentDescription = "Đóng cửa sổ xuất",
                    tint = c.textPrimary
                )
            }
        }

        // The metrics row is left out entirely until a preview exists, so the layout below shifts
        // down when the first preview arrives.
        if (preview != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                MetricTile("Dòng khớp", preview.totalRows.toString(), modifier = Modifier.weight(1f), tone = BadgeTone.EMERALD)
                // The tone turns to danger for any positive count: 0 alerts shows neutral, while 3
                // alerts shows danger.
                MetricTile("Lệch ΔpH", preview.phDriftAlerts.toString(), modifier = Modifier.weight(1f), tone = if (preview.phDriftAlerts > 0) BadgeTone.DANGER else BadgeTone.NEUTRAL)
                // The dry-weight total goes through `MesDomainRules.formatDecimal` with 2 as its
                // second argument, and the result is followed by a "kg" suffix.
                MetricTile("Tổng khô", "${MesDomainRules.formatDecimal(preview.totalDryKg, 2)} kg", modifier = Modifier.weight(1f), tone = BadgeTone.AMBER)
            }
        }

        Text("Khoảng thời gian", style = MaterialTheme.typography.labelLarge, color = c.textPrimary)
        // The preset chips rewrite only the two date fields and keep every other filter. "ALL"
        // sets both to empty strings. "7D" and "30D" set `dateTo` to today and `dateFrom` to 7 or
        // 30 days earlier. For example, 7D spans today plus the seven days before it, from the
        // device's local date.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Quick preset: All time
            FilterChip(
                modifier = Modifier.heightIn(min = 48.dp),
                selected = activePreset == "ALL",
                onClick = {
                    activePreset = "ALL"
                    onUpdateFilters(filters.copy(
                        dateFrom = "",
                        dateTo = ""
                    ))
                },
                label = { }
            )

            // Quick preset: Last 7 days
            FilterChip(
                modifier = Modifier.heightIn(min = 48.dp),
                selected = activePreset == "7D",
                onClick = {
                    activePreset = "7D"
                    val to = LocalDate.now()
                    val from = to.minusDays(7L)
                    onUpdateFilters(filters.copy(
                        dateFrom = from.format(dateFmt),
                        dateTo = to.format(dateFmt)
                    ))
                },
                label = { }
            )

            // Quick preset: Last 30 days
            FilterChip(
                modifier = Modifier.heightIn(min = 48.dp),
                selected = activePreset == "30D",
                onClick = {
                    activePreset = "30D"
                    val to = LocalDate.now()
                    val from = to.minusDays(30L)
                    onUpdateFilters(filters.copy(
                        dateFrom = from.format(dateFmt),
                        dateTo = to.format(dateFmt)
                    ))
                },
                label = { }
            )
        }

        // The typed text goes into the filters exactly as entered, with no parsing or date
        // validation here. Any edit switches the preset to "CUSTOM", which leaves no chip
        // highlighted.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Editing the start date keeps `dateTo` as it is.
            OutlinedTextField(
                value = filters.dateFrom,
                onValueChange = {
                    activePreset = "CUSTOM"
                    onUpdateFilters(filters.copy(dateFrom = it))
                },
                modifier = Modifier.weight(1f),
                label = { },
                placeholder = { },
                singleLine = true
            )
            // Editing the end date keeps `dateFrom` as it is.
            OutlinedTextField(
                value = filters.dateTo,
                onValueChange = {
                    activePreset = "CUSTOM"
                    onUpdateFilters(filters.copy(dateTo = it))
                },
                modifier = Modifier.weight(1f),
                label = { },
                placeholder = { },
                singleLine = true
            )
        }

        // Filter input for output Lot
        OutlinedTextField(
            value = filters.lotCode,
            onValueChange = {
                onUpdateFilters(filters.copy(lotCode = it))
            },
            modifier = Modifier.fillMaxWidth(),
            label = { },
            placeholder = { },
            singleLine = true
        )

        // Checkboxes for the export sections
        Text("Nội dung đưa vào tệp Excel (.xlsx 5 sheet)", style = MaterialTheme.typography.labelLarge, color = c.textPrimary)
        // The first element of each pair is the key stored in `filters.sections`. The second is
        // only the visible label, so renaming a label is safe but changing a key alters what the
        // filters carry.
        val sections = listOf(
            "logs" to "1. Nhật ký vận hành (OD, pH, ΔpH, ghi chú)",
            "genealogy" to "2. Phả hệ giống G0 → Thành phẩm",
            "harvests" to "3. Mẻ thu hoạch & Sinh khối khô",
            "cip" to "4. Nhật ký Vệ sinh CIP & Clo dư",
            "status" to "5. Hiện trạng tất cả bể / trụ"
        )
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(c.subtleBg)
                .padding(horizontal = 8.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // `checked` is worked out again from `filters.sections` on every recomposition, so the
            // boxes always mirror the caller's filters and never hold their own state.
            sections.forEach { (key, label) ->
                val checked = filters.sections.contains(key)
                // The whole row is the toggle target, giving a touch height of at least 48dp.
                // `Role.Checkbox` makes screen readers announce the row as one checkbox.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .toggleable(
                            value = checked,
                            onValueChange = {
                                // The last selected section cannot be unchecked
                                val nextSet = if (checked && filters.sections.size > 1) {
                                    // Removal happens only when the key is present and at least
                                    // one other section stays selected. For example, with sections
                                    // logs and cip, tapping logs leaves just cip.
                                    filters.sections - key
                                } else {
                                    // This branch adds a key that was unchecked. It also runs when
                                    // the tapped key is the only one selected, so that key is
                                    // added back instead of removed and the update is still sent.
                                    filters.sections + key
                                }
                                onUpdateFilters(filters.copy(sections = nextSet))
                            },
                            role = Role.Checkbox
                        )
                        .padding(horizontal = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // `onCheckedChange` is null, so the box does not handle taps itself. It only
                    // shows the state, and the row's `toggleable` handles the taps.
                    Checkbox(
                        checked = checked,
                        onCheckedChange = null
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(label, style = MaterialTheme.typography.bodySmall, color = c.textPrimary)
                }
            }
        }

        // Download/Share action button
        Button(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            shape = RoundedCornerShape(14.dp),
            onClick = { onExportFormat("xlsx") },
            enabled = !isExporting
        ) {
            // While exporting, the button is disabled and shows a spinner with a progress label
            // instead of the icon. This blocks a second export from starting until the caller
            // clears `isExporting`.
            if (isExporting) {
                // `onPrimary` is the content colour used on a primary button, which keeps the
                // spinner visible on the button fill.
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary
                )
                Spacer(Modifier.width(8.dp))
                Text("Đang tạo tệp xuất...")
            } else {
                // The icon has no content description because the text next to it already
                // describes the action.
                Icon(Icons.Rounded.TableChart, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Tải & Chia sẻ Excel (.xlsx 5 sheet)", style = MaterialTheme.typography.titleSmall)
            }
        }

        // Secondary formats
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // The secondary buttons share the row equally through `weight(1f)`. Each sends its own
            // key ("csv", "report" or "json") to the same `onExportFormat`, so the caller decides
            // what each key produces. All three use the same `isExporting` gate as the main
            // button.
            OutlinedButton(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                onClick = { onExportFormat("csv") },
                enabled = !isExporting
            ) {
                Text("CSV")
            }
            OutlinedButton(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                onClick = { onExportFormat("report") },
                enabled = !isExporting
            ) {
                Text("Báo cáo")
            }
            OutlinedButton(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                onClick = { onExportFormat("json") },
                enabled = !isExporting
            ) {
                Text("JSON")
            }
        }

        // Extra space at the end of the scrolling column, so the last buttons do not sit flush
        // against the bottom edge.
        Spacer(Modifier.height(10.dp))
    }
}
