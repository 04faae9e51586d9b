/*
 * Renders the seed-lot traceability screen as one scrolling list: a header card with a title, a
 * linked-lot count, a search field and a row of tier filter chips, then a loading card, an empty
 * state or the lots grouped by tier. It keeps no state of its own. The query, selected tier, tier
 * counts and loading flag are read from AlgaeSmartUiState. Every keystroke or chip tap goes back
 * through onFilterChange with both tier and query, so the caller must apply the filter and supply
 * new state and grouped data. The list sits inside a pull-refresh box whose state and refreshing
 * flag also come from the caller.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ExperimentalMaterialApi
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.pullrefresh.PullRefreshIndicator
import androidx.compose.material.pullrefresh.PullRefreshState
import androidx.compose.material.pullrefresh.pullRefresh
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import vn.brareto.algaesmart.R
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

// ── Tier filter definition ────────────────────────────────────────────────────
private val TIER_FILTERS = listOf(
    "ALL"       to "Tất cả",
    "LAB_SEED"  to "🧫 G0+G1+F1+F2",
    "G0"        to "🔬 G0",
    "G1"        to "G1",
    "F1"        to "F1",
    "F2"        to "F2",
    "F2_PLUS_SEED" to "🌱 F2+",
    "F3"        to "F3",
    "F4"        to "F4",
    "F5"        to "F5",
    "F6"        to "F6",
    "F7"        to "F7",
    "F8"        to "F8",
    "F9"        to "F9",
    "F10_PLUS"  to "F10+",
)

/**
 * Đường biểu truy xuất nguồn gốc thân giống (Traceability).
 *
 * Hiển thị dạng thẻ lô sản xuất, nhóm theo tầng.
 */
