/*
 * Draws the production-process screen from one AlgaeSmartUiState snapshot and sends every user
 * action back through callbacks rather than changing state itself. ProcessScreen resolves the
 * active workflow step from the selected id, then builds one vertical list from it: a summary
 * header, an optional offline-sync banner, a row of step chips, the step's detail card, one
 * StepUnitCard per unit in that step, and a StepTaskCard for each unfinished task. The only state
 * kept here is the chip row's scroll position and whether the step guide is expanded. Every entry
 * action goes through onOpenStepEntry; only a task's execute action fills its last three
 * arguments.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AddTask
import androidx.compose.material.icons.rounded.EditNote
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.SopTask
import vn.brareto.algaesmart.data.StepUnitItem
import vn.brareto.algaesmart.data.WorkflowStep
import vn.brareto.algaesmart.ui.components.BadgeTone
import vn.brareto.algaesmart.ui.components.BiosecurityInterlockBanner
import vn.brareto.algaesmart.ui.components.EmptyStateCard
import vn.brareto.algaesmart.ui.components.LineageBreadcrumbBar
import vn.brareto.algaesmart.ui.components.MetricTile
import vn.brareto.algaesmart.ui.components.OfflineQueueBanner
import vn.brareto.algaesmart.ui.components.StatusPill
import vn.brareto.algaesmart.ui.components.toneColors
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/**
 * Selecting a chip only reports the step id through onSelectStep. The screen changes step when the
 * caller supplies a new selectedStepId, which drives the highlight, the detail card, the unit
 * cards and the task list together.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun ProcessScreen(
    state: AlgaeSmartUiState,
    onSelectStep: (String) -> Unit,
    onOpenStepEntry: (WorkflowStep, StepUnitItem?, String?, String?, Int?) -> Unit,
    onOpenQuickDaily: () -> Unit,
    onOpenLineage: (String) -> Unit,
    onRefresh: () -> Unit,
    onSyncOffline: () -> Unit,
) {
    val c = LocalAlgaeColors.current
    val steps = state.dashboard.workflowSteps
    // If selectedStepId is null or matches no step, the first step is shown. activeStep is null
    // only when steps is empty, and the empty-state branch further down depends on that.
    val activeStep = steps.find { it.stepId == state.selectedStepId } ?: steps.firstOrNull()
    // indexOfFirst returns -1 when activeStep is null, and coerceAtLeast turns that into 0.
    // rememberLazyListState reads this index only when the state is first created. Later step
    // changes scroll through the LaunchedEffect below instead.
    val initialIndex = steps.indexOfFirst { it.stepId == activeStep?.stepId }.coerceAtLeast(0)
    val stepperListState = rememberLazyListState(initialFirstVisibleItemIndex = initialIndex)
    // Keying rememberSaveable on the step id resets the guide to collapsed each time a different
    // step becomes active. Within the same step, the open or closed state survives recomposition
    // and configuration changes.
    var detailsExpanded by rememberSaveable(activeStep?.stepId) { mutableStateOf(false) }

    // Runs on first composition and again whenever the active step id changes, animating the chip
    // row so the active chip scrolls into view. It uses the same stepperListState that the LazyRow
    // below is bound to.
    LaunchedEffect(activeStep?.stepId) {
        if (steps.isNotEmpty()) {
            val index = steps.indexOfFirst { it.stepId == activeStep?.stepId }
            // Skips the scroll when the id is not found, because animateScrollToItem must not
            // receive -1.
            if (index >= 0) {
                stepperListState.animateScrollToItem(index)
            }
        }
    }

    // Every section below uses a fixed or id-based key, so Compose keeps item state attached to
    // the right section when sections appear or disappear.
    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(c.canvas),
        contentPadding = PaddingValues(start = 12.dp, top = 8.dp, end = 12.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The header is always present, even with no workflow steps, so the quick-daily action
        // stays reachable.
        item(key = "header") {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(c.cardBg)
                    .border(1.dp, c.cardBorder, RoundedCornerShape(16.dp))
                    .padding(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // If the template name is blank, the first literal is shown. If there is no
                    // template or no name, the second literal is shown. Either way the title stays
                    // one line, ellipsised, and takes the width left over by the pill.
                    Text(
                        text = state.dashboard.activeTemplate?.name?.ifBlank { "Quy trình Chuẩn Trại Vi tảo" }
                            ?: "Quy trình Sản xuất Vi tảo",
                        modifier = Modifier.weight(1f),
                        color = c.textPrimary,
                        style = MaterialTheme.typography.titleSmall,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Temperature is formatted to one decimal place. PAR is truncated toward zero
                    // by toInt, so 312.9 is shown as 312.
                    StatusPill(
                        "${MesDomainRules.formatDecimal(state.twinState.microclimate.airTempC, 1)}°C · ${state.twinState.microclimate.parUmol.toInt()} PAR",
                        BadgeTone.CYAN,
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // With 5 pending and 2 overdue tasks, the pill reads "5 cần làm (2 trễ)" in
                    // DANGER tone. With 0 overdue, the suffix is dropped and the tone is AMBER.
                    val pendingTasks = state.dashboard.summary.pendingTasks
                    val overdue = state.dashboard.summary.overdueTasks
                    StatusPill(
                        text = "$pendingTasks cần làm${if (overdue > 0) " ($overdue trễ)" else ""}",
                        tone = if (overdue > 0) BadgeTone.DANGER else BadgeTone.AMBER,
                    )
                    StatusPill("${state.dashboard.summary.doneToday} xong", BadgeTone.EMERALD)
                    Spacer(modifier = Modifier.weight(1f))
                    // heightIn(min = 48.dp) keeps the minimum touch-target height. The same value
                    // is used on every button and chip on this screen.
                    Button(
                        onClick = onOpenQuickDaily,
                        modifier = Modifier.heightIn(min = 48.dp),
                        shape = RoundedCornerShape(12.dp),
                        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp),
                    ) { QuickDailyButtonLabel() }
                }
            }
        }

        // Offline Queue Banner
        if (state.offlineQueue.isNotEmpty()) {
            // Shown only while the queue has entries. The count is the queue size, and
            // isSubmitting is passed through so the banner can reflect a sync already in progress.
            item(key = "offline_banner") {
                OfflineQueueBanner(
                    count = state.offlineQueue.size,
                    isSyncing = state.isSubmitting,
                    onSyncNow = onSyncOffline
                )
            }
        }

        // Stepper Chip Row
        if (steps.isNotEmpty()) {
            // The chip row is hidden when there are no steps, which is exactly the case where
            // activeStep is null.
            item(key = "stepper_row") {
                LazyRow(
                    state = stepperListState,
                    contentPadding = PaddingValues(horizontal = 0.dp, vertical = 1.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                // Chips are keyed by stepId, and a lazy list rejects duplicate keys. Step ids must
                // therefore be unique within workflowSteps.
                items(
                        count = steps.size,
                        key = { index -> steps[index].stepId },
                    ) { index ->
                        val step = steps[index]
                        // Active is decided by id rather than by object identity, so a fresh copy
                        // of the same step still shows as selected.
                        val isActive = activeStep?.stepId == step.stepId
                        val bgColor = if (isActive) c.emeraldBg else c.subtleBg
                        val borderColor = if (isActive) c.emeraldBorder else c.cardBorder
                        val textColor = if (isActive) c.emeraldFg else c.textSecondary

                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            modifier = Modifier
                                .clip(RoundedCornerShape(12.dp))
                                .background(bgColor)
                                .border(1.dp, borderColor, RoundedCornerShape(12.dp))
                                .clickable { onSelectStep(step.stepId) }
                                .heightIn(min = 48.dp)
                                .padding(horizontal = 10.dp, vertical = 6.dp),
                        ) {
                            // A 22dp box with an 11dp corner radius is a circle holding the step's
                            // 1-based position. The step number therefore follows list order, not
                            // any field of the step.
                            Box(
                                modifier = Modifier
                                    .size(22.dp)
                                    .clip(RoundedCornerShape(11.dp))
                                    .background(if (isActive) c.emeraldFg else c.cardBorder),
                                contentAlignment = Alignment.Center
                            ) {
                                // The number's colours are the inverse of the chip's, so the
                                // active badge shows light text on the emerald foreground colour.
                                Text(
                                    text = "${index + 1}",
                                    color = if (isActive) c.emeraldBg else c.textSecondary,
                                    fontWeight = FontWeight.ExtraBold,
                                    style = MaterialTheme.typography.labelSmall,
                                    fontSize = 10.sp
                                )
                            }
                            Spacer(modifier = Modifier.width(6.dp))
                            Text(
                                text = step.code,
                                color = textColor,
                                fontWeight = if (isActive) FontWeight.ExtraBold else FontWeight.SemiBold,
                                style = MaterialTheme.typography.labelSmall,
                            )
                        }
                    }
                }
            }
        }

        // Reached only when steps is empty. The call-to-action calls onRefresh to request the
        // process data again.
        if (activeStep == null) {
            item(key = "empty_steps") {
                EmptyStateCard(
                    title = "Chưa có dữ liệu quy trình",
                    subtitle = "Chạm nút Làm mới phía trên để tải quy trình sản xuất.",
                    actionLabel = "Tải lại ngay",
                    onAction = onRefresh,
                )
            }
        } else {
            // Built while the list content is assembled, not inside an item. Only positive values
            // produce a pill. For example, durationDays 7, odTarget 0 and tccaPpm 30.8 give "⏱ 7
            // ngày" and "🧪 TCCA 30 ppm", because toInt truncates 30.8 to 30.
            val stepMeta = buildList {
                if (activeStep.durationDays > 0) add("⏱ ${MesDomainRules.formatDecimal(activeStep.durationDays, 0)} ngày" to BadgeTone.NEUTRAL)
                if (activeStep.odTarget > 0) add("🎯 OD ≥ ${MesDomainRules.formatDecimal(activeStep.odTarget, 2)}" to BadgeTone.EMERALD)
                if (activeStep.tccaPpm > 0) add("🧪 TCCA ${activeStep.tccaPpm.toInt()} ppm" to BadgeTone.AMBER)
                if (activeStep.harvestPct > 0) add("📦 Thu ${activeStep.harvestPct.toInt()}%" to BadgeTone.AMBER)
            }
            // Putting the step id in the key gives each step's detail card its own identity, so
            // switching steps replaces the card instead of reusing it.
            item(key = "step_detail_${activeStep.stepId}") {
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(c.cardBg)
                        .border(1.dp, c.cardBorder, RoundedCornerShape(16.dp))
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.Top,
                        ) {
                            Text(
                                text = "${activeStep.code} · ${activeStep.title}",
                                color = c.textPrimary,
                                style = MaterialTheme.typography.titleSmall,
                                maxLines = 2,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The chlorine-lock pill appears only for steps flagged requiresInterlock.
                        // Whether a given unit is locked is shown separately in StepUnitCard.
                        if (activeStep.requiresInterlock) {
                            Spacer(modifier = Modifier.width(6.dp))
                            StatusPill("🔒 Clo = 0", BadgeTone.DANGER)
                        }
                    }

                    FlowRow(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        stepMeta.forEach { (label, tone) ->
                            StatusPill(label, tone)
                        }
                    }

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Flips detailsExpanded, which reveals the guide section below. Its
                        // accessibility description changes to match the new state.
                        OutlinedButton(
                            onClick = { detailsExpanded = !detailsExpanded },
                            modifier = Modifier
                                .heightIn(min = 48.dp)
                                .semantics {
                                    // The description names the current step code only while
                                    // collapsed. Once expanded, it describes collapsing instead.
                                    contentDescription = if (detailsExpanded) "Thu gọn hướng dẫn chuẩn" else "Xem hướng dẫn bước ${activeStep.code}"
                                },
                            shape = RoundedCornerShape(12.dp),
                            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                        ) {
                            Text("Hướng dẫn", style = MaterialTheme.typography.labelMedium)
                            // contentDescription is null because the button's semantics already
                            // describe the action, so screen readers do not announce it twice.
                            Icon(
                                imageVector = if (detailsExpanded) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore,
                                contentDescription = null,
                                modifier = Modifier.size(18.dp)
                            )
                        }
                        // Opens entry for the step's first unit, or with a null unit when the step
                        // has no units. The header button therefore always does something, even
                        // for an empty step.
                        Button(
                            onClick = {
                                onOpenStepEntry(activeStep, activeStep.items.firstOrNull(), null, null, null)
                            },
                            modifier = Modifier
                                .weight(1f)
                                .heightIn(min = 48.dp),
                            shape = RoundedCornerShape(12.dp),
                        ) {
                            Icon(Icons.Rounded.AddTask, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(modifier = Modifier.width(6.dp))
                            Text("Ghi nhận bước ${activeStep.code}", maxLines = 1, style = MaterialTheme.typography.labelLarge)
                        }
                    }

                    // The guide content stays out of the layout while collapsed and animates in
                    // and out when the toggle changes.
                    AnimatedVisibility(visible = detailsExpanded) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(10.dp))
                                .background(c.subtleBg)
                                .padding(10.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            // A blank description is skipped. The checklist still renders,
                            // numbered from 1 in list order.
                            if (activeStep.description.isNotBlank()) {
                                Text(
                                    activeStep.description,
                                    color = c.textPrimary,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            activeStep.checklist.forEachIndexed { idx, item ->
                                Text("${idx + 1}. $item", color = c.textSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }

            // When the step has no units, this card replaces the unit list. Its action opens entry
            // with a null unit, the same as the header button would.
            if (activeStep.items.isEmpty()) {
                item(key = "units_empty") {
                    EmptyStateCard(
                        title = "Chưa có bể / lô ở bước ${activeStep.code}",
                        subtitle = "Chạm Ghi nhận bước ${activeStep.code} để khởi tạo thao tác mới.",
                        actionLabel = "Ghi nhận mới",
                        onAction = { onOpenStepEntry(activeStep, null, null, null, null) },
                    )
                }
            } else {
                // Each key combines step id, unit id and lot code, so two items in one step must
                // not share both unit and lot. Including the step id keeps keys distinct when the
                // same unit appears under different steps.
                items(
                    count = activeStep.items.size,
                    key = { index ->
                        val item = activeStep.items[index]
                        "${activeStep.stepId}_${item.unitId}_${item.lotCode}"
                    },
                ) { index ->
                    val unit = activeStep.items[index]
                    // Each card's data-entry action passes its own unit. Lot taps pass the lot
                    // code straight to onOpenLineage.
                    StepUnitCard(
                        step = activeStep,
                        item = unit,
                        onEnterData = {
                            onOpenStepEntry(activeStep, unit, null, null, null)
                        },
                        onLotClick = onOpenLineage,
                    )
                }
            }

            // Pending tasks for this step
            val pendingStepTasks = activeStep.tasks.filter { it.status != "DONE" }
            // The filter drops only tasks whose status is exactly "DONE", compared
            // case-sensitively. Every other status, including "OVERDUE", stays in the list, and
            // the header count below is the size of this filtered list.
            if (pendingStepTasks.isNotEmpty()) {
                item(key = "tasks_header") {
                    Text(
                        text = "Việc cần xử lý tại ${activeStep.code} (${pendingStepTasks.size})",
                        color = c.textPrimary,
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
                // Tasks are keyed by id with a "task_" prefix so their keys cannot collide with
                // the fixed section keys or the unit keys.
                items(
                    count = pendingStepTasks.size,
                    key = { index -> "task_${pendingStepTasks[index].id}" },
                ) { index ->
                    val task = pendingStepTasks[index]
                    // Executing a task opens step entry with the task's unit, action and id.
                    StepTaskCard(
                        task = task,
                        onExecute = OpenStepEntryAction(activeStep, task, onOpenStepEntry)
                    )
                }
            }
        }
    }
}

/**
 * Renders one unit's card from its StepUnitItem together with the step's targets. It shows
 * identity and day progress, the chlorine interlock, three metric tiles, the lineage breadcrumb
 * and actions. The card reports taps only through onEnterData and onLotClick.
 */
