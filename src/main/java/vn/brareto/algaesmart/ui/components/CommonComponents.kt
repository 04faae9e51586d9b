/*
 * Shared Compose building blocks that turn status data into small colored pills, metric tiles,
 * alert banners, lineage breadcrumbs and empty-state cards. Colors come from one path: a raw
 * status word goes through toneFromString to a BadgeTone, then toneColors reads LocalAlgaeColors
 * and returns a background, foreground and border triple that each component destructures in that
 * order. Several banners pick their tone and icon from a single Boolean or count, so the caller's
 * flag alone decides the warning or success look. Taps are reported to the caller through the
 * lambdas passed in. formatShortTime is a plain string helper for compact timestamps.
 */
package vn.brareto.algaesmart.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.CloudDone
import androidx.compose.material.icons.rounded.CloudOff
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.VerifiedUser
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale
import vn.brareto.algaesmart.data.LineageNode
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.theme.AlgaeSemanticColors
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

@Composable
fun toneColors(tone: BadgeTone): Triple<Color, Color, Color> {
    val c = LocalAlgaeColors.current
    return when (tone) {
        BadgeTone.EMERALD -> Triple(c.emeraldBg, c.emeraldFg, c.emeraldBorder)
        BadgeTone.CYAN -> Triple(c.cyanBg, c.cyanFg, c.cyanBorder)
        BadgeTone.AMBER -> Triple(c.amberBg, c.amberFg, c.amberBorder)
        BadgeTone.DANGER -> Triple(c.dangerBg, c.dangerFg, c.dangerBorder)
        BadgeTone.NEUTRAL -> Triple(c.subtleBg, c.textSecondary, c.cardBorder)
    }
}
/**
 * Maps free-form status or color words from data to a BadgeTone. Matching is exact after
 * lowercasing, with no trimming. So "PASS" becomes EMERALD, but " pass" with a leading space, an
 * empty string or any unknown word becomes NEUTRAL.
 */
fun toneFromString(raw: String): BadgeTone {
    // Locale.ROOT keeps lowercasing independent of the device language, so locale-specific case
    // rules cannot change which keys match.
    val v = raw.lowercase(Locale.ROOT)
    return when (v) {
        "emerald", "green", "completed", "optimal", "ready", "pass" -> BadgeTone.EMERALD
        "cyan", "teal", "info" -> BadgeTone.CYAN
        "amber", "warning", "warn", "pending", "harvest_ready" -> BadgeTone.AMBER
        "danger", "red", "fail", "critical", "overdue", "stopped" -> BadgeTone.DANGER
        else -> BadgeTone.NEUTRAL
    }
}
// Swaps the jar and alembic glyphs for the lotion-bottle glyph.
fun sanitizeFieldIcon(raw: String): String =
    raw.replace("\uD83E\uDED9", "\uD83E\uDDF4").replace("\u2697\uFE0F", "\uD83E\uDDF4")
/**
 * Draws a rounded label whose colors come entirely from the tone. Text longer than maxLines is cut
 * with an ellipsis instead of growing the pill.
 */
