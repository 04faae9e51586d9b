/*
 * Renders the body of a workflow step card: a header row with the step code and a status marker,
 * then a one-line subtitle. When the card is selected, every text and marker color switches to the
 * theme's onPrimary so content stays readable on the selected background. Otherwise the
 * caller-supplied bg, border and fg colors and the semantic textPrimary color apply. The invoke
 * operator is composable, so it must be called from composable code.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import vn.brareto.algaesmart.data.WorkflowStep
import vn.brareto.algaesmart.ui.theme.AlgaeSemanticColors

/**
 * bg, border and fg are used only when the card is not selected: bg fills the count badge, border
 * colors the idle dot, and fg colors the badge text.
 */
private class StepCardContent(
    private val step: WorkflowStep,
    private val isSelected: Boolean,
    private val colors: AlgaeSemanticColors,
    private val bg: Color,
    private val border: Color,
    private val fg: Color,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.padding(
                horizontal = 10.dp,
                vertical = 7.dp,
            ),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = step.code,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.ExtraBold,
                )
                // A plain dot appears only when neither count is positive, so zero and negative
                // counts are both treated as idle; pending 0 and overdue 0 gives the dot, while
                // pending 3 and overdue 0 gives a badge reading 3.
                if (step.stats.pendingTasks <= 0 && step.stats.overdueTasks <= 0) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(if (isSelected) MaterialTheme.colorScheme.onPrimary else border),
                    )
                } else {
                    // On a selected card the badge uses onPrimary at 25% alpha so it stays visible
                    // against the selected card color.
                    Box(
                        modifier = Modifier
                            .clip(CircleShape)
                            .background(if (isSelected) MaterialTheme.colorScheme.onPrimary.copy(alpha = 0.25f) else bg)
                            .padding(
                                horizontal = 6.dp,
                                vertical = 1.dp,
                            ),
                    ) {
                        // Overdue count takes precedence and is prefixed with "!"
                        val badgeText = if (step.stats.overdueTasks > 0) {
                            "!${step.stats.overdueTasks}"
                        } else {
                            // Reached only when overdue is zero or less, so pending is positive
                            // here; pending 2 with overdue 1 would show !1 instead.
                            step.stats.pendingTasks.toString()
                        }
                        Text(
                            text = badgeText,
                            style = MaterialTheme.typography.labelSmall,
                            color = if (isSelected) MaterialTheme.colorScheme.onPrimary else fg,
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(2.dp))
            // Falls back to the step title when the category label is empty or whitespace-only,
            // and truncates to one line with an ellipsis.
            Text(
                text = step.categoryLabel.ifBlank { step.title },
                style = MaterialTheme.typography.labelSmall,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                color = if (isSelected) MaterialTheme.colorScheme.onPrimary else colors.textPrimary,
            )
        }
    }
}
