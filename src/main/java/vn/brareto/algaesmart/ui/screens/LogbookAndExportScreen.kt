/*
 * Builds the logbook screen from UI state. The dashboard's field logs are narrowed by a unit
 * filter and a search keyword, then passed with the callbacks to logbookScreenItems, which fills
 * the lazy column.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.MesDomainRules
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
        // The receiver scope is passed as the last positional argument so the helper can add items
        // to this column.
        logbookScreenItems(
            state, filteredLogs, colors, onOpenExport,
            onFilterChange, unitChoices, onSyncOffline, onDeleteOffline, onOpenLot, this
        )
    }
}
