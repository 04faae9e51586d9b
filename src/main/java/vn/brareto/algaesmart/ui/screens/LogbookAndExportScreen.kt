/*
 * Builds the logbook screen from UI state. The dashboard's field logs are narrowed by a unit
 * filter and a search keyword, then passed with the callbacks to logbookScreenItems, which fills
 * the lazy column.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.DeleteOutline
import androidx.compose.material.icons.rounded.TableChart
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import kotlin.math.abs
import vn.brareto.algaesmart.data.ExportFilterParams
import vn.brareto.algaesmart.data.ExportPreviewResponse
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.EmptyStateCard
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.components.OfflineQueueBanner
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.theme.AlgaeSemanticColors
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

// Logbook screen: filters field logs by unit and search text, builds the unit choices,
// and lays the entries out in a lazy column.
@Composable
fun LogbookScreen(
    state: AlgaeSmartUiState,
    onFilterChange: (String, String) -> Unit,
    onOpenExport: () -> Unit,
    onOpenLot: (String) -> Unit,
    onSyncOffline: () -> Unit,
    onDeleteOffline: (String) -> Unit
) {
    val colors = LocalAlgaeColors.current
    val fieldLogs = state.dashboard.fieldLogs
    // "ALL" always comes first; blank unit ids are dropped and repeats removed, so units A, A, "",
    // B give ALL, A, B.
    val unitChoices = remember(fieldLogs) { listOf("ALL") + fieldLogs.map { it.unitId }.filter { it.isNotBlank() }.distinct() }
    // The query and the filter are remember keys, so typing or choosing a unit recomputes the list
    // instead of reusing a stale one.
    val filteredLogs = remember(fieldLogs, state.logSearchQuery, state.logUnitFilter) {
        val keyword = state.logSearchQuery.trim()
        fieldLogs.filter { log ->
            val unitOk = state.logUnitFilter == "ALL" || log.unitId.equals(state.logUnitFilter, ignoreCase = true)
            // A whitespace-only query matches every log. Otherwise any listed field containing the
            // keyword, ignoring case, matches, including the station's friendly name.
            val searchOk = keyword.isEmpty() || listOf(
                log.title, log.unitId, MesDomainRules.friendlyStationName(log.unitId), log.lotCode, log.operatorName, log.notes
            ).any { it.contains(keyword, ignoreCase = true) }
            unitOk && searchOk
        }
    }
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.canvas),
        contentPadding = PaddingValues(12.dp, 8.dp, 12.dp, 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The helper is an extension of this column's scope, so it can add items to it.
        logbookScreenItems(
            state, filteredLogs, colors, onOpenExport,
            onFilterChange, unitChoices, onSyncOffline, onDeleteOffline, onOpenLot
        )
    }
}

/*
 * Renders the field logbook as lazy-list content and one card per log entry. The caller
 * supplies the UI state, the already filtered log list and callbacks, and this code only reads the
 * state and reports user actions back. Search text and unit filter always travel together through
 * onFilterChange, so either control resends the other's current value. The offline queue box
 * appears above the logs only while the queue holds entries. Each log is drawn by FieldLogCard.
 */