@OptIn(ExperimentalMaterialApi::class)
@Composable
fun GenealogyScreen(
    lots: List<SlLotTraceabilityResponse>,
    grouped: Map<String, List<SlLotTraceabilityResponse>>,
    state: AlgaeSmartUiState,
    onFilterChange: (tier: String?, query: String) -> Unit,
    pullRefreshState: PullRefreshState,
    isRefreshing: Boolean,
    onSeedLotsClick: (String) -> Unit
) {
    // Theme palette read from the composition local; its card background, border and text colours
    // style the header card and the muted texts further down.
    val c = LocalAlgaeColors.current

    // The pullRefresh modifier sits on the Box around the LazyColumn, so an overscroll at the top
    // of the list drives pullRefreshState.
    Box(Modifier.pullRefresh(pullRefreshState)) {
        LazyColumn {
            // ── Header, search and tier filter chips ─────────────────────────
            item {
                // The same 18dp shape is used for clip and border so the fill and the outline
                // share rounded corners. Padding comes after the border so the content is inset
                // inside the outline.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(c.cardBg)
                        .border(1.dp, c.cardBorder, RoundedCornerShape(18.dp))
                        .padding(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Header with linked lot count
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Null content description, so accessibility services skip the icon and
                        // rely on the title text beside it.
                        Icon(Icons.Rounded.AccountTree, null, tint = MaterialTheme.colorScheme.primary)
                        Spacer(Modifier.width(8.dp))
                        Column {
                            Text("Truy xuất Nguồn gốc G0 → Thành phẩm",
                                color = c.textPrimary, style = MaterialTheme.typography.titleLarge)
                            // Falls back to the loaded lot count when the server total is not positive
                            val total = state.genealogy.total.takeIf { it > 0 } ?: lots.size
                            // Example: with a server total of 0 and 12 loaded lots, this reads "12
                            // lô đã liên kết"; with a total of 40 it reads 40 whatever lots holds.
                            Text("$total lô đã liên kết",
                                color = c.textMuted, style = MaterialTheme.typography.bodySmall)
                        }
                    }

                    // Search field
                    OutlinedTextField(
                        value = state.genealogyQuery,
                        onValueChange = { onFilterChange(state.genealogyTierFilter, it) },
                        placeholder = { Text("Tìm lô / đợt / ao nuôi / giai đoạn") },
                        leadingIcon = { Icon(Icons.Rounded.Search, null) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )

                    // Tier filter chips
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Chip counts come from state.genealogy, not from lots. "ALL" shows the
                        // server total, and "LAB_SEED" sums the G0, G1, F1 and F2 entries. Any
                        // other key, "F2_PLUS_SEED" and "F10_PLUS" included, is looked up
                        // directly, with a missing key counting as 0. Example: G0=2, F1=3, F2=1
                        // and no G1 gives 6.
                        TIER_FILTERS.forEach { (key, label) ->
                            val count = when (key) {
                                "ALL"     -> state.genealogy.total
                                "LAB_SEED" -> listOf("G0","G1","F1","F2").sumOf { t ->
                                    state.genealogy.tierCounts[t] ?: 0
                                }
                                else      -> state.genealogy.tierCounts[key] ?: 0
                            }
                            // A chip is marked selected only when genealogyTierFilter equals its
                            // key exactly. Tapping "ALL" sends null as the tier, while other chips
                            // send their key. The current query is passed along unchanged, so
                            // switching tiers keeps the search text. The count suffix is added
                            // only when the count is above zero.
                            FilterChip(
                                selected = state.genealogyTierFilter == key,
                                onClick  = {
                                    onFilterChange(
                                        if (key == "ALL") null else key,
                                        state.genealogyQuery
                                    )
                                },
                                label = {
                                    Text(if (count > 0) "$label ($count)" else label)
                                },
                                modifier = Modifier.heightIn(min = 48.dp)
                            )
                        }
                    }
                }
            }

            // ── Pull-to-refresh wrapper ──────────────────────────────────────
            item {
                Box(Modifier.fillMaxWidth()) {
                    // The indicator is the second list item, below the header card rather than
                    // over the Box, so it scrolls away with the content. zIndex lifts it above
                    // anything else drawn in its own Box.
                    PullRefreshIndicator(
                        refreshing  = isRefreshing,
                        state       = pullRefreshState,
                        modifier    = Modifier.align(Alignment.TopCenter).zIndex(1f)
                    )
                }
            }

            // ── Lot list / loading / empty ───────────────────────────────────
            when {
                // Loading is checked before emptiness, so a first load shows the loading card even
                // when grouped is empty. During a pull-to-refresh the current list or empty state
                // stays visible and only the indicator shows progress.
                state.isLoadingGenealogy && !isRefreshing -> {
                    item { AlgaeLoadingCard("Đang truy xuất nguồn gốc...") }
                }
                // Emptiness is judged from grouped, not lots, so a non-empty lots list with an
                // empty grouped map still shows the empty state.
                grouped.isEmpty() -> {
                    item {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            Column(
                                horizontalAlignment = Alignment.CenterHorizontally,
                                verticalArrangement = Arrangement.spacedBy(10.dp)
                            ) {
                                EmptyStateIllustration(
                                    imageRes     = R.drawable.empty_general,
                                    description  = "Không có lô giống",
                                    width        = 200.dp,
                                    height       = 150.dp
                                )
                                // The "no match" line appears only for a non-blank query. With no
                                // search text only the illustration is shown.
                                if (state.genealogyQuery.isNotBlank()) {
                                    Text(
                                        "Không tìm thấy lô khớp với \"${state.genealogyQuery}\".",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = c.textMuted
                                    )
                                }
                            }
                        }
                    }
                }
                else -> {
                    // Per-tier group cards, each followed by its lots
                    grouped.forEach { (tierName, groupLots) ->
                        item(key = "tier_$tierName") {
                            // Tier sections follow the iteration order of grouped, so the caller's
                            // map decides the order of sections on screen.
                            StatusGroupCard(
                                title = tierName,
                                lots  = groupLots
                            )
                        }
                        // LazyColumn keys must be unique across the whole list. Each lotCode
                        // therefore has to be unique across all groups and must not equal any
                        // "tier_"-prefixed header key, or Compose throws on the duplicate.
                        items(
                            items = groupLots,
                            key   = { it.lotCode }
                        ) { lot -> LotCard(lot) }
                    }
                }
            }

            // Trailing 22dp spacer so the last card is not flush with the bottom edge. It is added
            // in every branch: loading, empty and list.
            item { Spacer(Modifier.height(22.dp)) }
        }
    }
}
