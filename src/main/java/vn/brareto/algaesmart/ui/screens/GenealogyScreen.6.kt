/*
 * Renders a scrollable lineage sheet for one lot from a single LotLineageDetailResponse. The node
 * feeds the header, the metric tiles, the export button and the highlighted current-lot card. The
 * ancestors, secondaryInputs, descendants and logs lists feed the numbered sections below. The
 * composable keeps no state of its own except the scroll position, so every interaction goes back
 * through the three callbacks and the caller decides what dismissing, exporting or moving to
 * another lot does. Tapping an ancestor, secondary input or descendant row passes that row's
 * lotCode to onNavigateLot.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDownward
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.FileDownload
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.LotLineageDetailResponse
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.components.sanitizeFieldIcon
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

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