// Fills the lazy list of the logbook screen: the header with export, search and unit
// filters, the offline queue box, and the log rows.
private fun LazyListScope.logbookScreenItems(
    state: AlgaeSmartUiState,
    filteredLogs: List<FieldLog>,
    colors: AlgaeSemanticColors,
    onOpenExport: () -> Unit,
    onFilterChange: (String, String) -> Unit,
    unitChoices: List<String>,
    onSyncOffline: () -> Unit,
    onDeleteOffline: (String) -> Unit,
    onOpenLot: (String) -> Unit
) {
    // Fixed string keys on the header, queue box and empty card keep them distinct from the log
    // rows, whose keys all begin with "log_" followed by the id.
    item(key = "log_header") {
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(colors.cardBg).border(1.dp, colors.cardBorder, RoundedCornerShape(18.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Nhật ký Vận hành Hiện trường", color = colors.textPrimary, style = MaterialTheme.typography.titleLarge)
            Button(onClick = onOpenExport, modifier = Modifier.fillMaxWidth().heightIn(min = 50.dp), shape = RoundedCornerShape(14.dp)) { Text("Xuất File Excel", maxLines = 2) }
            // Typing sends the new query together with the unchanged unit filter, so the filter
            // survives a search edit.
            OutlinedTextField(
                value = state.logSearchQuery,
                onValueChange = { onFilterChange(it, state.logUnitFilter) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                leadingIcon = { Text("🔎") },
                placeholder = { Text("Tìm mã lô / mã thùng / ca / tên trạm") }
            )
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A chip is selected only when its option equals state.logUnitFilter exactly. The
                // "ALL" option shows the count of every log in the dashboard, not the filtered
                // count, so it stays the same while searching; other options are shown through
                // MesDomainRules.friendlyStationName.
                unitChoices.forEach { option ->
                    FilterChip(
                        selected = state.logUnitFilter == option,
                        onClick = { onFilterChange(state.logSearchQuery, option) },
                        label = {
                            Text(if (option == "ALL") "Tất cả (${state.dashboard.fieldLogs.size})" else MesDomainRules.friendlyStationName(option))
                        },
                        modifier = Modifier.heightIn(min = 48.dp)
                    )
                }
            }
        }
    }
    // With an empty queue no item is emitted, so the list starts with the header and then the
    // logs.
    if (state.offlineQueue.isNotEmpty()) {
        item(key = "offline_queue_box") {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OfflineQueueBanner(
                    count = state.offlineQueue.size,
                    isSyncing = state.isSubmitting,
                    onSyncNow = onSyncOffline
                )
                // Each pending entry gets an amber border while lastError is blank and a danger
                // border once it holds text; the error line itself is shown under the same
                // condition.
                state.offlineQueue.forEach { entry ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(12.dp))
                            .background(colors.cardBg)
                            .border(
                                1.dp,
                                if (entry.lastError.isBlank()) colors.amberBorder else colors.dangerBorder,
                                RoundedCornerShape(12.dp)
                            )
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(entry.title, color = colors.textPrimary, style = MaterialTheme.typography.titleSmall)
                            Text("Chờ gửi · ${formatShortTime(entry.createdAt)}", color = colors.textMuted, style = MaterialTheme.typography.bodySmall)
                            if (entry.lastError.isNotBlank()) Text("Lỗi: ${entry.lastError}", color = colors.dangerFg, style = MaterialTheme.typography.bodySmall)
                        }
                        // Deletion passes only entry.id, so the caller identifies queue entries by
                        // that id.
                        IconButton(onClick = { onDeleteOffline(entry.id) }, modifier = Modifier.size(48.dp)) {
                            Icon(Icons.Rounded.DeleteOutline, contentDescription = "Xóa phiếu ${entry.title}", tint = colors.dangerFg)
                        }
                    }
                }
            }
        }
    }
    // The empty card replaces the rows entirely, so the list never shows rows and the empty
    // message together.
    if (filteredLogs.isEmpty()) {
        item(key = "logs_empty") {
            EmptyStateCard("Không tìm thấy nhật ký theo bộ lọc hiện tại.", "Thử đổi đơn vị, tìm mã lô/mã thùng/ca hoặc tạo phiếu nuôi mới.")
        }
    } else {
        // Lazy keys must be unique, so each id and loggedAt pair may appear only once in
        // filteredLogs; a log edited to a new loggedAt gets a new key and a fresh row.
        items(
            items = filteredLogs,
            key = { item -> "log_${item.id}_${item.loggedAt}" }
        ) { fieldLog ->
            FieldLogCard(
                log = fieldLog,
                onOpenLot = onOpenLot
            )
        }
    }
}