@Composable
private fun StepUnitCard(
    step: WorkflowStep,
    item: StepUnitItem,
    onEnterData: () -> Unit,
    onLotClick: (String) -> Unit,
) {
    val c = LocalAlgaeColors.current
    // A unit counts as ready once dayCount reaches targetDays. Day 7 of 7 is ready and switches
    // the pill to AMBER, while day 5 of 7 stays EMERALD. A targetDays of 0 makes every unit ready.
    val ready = item.dayCount >= item.targetDays
    // A missing drift counts as 0, so it is not severe. The threshold is strict: a drift of -0.30
    // is severe, but exactly 0.25 is not.
    val phDriftSevere = (item.phDrift ?: 0.0).let { abs(it) > 0.25 }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(c.cardBg)
            .border(1.dp, c.cardBorder, RoundedCornerShape(16.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Unit name, lot and day counter
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
            ) {
                // A blank unit name falls back to the name MesDomainRules derives from the unit
                // id.
                Text(
                    text = item.unitName.takeIf { it.isNotBlank() } ?: MesDomainRules.friendlyStationName(item.unitId),
                    color = c.textPrimary,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "${item.lotCode} · ${item.strain}",
                    color = c.textSecondary,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Spacer(modifier = Modifier.width(8.dp))
            // The pill shows raw counts, so dayCount can exceed targetDays, for example "Ngày
            // 9/7".
            StatusPill(
                text = "Ngày ${item.dayCount}/${item.targetDays}",
                tone = if (ready) BadgeTone.AMBER else BadgeTone.EMERALD,
            )
        }


        // Stage label
        val stageLabel = item.stageLabel
        // The current-stage line appears only when stageLabel is neither null nor blank.
        if (!stageLabel.isNullOrBlank()) {
            Text(
                text = "Hiện trạng: $stageLabel",
                color = c.emeraldFg,
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Bold
            )
        }

        // Biosecurity interlock: chlorine not yet neutralized with thiosulfate
        if (!item.thiosulfateNeutralized) {
            // An unknown residual chlorine value is shown as "?". The banner itself depends only
            // on thiosulfateNeutralized, not on the ppm value.
            val clorPpm = item.chlorineResidualPpm?.let { MesDomainRules.formatDecimal(it, 1) } ?: "?"
            BiosecurityInterlockBanner(
                title = "Khóa An toàn Sinh học — Chưa trung hòa Clo",
                detail = "Clo dư hiện tại: $clorPpm ppm. Trung hòa Thiosunphat đến Clo = 0 ppm trước khi cấy.",
                isUnlocked = false,
            )
        }

        // Metric tiles: OD, hand pH with drift, volume / dry harvest
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // OD uses two decimals, with an em dash when no reading exists.
            val lastOdText = item.lastOd?.let { MesDomainRules.formatDecimal(it, 2) } ?: "—"
            // When the step has no OD target, the support line shows the bottle count instead of a
            // target.
            val targetOdText = if (step.odTarget > 0.0) "Đích ≥ ${MesDomainRules.formatDecimal(step.odTarget, 2)}" else "${item.bottleCount} đơn vị"
            // The tile turns EMERALD only when a reading exists, the step target is positive and
            // the reading meets it. For example, 1.20 against a target of 1.00 qualifies. The null
            // check comes first, which is why the later lastOd!! cannot fail.
            MetricTile(
                label = "OD680",
                value = lastOdText,
                modifier = Modifier.weight(1f),
                subText = targetOdText,
                tone = if (item.lastOd != null && step.odTarget > 0 && item.lastOd!! >= step.odTarget) BadgeTone.EMERALD else BadgeTone.NEUTRAL
            )

            // The hand pH reading is preferred, then the live SCADA pH, then an em dash. The tile
            // label stays the same whichever source supplies the value.
            val lastHandPhText = item.lastHandPh?.let { MesDomainRules.formatDecimal(it, 2) }
                ?: item.liveScada?.scadaPh?.let { MesDomainRules.formatDecimal(it, 2) }
                ?: "—"
            // The support line shows drift if it is known, otherwise the SCADA temperature,
            // otherwise a literal. A plus sign is prefixed only for drift ≥ 0, so 0.12 becomes
            // "ΔpH +0.12" and zero drift shows as "+0.00".
            val scadaNoteText = item.phDrift?.let { drift ->
                "ΔpH ${if (drift >= 0) "+" else ""}${MesDomainRules.formatDecimal(drift, 2)}"
            } ?: item.liveScada?.scadaTemp?.let { temp ->
                "${MesDomainRules.formatDecimal(temp, 1)}°C"
            } ?: "Đo tay"

            // The DANGER tone comes from phDriftSevere alone. It can therefore appear even when
            // the displayed pH came from SCADA rather than a hand reading.
            MetricTile(
                label = "pH tay",
                value = lastHandPhText,
                modifier = Modifier.weight(1f),
                subText = scadaNoteText,
                tone = if (phDriftSevere) BadgeTone.DANGER else BadgeTone.NEUTRAL
            )

            // Once any dry mass has been recorded, the tile switches from volume to dry harvest in
            // kilograms.
            val volLabel = if (item.totalDryKg > 0) "Khô thu" else "Thể tích"
            val volValue = if (item.totalDryKg > 0) {
                "${MesDomainRules.formatDecimal(item.totalDryKg, 2)} kg"
            } else {
                // Volumes of 1000 L or more are shown in cubic metres to one decimal, so 2500 L
                // becomes 2.5 m³. Smaller volumes are truncated to whole litres, so 850.7 becomes
                // 850 L.
                if (item.volumeL >= 1000) "${MesDomainRules.formatDecimal(item.volumeL / 1000.0, 1)} m³" else "${item.volumeL.toInt()} L"
            }
            val volNote = if (item.harvestCount > 0) {
                "${item.harvestCount} mẻ thu"
            } else {
                // With no harvests yet, the support line falls back from the next harvest date, to
                // the due date, to a running label, skipping each value that is blank.
                item.nextHarvestDue.ifBlank { item.dueAt }.ifBlank { "Đang chạy" }
            }
            MetricTile(
                label = volLabel,
                value = volValue,
                modifier = Modifier.weight(1f),
                subText = volNote,
                tone = BadgeTone.NEUTRAL
            )
        }

        // The breadcrumb receives the lot chain, with the source summary as fallback text, and
        // routes lot taps to the same handler as the lot button.
        LineageBreadcrumbBar(
            chain = item.lineageChain,
            fallbackSummary = item.sourceSummary,
            onLotClick = onLotClick,
        )

        // Action buttons
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The data-entry button takes the remaining row width, so the optional lot button
            // keeps its natural size.
            Button(
                onClick = onEnterData,
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
            ) {
                Icon(Icons.Rounded.EditNote, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(6.dp))
                Text("Nhập liệu ${step.code}", style = MaterialTheme.typography.labelLarge)
            }
            // The lineage button appears only when the unit has a non-blank lot code, so
            // onLotClick is never called with a blank code from here.
            if (!item.lotCode.isNullOrBlank()) {
                OutlinedButton(
                    onClick = { onLotClick(item.lotCode) },
                    modifier = Modifier.heightIn(min = 48.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    lotButtonLabel()
                }
            }
        }
    }
}

