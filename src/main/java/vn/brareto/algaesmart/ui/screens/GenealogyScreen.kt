/*
 * Shows the lots from the UI state in a scrolling list, narrowed by a tier filter and a text query
 * that both live in the state. The header gets the filtered lots and onFilterChange, so filter
 * changes go back to the caller. The caller then updates the state, and this list is rebuilt from
 * it.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.GenealogyLot
import vn.brareto.algaesmart.data.LotLineageDetailResponse
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.LineageBreadcrumbBar
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.components.sanitizeFieldIcon
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.theme.AlgaeSemanticColors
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
                genealogyEmptyContent(c, state)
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

/*
 * The header card: a title, a linked-lot count, a search field and a row of tier filter chips. It
 * keeps no state of its own. The query, selected tier and tier counts are read from
 * AlgaeSmartUiState. Every keystroke or chip tap goes back through onFilterChange with both tier
 * and query, so the caller must apply the filter and supply new state.
 */
@Composable
private fun genealogyHeader(
    c: AlgaeSemanticColors,
    state: AlgaeSmartUiState,
    onFilterChange: (String, String) -> Unit,
    lots: List<GenealogyLot>,
    scope: LazyItemScope,
) {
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
            onValueChange = { queryChangeHandler(onFilterChange, state, it) },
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
            // other key is looked up directly, with a missing key counting as 0. Example: G0=2, F1=3, F2=1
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
                // key exactly. Every chip sends its key. The current query is passed along unchanged, so
                // switching tiers keeps the search text. The count suffix is added
                // only when the count is above zero.
                FilterChip(
                    selected = state.genealogyTierFilter == key,
                    onClick  = { tierChangeHandler(onFilterChange, key, state) },
                    label = {
                        Text(if (count > 0) "$label ($count)" else label)
                    },
                    modifier = Modifier.heightIn(min = 48.dp)
                )
            }
        }
    }
}