/*
 * Renders one FieldLog as a rounded card of stacked rows: a header with step code, station and
 * time, then title, metric pills, lot chips, chemical summary, notes and an operator footer. Each
 * optional part is shown only when its field is non-null, positive or non-blank, so sparse logs
 * give shorter cards. The only interaction is tapping a lot chip, which passes that chip's lot
 * code to the caller's onOpenLot callback. Station and morphology labels and number formatting are
 * taken from MesDomainRules.
 */

/**
 * Stateless card; all display decisions are made from the log on each recomposition, and
 * navigation is left to onOpenLot.
 */
@Composable
fun FieldLogCard(
    log: FieldLog,
    onOpenLot: (String) -> Unit
) {
    val c = LocalAlgaeColors.current
    // Computed once so the pH pill's tone can use it: a drift of -0.30 gives abs 0.30 > 0.25, so
    // hasDrift is true; exactly 0.25 gives false, and a null drift counts as no drift.
    val hasDrift = log.phDrift?.let { abs(it) > 0.25 } ?: false

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.cardBg)
            .border(1.dp, c.cardBorder, RoundedCornerShape(16.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp)
    ) {
        // Row 1: Step code + station + time
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A blank step code drops its pill entirely, leaving the station pill first in the
                // header.
                if (log.stepCode.isNotBlank()) {
                    StatusPill(log.stepCode, BadgeTone.CYAN)
                }
                // The station pill is always shown, whether or not a step code precedes it.
                StatusPill(MesDomainRules.friendlyStationName(log.unitId), BadgeTone.EMERALD)
            }
            Text(
                text = formatShortTime(log.loggedAt),
                color = c.textMuted,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // Title
        Text(
            text = log.title,
            color = c.textPrimary,
            style = MaterialTheme.typography.titleSmall
        )

        // Metric pills
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Pills appear in a fixed order (OD, pH, chlorine, harvest, morphology), each only
            // when its value is present. The row scrolls sideways so a full set never wraps.
            log.od680?.let { od ->
                StatusPill("OD ${MesDomainRules.formatDecimal(od, 2)}", BadgeTone.NEUTRAL)
            }
            log.handPh?.let { ph ->
                val phStr = MesDomainRules.formatDecimal(ph, 2)
                // The drift suffix needs a recorded pH, since it is built inside the handPh block;
                // drift 0.10 becomes " (Δ+0.10)". Zero also gets "+", and negative drift gets no
                // sign prefix here.
                val deltaStr = log.phDrift?.let { drift ->
                    val sign = if (drift >= 0) "+" else ""
                    " (Δ$sign${MesDomainRules.formatDecimal(drift, 2)})"
                } ?: ""
                // The tone follows hasDrift rather than the sign of the drift, so both large rises
                // and large falls turn the pill DANGER.
                StatusPill(
                    "pH $phStr$deltaStr",
                    if (hasDrift) BadgeTone.DANGER else BadgeTone.NEUTRAL
                )
            }
            // A residual above 0.05 ppm is AMBER; exactly 0.05 or less is EMERALD.
            log.chlorineResidualPpm?.let { chlo ->
                StatusPill(
                    "Clo ${MesDomainRules.formatDecimal(chlo, 1)} ppm",
                    if (chlo > 0.05) BadgeTone.AMBER else BadgeTone.EMERALD
                )
            }
            // takeIf drops zero and negative weights along with null, so only a real harvest shows
            // this pill.
            log.dryKg?.takeIf { it > 0.0 }?.let { dryKg ->
                StatusPill("Thu ${MesDomainRules.formatDecimal(dryKg, 2)} kgDW", BadgeTone.AMBER)
            }
            // The check is case-sensitive, so only the exact "NORMAL" or a blank status hides the
            // pill; any other value, for example "normal", shows it as DANGER.
            if (log.morphologyStatus != "NORMAL" && log.morphologyStatus.isNotBlank()) {
                StatusPill(
                    "Kính: ${MesDomainRules.friendlyMorphologyLabel(log.morphologyStatus)}",
                    BadgeTone.DANGER
                )
            }
        }

        // Lot code and source lot chip row
        if (log.lotCode.isNotBlank() || log.sourceLotCode.isNotBlank()) {
            // The outer check keeps an empty scrolling row from being laid out when neither lot
            // code is set.
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (log.lotCode.isNotBlank()) {
                    // The 48dp minimum height gives a touch-sized target. Clipping before
                    // clickable keeps the press ripple inside the rounded corners.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = c.subtleBg,
                        border = BorderStroke(1.dp, c.cardBorder),
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(role = Role.Button) { onOpenLot(log.lotCode) }
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "🧬 Lô: ${log.lotCode}",
                                color = MaterialTheme.colorScheme.primary,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
                if (log.sourceLotCode.isNotBlank()) {
                    // Same chip layout as the lot chip, but it opens the source lot, so a tap
                    // moves to the parent lot rather than the current one.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = c.subtleBg,
                        border = BorderStroke(1.dp, c.cardBorder),
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .clickable(role = Role.Button) { onOpenLot(log.sourceLotCode) }
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                text = "← Nguồn: ${log.sourceLotCode}",
                                color = c.cyanFg,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }
                    }
                }
            }
        }

        // Chemical summary
        if (log.chemicalSummary.isNotBlank()) {
            // Bold amber text sets chemical additions apart from the plain notes below.
            Text(
                text = "🧪 ${log.chemicalSummary}",
                color = c.amberFg,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
        }

        // Notes
        if (log.notes.isNotBlank()) {
            // Notes are shown as given, with no trimming or length limit, so long notes make the
            // card taller.
            Text(
                text = log.notes,
                color = c.textSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // Operator name footer
        Text(
            text = "Người ghi: ${log.operatorName.ifBlank { "KTV Trại Tảo" }}",
            color = c.textMuted,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/*
 * Shows the log export controls in a modal bottom sheet. Filters, preview and export progress come
 * from the caller, and every user action goes back through the callbacks unchanged, so the sheet
 * keeps no state of its own.
 */

/**
 * ModalBottomSheet with the export filters and the export format choice.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportLogsBottomSheet(
    filters: ExportFilterParams,
    preview: ExportPreviewResponse?,
    isExporting: Boolean,
    onUpdateFilters: (ExportFilterParams) -> Unit,
    onExportFormat: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val colors = LocalAlgaeColors.current
    // Setting skipPartiallyExpanded to true makes the sheet open straight to full height, with no
    // half-open stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Swiping the sheet away or tapping outside it calls the same onDismiss that the content
    // receives.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = colors.cardBg
    ) {
        // All six arguments pass through as given, so any change to filters or the chosen format
        // reaches the caller only through onUpdateFilters and onExportFormat.
        ExportLogsSheetContent(
            filters = filters,
            preview = preview,
            isExporting = isExporting,
            onUpdateFilters = onUpdateFilters,
            onExportFormat = onExportFormat,
            onDismiss = onDismiss
        )
    }
}

/*
 * Renders the body of a sheet that edits log-export filters, previews their effect and starts an
 * export. The filters object is owned by the caller. Every chip, text field and checkbox builds a
 * changed copy with `copy` and hands it to `onUpdateFilters`, and the screen only changes once the
 * caller passes the new value back in. The only state held here is `activePreset`, which decides
 * which date chip is highlighted. The export buttons pass a format key string to `onExportFormat`
 * and are all disabled while `isExporting` is true.
 */

/**
 * Fields read `filters` directly and never keep a local copy, so if the caller ignores
 * `onUpdateFilters`, typing and toggling appear to do nothing.
 */
@OptIn(ExperimentalLayoutApi::class)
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
                    // With today as the 10th of a month, minusDays(7) yields a range from the 3rd to the 10th,
                    // written as ISO yyyy-MM-dd.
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