@Composable
fun StatusPill(
    text: String,
    tone: BadgeTone,
    modifier: Modifier = Modifier,
    maxLines: Int = 1,
) {
    val (bg, fg, border) = toneColors(tone)
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(999.dp),
        color = bg,
        border = BorderStroke(1.dp, border.copy(alpha = 0.7f)),
    ) {
        Text(
            text = text,
            color = fg,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            maxLines = maxLines,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
/**
 * Shows a label, a single-line value and an optional note in a bordered box tinted by tone.
 */
@Composable
fun MetricTile(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    subText: String? = null,
    tone: BadgeTone = BadgeTone.NEUTRAL,
) {
    val c = LocalAlgaeColors.current
    // NEUTRAL is special-cased here instead of using toneColors. This gives the value primary text
    // color; toneColors would give secondary text for NEUTRAL.
    val (bg, fg, border) = if (tone == BadgeTone.NEUTRAL) {
        Triple(c.subtleBg, c.textPrimary, c.cardBorder)
    } else {
        toneColors(tone)
    }
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border.copy(alpha = 0.7f), RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Text(
            text = label,
            color = if (tone == BadgeTone.NEUTRAL) c.textMuted else fg,
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = value,
            color = fg,
            style = MaterialTheme.typography.titleMedium.copy(fontFeatureSettings = "tnum"),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // A null, empty or whitespace-only subText adds no third line and no extra height.
        if (!subText.isNullOrBlank()) {
            Text(
                text = subText,
                color = if (tone == BadgeTone.NEUTRAL) c.textMuted else fg,
                style = MaterialTheme.typography.labelSmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
/**
 * isWarning alone picks the look: true gives the DANGER colors with a warning icon, false gives
 * EMERALD with the verified icon.
 */
@Composable
fun DriftAlertBanner(
    text: String,
    isWarning: Boolean,
    modifier: Modifier = Modifier,
) {
    val tone = if (isWarning) BadgeTone.DANGER else BadgeTone.EMERALD
    val (bg, fg, border) = toneColors(tone)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.5.dp, border, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = if (isWarning) Icons.Rounded.WarningAmber else Icons.Rounded.VerifiedUser,
            contentDescription = null,
            tint = fg,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = text,
            color = fg,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.Bold,
        )
    }
}
/**
 * Renders a lineage chain as tappable chips in list order, with a chevron between neighbors.
 * Tapping a chip passes that node's lotCode to onLotClick.
 */
@Composable
fun LineageBreadcrumbBar(
    chain: List<LineageNode>,
    fallbackSummary: String,
    onLotClick: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val c = LocalAlgaeColors.current
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(c.subtleBg)
            .border(1.dp, c.cardBorder, RoundedCornerShape(12.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = Icons.Rounded.AccountTree,
                contentDescription = "Nguồn gốc giống",
                tint = c.cyanFg,
                modifier = Modifier.size(16.dp),
            )
            Spacer(modifier = Modifier.width(5.dp))
            Text(
                text = "Nguồn gốc giống",
                style = MaterialTheme.typography.labelSmall,
                color = c.textSecondary,
                maxLines = 1,
            )
        }
        Spacer(modifier = Modifier.height(6.dp))
        // With an empty chain, fallbackSummary is shown as muted text. If it is blank too, a fixed
        // placeholder sentence is shown instead, so the bar is never empty.
        if (chain.isEmpty()) {
            Text(
                text = if (fallbackSummary.isBlank()) "Chưa gắn mã lô nguồn giống — Chọn khi cấy bể" else fallbackSummary,
                style = MaterialTheme.typography.bodySmall,
                color = c.textMuted,
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                chain.forEachIndexed { idx, node ->
                    val (nodeBg, nodeFg, nodeBorder) = toneColors(toneFromString(node.tierColor))
                    // The tier icon passes through sanitizeFieldIcon before display; other icon
                    // strings pass through unchanged.
                    val safeIcon = sanitizeFieldIcon(node.tierIcon)
                    // tierName is tierShort unless that is blank, then the full tier. For example,
                    // a blank tierShort with tier "F1" shows "F1".
                    val tierName = node.tierShort.ifBlank { node.tier }
                    Surface(
                        modifier = Modifier
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .semantics {
                                // The spoken description names the lot and tier. It is set before
                                // clickable in the chain so accessibility services read it for the
                                // button role.
                                contentDescription = "Xem cây phả hệ lô ${node.lotCode}, bậc $tierName"
                            }
                            .clickable(role = Role.Button) { onLotClick(node.lotCode) },
                        shape = RoundedCornerShape(10.dp),
                        color = nodeBg,
                        border = BorderStroke(1.dp, nodeBorder.copy(alpha = 0.75f)),
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Text(
                                text = "$safeIcon $tierName: ${node.lotCode}",
                                color = nodeFg,
                                style = MaterialTheme.typography.labelSmall,
                                fontWeight = FontWeight.Bold,
                                maxLines = 1,
                            )
                        }
                    }
                    // A chevron follows every chip except the last: a three-node chain (indices 0,
                    // 1, 2, lastIndex 2) gets chevrons after 0 and 1 only.
                    if (idx < chain.lastIndex) {
                        Icon(
                            imageVector = Icons.Rounded.ChevronRight,
                            contentDescription = null,
                            tint = c.textMuted,
                            modifier = Modifier
                                .padding(horizontal = 2.dp)
                                .size(16.dp),
                        )
                    }
                }
            }
        }
    }
}
/**
 * The polarity is the reverse of DriftAlertBanner. Here true (unlocked) gives EMERALD with the
 * verified icon, and false gives DANGER with a lock.
 */
@Composable
fun BiosecurityInterlockBanner(
    title: String,
    detail: String,
    isUnlocked: Boolean,
    modifier: Modifier = Modifier,
) {
    val tone = if (isUnlocked) BadgeTone.EMERALD else BadgeTone.DANGER
    val (bg, fg, border) = toneColors(tone)
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.5.dp, border, RoundedCornerShape(12.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The row aligns to the top, and the 2.dp top padding brings the icon in line with the
        // title's first line when the detail wraps to several lines.
        Icon(
            imageVector = if (isUnlocked) Icons.Rounded.VerifiedUser else Icons.Rounded.Lock,
            contentDescription = null,
            tint = fg,
            modifier = Modifier
                .padding(top = 2.dp)
                .size(20.dp),
        )
        Spacer(modifier = Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the icon, so long title or detail
        // text wraps instead of pushing past the banner edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleSmall,
                color = fg,
            )
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = detail,
                style = MaterialTheme.typography.bodySmall,
                color = fg,
            )
        }
    }
}
/**
 * A full-width amber strip with a label and a button; the only action is calling
 * onSwitchRealLogin.
 */