@Composable
private fun genealogyEmptyContent(c: AlgaeSemanticColors, state: AlgaeSmartUiState) {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Không có lô giống", style = MaterialTheme.typography.titleMedium, color = c.textPrimary)
            // The "no match" line appears only for a non-blank query. With no
            // search text only the title is shown.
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

/*
 * Two handlers rebuild the full tier-and-query pair from the current state, so changing either
 * field still sends both values to one shared callback.
 */

/** Forwards a changed search query, keeping the current tier filter. */
private fun queryChangeHandler(
    onFilterChange: (String, String) -> Unit,
    state: AlgaeSmartUiState,
    query: String,
) {
    // The callback takes tier first and query second, and both handlers must keep that order.
    onFilterChange(state.genealogyTierFilter, query)
}

/** Forwards a tier selection, keeping the current search query. */
private fun tierChangeHandler(
    onFilterChange: (String, String) -> Unit,
    tierKey: String,
    state: AlgaeSmartUiState,
) {
    onFilterChange(tierKey, state.genealogyQuery)
}

/*
 * Renders a genealogy lot as a standalone clickable card. It does not navigate on its own: it
 * hands the lot code to a callback, so the caller decides what opening a lot means. A blank root
 * code falls back to the parent code so labels still have text when data is partial. Colors come
 * from LocalAlgaeColors, so it must run inside a composition that provides it.
 */
/**
 * The whole card is a single button that opens the lot through openGenealogyLot.
 */
@Composable
private fun GenealogyLotCard(
    lot: GenealogyLot,
    onOpenLot: (String) -> Unit,
) {
    val c = LocalAlgaeColors.current
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(c.cardBg)
            .border(1.dp, c.cardBorder, RoundedCornerShape(18.dp))
            .clickable(
                role = Role.Button,
                onClick = { openGenealogyLot(onOpenLot, lot) },
            )
            .padding(14.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives the text column the leftover width, so the status pill on the right
            // keeps its natural size.
            Column(Modifier.weight(1f)) {
                Text(
                    "${sanitizeFieldIcon(lot.tierIcon)} ${lot.lotCode}",
                    color = c.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    "${lot.strain} · ${MesDomainRules.friendlyStationName(lot.unitId)}",
                    color = c.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The raw tier is shown when tierLabel is blank.
            StatusPill(lot.tierLabel.ifBlank { lot.tier }, toneFromString(lot.tierColor))
        }
        // The origin line is left out entirely when the summary is blank, rather than showing an
        // empty row.
        if (lot.originSummary.isNotBlank()) {
            Text(
                lot.originSummary,
                color = c.textPrimary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        LineageBreadcrumbBar(
            chain = lot.lineageChain,
            fallbackSummary = "Giống gốc: ${lot.rootLotCode.ifBlank { lot.parentLotCode }}",
            onLotClick = onOpenLot,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "OD: ${lot.odLatest?.let { od -> MesDomainRules.formatDecimal(od, 2) } ?: "—"} · ${lot.createdAt.take(10)}",
                color = c.textMuted,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                if (lot.childCount > 0) "Xem cây (${lot.childCount} lô con) →" else "Xem phả hệ →",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
            )
        }
    }
}

@Composable
private fun lotItemContent(lot: GenealogyLot, onOpenLot: (String) -> Unit, scope: LazyItemScope) {
    GenealogyLotCard(lot, onOpenLot)
}

/**
 * Passes only the lot's code to the callback, so the caller gets no other lot fields.
 */
private fun openGenealogyLot(onOpenLot: (String) -> Unit, lot: GenealogyLot) {
    onOpenLot(lot.lotCode)
}

/*
 * Shows a lot's lineage detail in a modal bottom sheet themed with the app's card background. All
 * content and actions are handed to GenealogyDetailContent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GenealogyDetailBottomSheet(
    detail: LotLineageDetailResponse,
    onDismiss: () -> Unit,
    onNavigateLot: (String) -> Unit,
    onExportLotDossier: (String) -> Unit,
) {
    val c = LocalAlgaeColors.current
    // Skipping the partially expanded state makes the sheet open straight to full height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheetState,
        containerColor = c.cardBg,
    ) {
        // onDismiss also goes to the content, so a close action inside it ends in the same
        // callback as swiping or tapping outside the sheet.
        GenealogyDetailContent(
            detail = detail,
            onDismiss = onDismiss,
            onNavigateLot = onNavigateLot,
            onExportLotDossier = onExportLotDossier,
        )
    }
}

/*
 * Renders a scrollable lineage sheet for one lot from a single LotLineageDetailResponse. The node
 * feeds the header, the metric tiles, the export button and the highlighted current-lot card. The
 * ancestors, secondaryInputs, descendants and logs lists feed the numbered sections below. The
 * composable keeps no state of its own except the scroll position, so every interaction goes back
 * through the three callbacks and the caller decides what dismissing, exporting or moving to
 * another lot does. Tapping an ancestor, secondary input or descendant row passes that row's
 * lotCode to onNavigateLot.
 */
// Lineage detail of one lot: header, metrics, dossier export, ancestor chain,
// secondary inputs, descendants and related logs.
@Composable
fun GenealogyDetailContent(
    detail: LotLineageDetailResponse,
    onDismiss: () -> Unit,
    onNavigateLot: (String) -> Unit,
    onExportLotDossier: (String) -> Unit
) {
    // Every colour in the sheet comes from the theme's composition local, so the palette follows
    // whatever LocalAlgaeColors provides above this call.
    val colors = LocalAlgaeColors.current
    // The same node is read by the header, the metrics, the export button and the highlighted card
    // at the end of the ancestor chain.
    val node = detail.node

    // Modifier order matters here. The background comes first so the card colour also fills the
    // navigation-bar inset. The inset is applied before verticalScroll so it pads the viewport
    // rather than scrolling away. The padding after verticalScroll sits inside the scrolled
    // content.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.cardBg)
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The weight makes the text column take only the width left over, so a long lot code
            // wraps instead of pushing the close button out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = sanitizeFieldIcon(node.tierIcon) + " " + node.lotCode,
                    style = MaterialTheme.typography.titleLarge,
                    color = colors.textPrimary
                )
                Text(
                    text = "${node.tierLabel} · ${node.strain}",
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.textSecondary
                )
            }
            // The explicit 48 dp size keeps the close icon's tap target at the usual minimum touch
            // size.
            IconButton(
                onClick = onDismiss,
                modifier = Modifier.size(48.dp)
            ) {
                Icon(Icons.Rounded.Close, contentDescription = "Đóng cây phả hệ", tint = colors.textPrimary)
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A blank unitId is swapped for a dash before friendlyStationName is called, so that
            // function receives the dash rather than an empty string.
            MetricTile(
                label = "Trạm / Khu",
                value = MesDomainRules.friendlyStationName(node.unitId.ifBlank { "—" }),
                modifier = Modifier.weight(1f)
            )
            // A null odLatest shows a dash; otherwise formatDecimal is called with 2 as its
            // precision argument.
            MetricTile(
                label = "OD680",
                value = node.odLatest?.let { MesDomainRules.formatDecimal(it, 2) } ?: "—",
                tone = BadgeTone.EMERALD,
                modifier = Modifier.weight(1f)
            )
            // At 1000 L or more the volume is divided by 1000 and shown in m³, so 2500.0 becomes
            // formatDecimal(2.5, 1) with an m³ suffix. Exactly 1000.0 also takes this branch.
            // Below 1000, toInt truncates, so 750.9 shows as 750 L.
            MetricTile(
                label = "Thể tích",
                value = if (node.volumeL >= 1000.0) {
                    "${MesDomainRules.formatDecimal(node.volumeL / 1000.0, 1)} m³"
                } else {
                    "${node.volumeL.toInt()} L"
                },
                modifier = Modifier.weight(1f)
            )
        }

        // Traceability dossier export button
        Button(
            onClick = { onExportLotDossier(node.lotCode) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp)
        ) {
            // The icon is decorative (null description) because the button text beside it already
            // names the action.
            Icon(Icons.Rounded.FileDownload, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                text = "Xuất Hồ sơ Truy xuất lô ${node.lotCode}",
                style = MaterialTheme.typography.labelLarge
            )
        }

        // Ancestor chain ending at the current lot
        Text(
            text = "1. Chuỗi Nguồn gốc Đầu vào (${detail.ancestors.size + 1} bậc)",
            style = MaterialTheme.typography.titleSmall,
            color = colors.textPrimary
        )

        // This column holds every ancestor followed by the current-lot card, which is why the
        // heading counts ancestors.size + 1. For example, 3 ancestors give 4 tiers, and an empty
        // list gives 1 tier with only the current card.
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Ancestors are drawn in list order. An arrow follows each one, including the last, so
            // the final arrow points at the current-lot card. The clip comes before clickable so
            // the ripple stays inside the rounded corners.
            detail.ancestors.forEach { anc ->
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { onNavigateLot(anc.lotCode) },
                    shape = RoundedCornerShape(12.dp),
                    color = colors.subtleBg,
                    border = BorderStroke(1.dp, colors.cardBorder)
                ) {
                    Row(
                        modifier = Modifier.padding(10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The trailing space separates the icon from the text column without
                        // needing a Spacer.
                        Text(
                            text = "${sanitizeFieldIcon(anc.tierIcon)} ",
                            style = MaterialTheme.typography.titleMedium
                        )
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                text = "${anc.lotCode} · ${anc.tierLabel}",
                                style = MaterialTheme.typography.titleSmall,
                                color = colors.textPrimary
                            )
                            // createdAt.take(10) keeps at most the first ten characters. Shorter
                            // strings pass through unchanged, and take never throws on them.
                            // Unlike the header, this unitId is passed to friendlyStationName
                            // without a blank check.
                            Text(
                                text = "${MesDomainRules.friendlyStationName(anc.unitId)} · ${anc.createdAt.take(10)}",
                                style = MaterialTheme.typography.bodySmall,
                                color = colors.textMuted
                            )
                        }
                        // The same fixed pill appears on every ancestor. The tap is handled by the
                        // whole Surface, not by the pill.
                        StatusPill(text = "Mở", tone = BadgeTone.CYAN)
                    }
                }
                // Tree link arrow
                Icon(
                    Icons.Rounded.ArrowDownward,
                    contentDescription = null,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .size(16.dp),
                    tint = colors.textMuted
                )
            }

            // The lot currently being viewed
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = colors.emeraldBg,
                border = BorderStroke(1.5.dp, colors.emeraldBorder)
            ) {
                Column(modifier = Modifier.padding(12.dp)) {
                    Text(
                        text = "${sanitizeFieldIcon(node.tierIcon)} ${node.lotCode} (ĐANG XEM)",
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.emeraldFg
                    )
                    // When originSummary is blank, the strain is shown in its place.
                    Text(
                        text = node.originSummary.ifBlank { node.strain },
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.emeraldFg
                    )
                }
            }
        }

        // Secondary inputs
        if (detail.secondaryInputs.isNotEmpty()) {
            // This heading is fixed text and is not derived from the list, unlike the counts in
            // sections 1, 3 and 4.
            Text(
                text = "2. Giống bổ sung định kỳ (+6×20L)",
                style = MaterialTheme.typography.titleSmall,
                color = colors.textPrimary
            )
            // In this chain clickable comes after clip and background but before padding. That
            // makes the padded area part of the tap target and keeps the ripple inside the rounded
            // shape.
            detail.secondaryInputs.forEach { input ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.cyanBg)
                        .clickable(role = Role.Button) { onNavigateLot(input.lotCode) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        // The lot code, quantity note, date and operator are shown as received,
                        // with no blank fallback.
                        Text(
                            text = "🧴 ${input.lotCode} · ${input.qtyNote}",
                            style = MaterialTheme.typography.titleSmall,
                            color = colors.cyanFg
                        )
                        Text(
                            text = "${input.date} · ${input.operator}",
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.cyanFg
                        )
                    }
                }
            }
        }

        // Descendants
        if (detail.descendants.isNotEmpty()) {
            // The section numbers are fixed in the text, so when the secondary inputs are empty
            // this heading still reads 3 and number 2 is skipped.
            Text(
                text = "3. Lô con / Sản phẩm Đầu ra (${detail.descendants.size})",
                style = MaterialTheme.typography.titleSmall,
                color = colors.textPrimary
            )
            // The border uses the same rounded shape as the clip, so the outline matches the
            // clipped background and the ripple.
            detail.descendants.forEach { desc ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 52.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(colors.subtleBg)
                        .border(1.dp, colors.cardBorder, RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { onNavigateLot(desc.lotCode) }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            text = "${sanitizeFieldIcon(desc.tierIcon)} ${desc.lotCode} · ${desc.tierLabel}",
                            style = MaterialTheme.typography.titleSmall,
                            color = colors.textPrimary
                        )
                        // A blank originSummary falls back to the friendly station name for the
                        // descendant's unitId.
                        Text(
                            text = desc.originSummary.ifBlank { MesDomainRules.friendlyStationName(desc.unitId) },
                            style = MaterialTheme.typography.bodySmall,
                            color = colors.textSecondary
                        )
                    }
                    // A blank relationLabel is shown as "CON" in the amber pill.
                    StatusPill(text = desc.relationLabel.ifBlank { "CON" }, tone = BadgeTone.AMBER)
                }
            }
        }

        // Log entries are display-only; unlike the lot rows above, they have no click handler.
        if (detail.logs.isNotEmpty()) {
            Text(
                text = "4. Nhật ký vận hành liên quan (${detail.logs.size})",
                style = MaterialTheme.typography.titleSmall,
                color = colors.textPrimary
            )
            // The heading counts every log, but only the first six in list order are drawn. With 9
            // logs, for example, the heading shows 9 while only 6 entries appear.
            detail.logs.take(6).forEach { log ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(colors.subtleBg)
                        .padding(10.dp)
                ) {
                    Text(
                        text = log.title,
                        style = MaterialTheme.typography.titleSmall,
                        color = colors.textPrimary
                    )
                    // When od680 is null, let yields null and orEmpty turns it into an empty
                    // string, so the OD segment and its separator are left out entirely.
                    Text(
                        text = "${formatShortTime(log.loggedAt)} · ${log.operatorName}${log.od680?.let { " · OD ${MesDomainRules.formatDecimal(it, 2)}" }.orEmpty()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = colors.textMuted
                    )
                }
            }
        }

        // This final spacer comes after the column's 12 dp item spacing and before the 6 dp bottom
        // padding. Together they leave room below the last section.
        Spacer(Modifier.height(10.dp))
    }
}