/**
 * Renders one unfinished SOP task as a card whose border, pill and button colours all come from a
 * single tone. Tapping the button calls onExecute with no arguments, so the caller decides what
 * executing means.
 */
@Composable
private fun StepTaskCard(
    task: SopTask,
    onExecute: () -> Unit,
) {
    val c = LocalAlgaeColors.current
    // A task is urgent if it is overdue or has CRITICAL priority, ignoring case. Both cases get
    // the DANGER tone; only an overdue task gets the overdue pill label.
    val isOverdue = task.status.equals("OVERDUE", ignoreCase = true)
    val isUrgent = isOverdue || task.priority.equals("CRITICAL", ignoreCase = true)
    val tone = if (isUrgent) BadgeTone.DANGER else BadgeTone.AMBER
    // toneColors returns background, foreground and border colours in that order. All three are
    // reused below for the border, the dosage text and the button.
    val (bg, fg, border) = toneColors(tone)

    // Unlike the other cards, which use a 1dp neutral border, this border is 1.5dp wide and drawn
    // in the tone's colour.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(c.cardBg)
            .border(1.5.dp, border, RoundedCornerShape(14.dp))
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                StatusPill(if (isOverdue) "QUÁ HẠN" else "CẦN LÀM", tone)
                // The unit's station name is derived from unitId. The due date is shown as stored,
                // without formatting.
                Text(
                    text = "${MesDomainRules.friendlyStationName(task.unitId)} · ${task.dueDate}",
                    color = c.textMuted,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = task.title,
                color = c.textPrimary,
                style = MaterialTheme.typography.titleSmall,
            )
            // The dosage line appears only when a hint is present, drawn in the tone's foreground
            // colour.
            if (!task.dosageHint.isNullOrBlank()) {
                Text(
                    text = "Định mức: ${task.dosageHint}",
                    color = fg,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
            Spacer(modifier = Modifier.width(8.dp))
            // The button inverts the tone colours: the foreground colour fills the button and the
            // background colour is used for its content.
            Button(
                onClick = onExecute,
                modifier = Modifier.heightIn(min = 48.dp),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = fg,
                    contentColor = bg,
                ),
            ) { executeButtonLabel() }
    }
}

@Composable
private fun QuickDailyButtonLabel() = Text("Nhập nhanh hằng ngày", style = MaterialTheme.typography.labelLarge)

@Composable
private fun lotButtonLabel() = Text("Xem phả hệ →", style = MaterialTheme.typography.labelLarge)

@Composable
private fun executeButtonLabel() = Icon(Icons.Rounded.PlayArrow, contentDescription = "Thực hiện")
