/*
 * Renders genealogy lots two ways: a table card with one row per lot, and a standalone clickable
 * card for a single lot. Neither navigates on its own. Both hand a tracking key to a callback, so
 * the caller decides what opening a lot means. Blank lineage fields fall through chains of
 * alternatives (lot code to tracking key, root code to parent code) so labels still have text when
 * data is partial. Colors come from LocalAlgaeColors, so both must run inside a composition that
 * provides it.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.GenealogyLot
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.LineageBreadcrumbBar
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.sanitizeFieldIcon
import vn.brareto.algaesmart.ui.components.toneFromString
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

/**
 * Clicking a row sends that row's trackingKey to onOpen. The breadcrumb bar gets the same onOpen,
 * so clicking an ancestor in the chain opens that ancestor instead.
 */
@Composable
private fun GenealogyTableCard(
    rows: List<GenealogyLot>,
    onOpen: (String) -> Unit,
) {
    val c = LocalAlgaeColors.current
    // The badge counts all rows, so 12 lots shows "12 lô". An empty list still draws the card,
    // with only the hint text under the headers.
    FmTableCard(
        title = "Bảng truy xuất phả hệ",
        badge = "${rows.size} lô",
        headers = listOf("Mã lô", "Thế hệ", "Chiến lược", "Dấu vết gốc-cha-con", "Trạm"),
        widthDp = intArrayOf(118, 124, 132, 380, 92),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text("Nhấn vào dòng để xem cây phả hệ chi tiết và đơn vị nuôi cấy.", color = c.textMuted, style = MaterialTheme.typography.bodySmall)
        // Each row repeats the same five widths as the header array. The two arrays are kept in
        // step only by hand.
        rows.forEach { l ->
            FmTableRow(
                widthDp = intArrayOf(118, 124, 132, 380, 92),
                onClick = { onOpen(l.trackingKey) },
                b1 = { Text(l.lotCode.ifBlank { l.trackingKey }, color = c.textPrimary, style = MaterialTheme.typography.labelSmall) },
                b2 = { StatusPill(l.tierLabel, toneFromString(l.tierColor)) },
                b3 = { StatusPill(l.strategyReviewLabel, toneFromString(l.strategyReviewColor)) },
                b4 = {
                    Column(verticalArrangement = Arrangement.spacedBy(3.dp)) {
                        LineageBreadcrumbBar(
                            chain = l.lineageChain,
                            fallback = "Giống gốc: ${l.rootLotCode.ifBlank { l.parentLotCode.ifBlank { "Giống ban đầu" } }}",
                            onOpen = onOpen,
                        )
                        // A blank parent code is replaced by a fixed label. childCount is printed
                        // as is, so a leaf lot reads "0 lô".
                        Text("Cha: ${l.parentLotCode.ifBlank { "Độc lập" }} · Con: ${l.childCount} lô · Trạm: ${MesDomainRules.friendlyStationName(l.unitId)}", color = c.textMuted, style = MaterialTheme.typography.labelSmall)
                    }
                },
                b5 = { Text(MesDomainRules.formatDecimal(l.scalePlanL, 0) ?: "—", color = c.textSecondary, style = MaterialTheme.typography.labelSmall) },
            )
        }
    }
}

/**
 * The whole card is a single button. Its target follows the chain of choices set in onClick below.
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
                onClick = {
                    onOpenLot(
                        lot.lineageChain.lastOrNull()?.trackingKey?.takeIf { it.isNotBlank() }
                            ?: lot.trackingKey.ifBlank { "tl-${lot.lotCode}-${lot.unitId}-${lot.experimentId.ifBlank { "na" }}" },
                    )
                },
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
            fallback = "Giống gốc: ${lot.rootLotCode.ifBlank { lot.parentLotCode }}",
            onOpen = onOpenLot,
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
