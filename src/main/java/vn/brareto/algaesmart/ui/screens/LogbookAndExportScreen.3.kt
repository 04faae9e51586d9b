/*
 * Renders one FieldLog as a rounded card of stacked rows: a header with step code, station and
 * time, then title, metric pills, lot chips, chemical summary, notes and an operator footer. Each
 * optional part is shown only when its field is non-null, positive or non-blank, so sparse logs
 * give shorter cards. The only interaction is tapping a lot chip, which passes that chip's lot
 * code to the caller's onOpenLot callback. Station and morphology labels and number formatting are
 * taken from MesDomainRules.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.math.abs
import vn.brareto.algaesmart.data.FieldLog
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.formatShortTime
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors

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
