/*
 * Shows the lots from the UI state in a scrolling list, narrowed by a tier filter and a text query
 * that both live in the state. The header gets the filtered lots and onFilterChange, so filter
 * changes go back to the caller. The caller then updates the state, and this list is rebuilt from
 * it.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/**
 * Pairs of a filter key and its chip label. A lot matches a key when its tier equals the key,
 * ignoring case. ALL and LAB_SEED are handled separately.
 */
private val TIER_FILTERS = listOf(
    "ALL" to "Tất cả",
    "LAB_SEED" to "🧬 G0–F2",
    "SEED_1L" to "🧪 1L",
    "SEED_20L" to "🧴 20L",
    "HPBR_1M3" to "🌀 HPBR",
    "VPBR_2M3" to "🗼 VPBR",
    "RACEWAY_4M3" to "🏠 RW 4m³",
    "HARVEST" to "📦 Thu",
    "LIPID_80L" to "🔥 80L",
    "PRODUCT" to "🏷️ SP",
)

// -- Genealogy Screen --
@Composable
fun GenealogyScreen(state: AlgaeSmartUiState, onFilterChange: (String, String) -> Unit, onOpenLot: (String) -> Unit) {
    val c = LocalAlgaeColors.current
    val lots = state.genealogy.lots.filter { lot ->
        val tierOk = state.genealogyTierFilter == "ALL" || when (state.genealogyTierFilter) {
            // "LAB_SEED" là bộ lọc đặc biệt gom cả 4 tầng G0–F2.
            "LAB_SEED" -> lot.tier.uppercase() in setOf("G0", "G1", "F1", "F2")
            else -> lot.tier.equals(state.genealogyTierFilter, ignoreCase = true)
        }
        // Trimming means a query of only spaces counts as empty and matches every lot.
        val q = state.genealogyQuery.trim()
        // The query matches if it appears anywhere in one of four fields, ignoring case. For
        // example, "ab" matches lotCode "LAB-01".
        val textOk = q.isEmpty() || lot.lotCode.contains(q, true) || lot.strain.contains(q, true) || lot.unitId.contains(q, true) || lot.rootLotCode.contains(q, true)
        tierOk && textOk
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(c.canvas),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Fixed keys keep the header and empty-state items stable when the list changes.
        item(key = "gen_header") {
            genealogyHeader(c, state, onFilterChange, lots, this)
        }

        // The header stays visible even when the filters exclude every lot, so the filters can
        // still be changed.
        if (lots.isEmpty()) {
            item(key = "gen_empty") {
                genealogyEmptyContent()
            }
        } else {
            // lotCode must be unique among the filtered lots, because LazyColumn needs distinct
            // item keys.
            items(lots, key = { it.lotCode }) { lot ->
                lotItemContent(lot, onOpenLot, this)
            }
        }
    }
}