@Composable
fun DemoModeBanner(onSwitchRealLogin: () -> Unit) {
    val c = LocalAlgaeColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.amberBg)
            .padding(horizontal = 12.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(
            text = "👁️ Chế độ Xem trước (Demo)",
            color = c.amberFg,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.weight(1f),
        )
        // Horizontal padding is narrowed, but the 48.dp minimum height keeps the touch target full
        // size.
        TextButton(
            onClick = onSwitchRealLogin,
            contentPadding = PaddingValues(horizontal = 10.dp),
            modifier = Modifier.heightIn(min = 48.dp),
        ) {
            Text("Đăng nhập thật", color = c.amberFg, style = MaterialTheme.typography.labelMedium)
        }
    }
}
/**
 * Shows when the screen is drawn from a locally saved copy. savedAt is inserted as given, with no
 * formatting.
 */
@Composable
fun OfflineSnapshotBanner(savedAt: String) {
    val c = LocalAlgaeColors.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(c.cyanBg)
            .padding(horizontal = 14.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.CloudDone,
            contentDescription = null,
            tint = c.cyanFg,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "Đang xem bản lưu trên máy (${savedAt.ifBlank { "ngoại tuyến" }}) — Phiếu nhập sẽ tự xếp hàng đợi.",
            color = c.cyanFg,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
/**
 * Offers a manual sync for queued entries; count is only shown in the title, and the caller owns
 * the queue and the sync.
 */
@Composable
fun OfflineQueueBanner(
    count: Int,
    isSyncing: Boolean,
    onSyncNow: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // With zero or a negative count nothing is composed at all, so callers can place this banner
    // unconditionally.
    if (count <= 0) return
    val c = LocalAlgaeColors.current
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.amberBg)
            .border(1.5.dp, c.amberBorder, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Icons.Rounded.CloudOff,
            contentDescription = null,
            tint = c.amberFg,
            modifier = Modifier.size(22.dp),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                "Chờ đồng bộ (${count} phiếu)",
                style = MaterialTheme.typography.titleSmall,
                color = c.amberFg,
            )
            Text(
                "Chạm Đồng bộ khi có mạng",
                style = MaterialTheme.typography.bodySmall,
                color = c.amberFg,
            )
        }
        Spacer(modifier = Modifier.width(8.dp))
        Button(
            onClick = onSyncNow,
            enabled = !isSyncing,
            modifier = Modifier.heightIn(min = 48.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = c.amberFg,
                contentColor = Color.White,
            ),
        ) {
            // While syncing, a small spinner replaces the icon and label, so the button keeps
            // roughly the same size in both states.
            if (isSyncing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
            } else {
                Icon(
                    imageVector = Icons.Rounded.Sync,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                )
                Spacer(modifier = Modifier.width(4.dp))
                Text("Đồng bộ", style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
/**
 * A centered card with a title and subtitle that can also carry one action button.
 */
@Composable
fun EmptyStateCard(title: String, subtitle: String, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    val c = LocalAlgaeColors.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.cardBg)
            .border(1.dp, c.cardBorder, RoundedCornerShape(16.dp))
            .padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, color = c.textPrimary, style = MaterialTheme.typography.titleMedium)
        Spacer(modifier = Modifier.height(6.dp))
        Text(subtitle, color = c.textMuted, style = MaterialTheme.typography.bodyMedium)
        // The button appears only when both actionLabel is non-blank and onAction is set; giving
        // just one of them shows no button. This check also lets both values be used as non-null
        // inside.
        if (!actionLabel.isNullOrBlank() && onAction != null) {
            Spacer(modifier = Modifier.height(12.dp))
            Button(onClick = onAction, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(actionLabel)
            }
        }
    }
}
/**
 * Shortens an ISO-style timestamp by swapping "T" for a space, then taking characters 5 to 15. For
 * example, "YYYY-MM-DDThh:mm:ss" becomes "MM-DD hh:mm". Every "T" is replaced, not just the
 * separator, and input shorter than 16 characters after replacement is returned whole.
 */
fun formatShortTime(iso: String): String {
    // Blank input gives a dash rather than an empty string, so a missing time still shows a
    // visible marker.
    if (iso.isBlank()) return "—"
    return iso.replace("T", " ").let { if (it.length >= 16) it.substring(5, 16) else it }
}

/** A reading with the given decimals, or a dash when it is missing. */
fun valueOrDash(v: Double?, digits: Int = 2): String = v?.let { MesDomainRules.formatDecimal(it, digits) } ?: "—"

/** The card surface: full width, 16 dp corners, the card colour and its border. */
fun Modifier.cardSurface(c: AlgaeSemanticColors): Modifier =
    fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(c.cardBg).border(1.dp, c.cardBorder, RoundedCornerShape(16.dp))

/** The frame of the sheets that scroll: expanded at once, its column kept clear of the keyboard. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ScrollingSheet(onDismiss: () -> Unit, spacing: Dp = 10.dp, content: @Composable ColumnScope.() -> Unit) {
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = LocalAlgaeColors.current.cardBg,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .navigationBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(spacing),
            content = content,
        )
    }
}
