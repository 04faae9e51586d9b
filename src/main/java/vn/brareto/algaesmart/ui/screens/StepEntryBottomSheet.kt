/*
 * The step entry sheet: records one action of a workflow step on one unit. The action comes from
 * MesDomainRules.actionsForStepCategory, the unit from the step's items and target units; the
 * fields shown follow the action, and the MesDomainRules validators gate the submit. The payload
 * uses the FieldLog @SerialName keys; the view model stamps logged_at.
 */
package vn.brareto.algaesmart.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import vn.brareto.algaesmart.data.LipidRunSummary
import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.ScadaUnit
import vn.brareto.algaesmart.data.StepUnitItem
import vn.brareto.algaesmart.data.WorkflowStep
import vn.brareto.algaesmart.ui.components.BiosecurityInterlockBanner
import vn.brareto.algaesmart.ui.components.DriftAlertBanner
import vn.brareto.algaesmart.ui.components.ScrollingSheet
import vn.brareto.algaesmart.ui.theme.LocalAlgaeColors
import vn.brareto.algaesmart.viewmodel.StepEntryRequest

/** Actions that bring culture from a source lot, so they must trace back to one. */
private val SEED_ACTIONS = setOf(
    "SEED_SPLIT_1L", "SEED_CREATE_1L", "SEED_TRANSFER_PBR", "SEED_EXPAND_20L",
    "INOCULATE_UNIT", "HPBR_TRANSFER_RW", "RESEED_TOPUP", "LIPID_LOAD",
)

/**
 * Form state is remembered per request, so a new request resets the form; lot, source and the
 * thiosulfate check also reset when the unit changes. Validation runs on every recomposition, but
 * its message appears only after the first submit attempt.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)
@Composable
fun StepEntryBottomSheet(
    request: StepEntryRequest,
    lipidRuns: List<LipidRunSummary>,
    workflowSteps: List<WorkflowStep>,
    twinUnits: Map<String, ScadaUnit>,
    isSubmitting: Boolean,
    onDismiss: () -> Unit,
    onOpenLotLineage: (String) -> Unit,
    onSubmit: (payload: JsonObject, unitLabel: String, actionLabel: String) -> Unit,
) {
    val c = LocalAlgaeColors.current
    val rules = MesDomainRules
    // The request may carry an older copy of the step; the current one from the dashboard wins.
    val step = workflowSteps.find { it.stepId == request.step.stepId } ?: request.step
    // Actions are (code, label) pairs; the code is what gets stored and sent.
    val actions = rules.actionsForStepCategory(step.category)
    // The request's own item comes first. distinct removes only items that are equal, so two items
    // for the same unit with different fields both stay.
    val items = (listOfNotNull(request.unitItem) + step.items).distinct()
    // Target and preselected ids not already covered by an item become bare StepUnitItems. For
    // example, items [U1], targets [U1, U2] and preselected U3 give U1's item, then U2, then U3.
    val units = items + (step.targetUnitIds + listOfNotNull(request.preselectedUnitId)).distinct()
        .filter { id -> items.none { it.unitId == id } }.map { StepUnitItem(unitId = it) }
    // The preselected action wins; otherwise the category default is used.
    var action by remember(request) {
        mutableStateOf(request.preselectedAction ?: rules.defaultActionForStepCategory(step.category))
    }
    // When no unit matches the preselected id, indexOfFirst returns -1, which is raised to 0. With
    // no units at all, unit is null and the submit button stays disabled.
    var unitIdx by remember(request) { mutableStateOf(units.indexOfFirst { it.unitId == request.preselectedUnitId }.coerceAtLeast(0)) }
    val unit = units.getOrNull(unitIdx)
    val unitId = unit?.unitId.orEmpty()
    val unitLabel = unit?.unitName?.ifBlank { null } ?: rules.friendlyStationName(unitId)
    // An action code missing from this category's list is shown as its raw code.
    val actionLabel = actions.find { it.first == action }?.second ?: action
    // Because this is keyed on unitIdx, picking another unit chip reloads that unit's lot codes
    // and drops typed edits.
    var lot by remember(request, unitIdx) { mutableStateOf(unit?.lotCode.orEmpty()) }
    var source by remember(request, unitIdx) { mutableStateOf(unit?.sourceLotCode.orEmpty()) }
    var notes by remember(request) { mutableStateOf("") }
    var thio by remember(request, unitIdx) { mutableStateOf(false) }
    var morphology by remember(request) { mutableStateOf("NORMAL") }
    var insects by remember(request) { mutableStateOf(false) }
    var wall by remember(request) { mutableStateOf(false) }
    // tried becomes true on the first submit tap and gates the error message.
    var tried by remember(request) { mutableStateOf(false) }
    // Typed numbers keyed by their payload key.
    val v = remember(request) {
        // The map is keyed on request only, so typed numbers survive changes of action and unit.
        // Only the fields currently listed are validated and sent. harvest_pct is prefilled from
        // the step when positive and otherwise left blank.
        mutableStateMapOf("nutrient_pct" to "25", "harvest_pct" to (step.harvestPct.takeIf { it > 0 }?.let { rules.formatDecimal(it, 0) } ?: ""))
    }
    // A null result means no reading, both in the validators and in the payload.
    fun num(key: String) = rules.parseLocaleDouble(v[key])

    val isDaily = action == "DAILY_LOG"
    val isHarvest = action == "HARVEST_RECORD" || action == "LIPID_HARVEST_100"
    // Daily logs skip the biosecurity interlock even on steps that require it.
    val interlock = step.requiresInterlock && !isDaily
    // At most one percentage field is shown; a nutrient top-up is checked before the harvest
    // actions.
    val pctKey = when { action == "NUTRIENT_TOPUP" -> "nutrient_pct"; isHarvest -> "harvest_pct"; else -> null }
    val pctLabel = if (pctKey == "nutrient_pct") "Tỷ lệ bổ sung MT (%)" else "Tỷ lệ thu hoạch (%)"
    // This list sets the order in which fields are shown, validated (the first bad one wins) and
    // written to the payload. Chlorine is listed whenever the step requires the interlock, even
    // for daily logs that skip the check itself.
    val fields = buildList {
        add("od_680" to "OD680")
        add("hand_ph" to "pH tay")
        if (step.requiresInterlock || action == "CIP_START_OR_COMPLETE") add("chlorine_residual_ppm" to "Clo dư (ppm)")
        if (isHarvest) {
            add("fresh_kg" to "Khối lượng tươi (kg)")
            add("dry_kg" to "Khối lượng khô (kg)")
            add("drying_temp_c" to "Nhiệt độ sấy (°C)")
        }
        if (pctKey != null) add(pctKey to pctLabel)
    }
    // The pH comes from the live twin unit; it is null when unitId is not in twinUnits.
    val scadaPh = twinUnits[unitId]?.telemetry?.ph
    val drift = rules.assessPhDrift(num("hand_ph"), scadaPh)
    val bio = rules.validateBiosecurityChlorine(thio, num("chlorine_residual_ppm"))
    // A lipid harvest always counts as drying. Other harvests count only once a dry weight parses,
    // which then turns on the drying temperature check.
    val drying = action == "LIPID_HARVEST_100" || num("dry_kg") != null
    // Dosage hints: the CIP soak for steps with a TCCA dose, the nutrient recipe for a top-up.
    val chemical = when {
        // The top-up branch comes first and gives a hint only once the percentage parses.
        action == "NUTRIENT_TOPUP" -> num("nutrient_pct")?.let { p ->
            rules.computeNutrientRecipe(p).let { "Bổ sung ${rules.formatDecimal(it.pct, 0)}% MT: NaHCO₃ ${rules.formatDecimal(it.nahco3Kg)} kg · NaNO₃ ${rules.formatDecimal(it.nano3Kg)} kg · A5 ${rules.formatDecimal(it.a5Liters)} L" }
        }
        // Volume falls back from the item's positive volumeL, to the twin's design volume, to 0.0.
        step.tccaPpm > 0 && !isDaily -> {
            val volume = unit?.volumeL?.takeIf { it > 0 } ?: twinUnits[unitId]?.designVolumeL ?: 0.0
            rules.computeChemicalDosage(volume, step.volumeFactor, step.tccaPpm, step.thiosulfatePpm).let {
                "TCCA ${rules.formatDecimal(it.tccaGrams, 1)} g / ${rules.formatDecimal(it.soakVolumeL, 0)} L" +
                    if (it.thiosulfateGrams > 0) " · Thiosunphat ${rules.formatDecimal(it.thiosulfateGrams, 1)} g" else ""
            }
        }
        else -> null
    }
    // Number format errors win over rule checks, and after them the first failing rule in list
    // order wins. For example, "abc" in OD680 together with unneutralised chlorine shows only the
    // OD680 message.
    val error = fields.firstOrNull { !rules.isValidOptionalNumber(v[it.first]) }?.let { "${it.second}: giá trị số không hợp lệ." }
        ?: buildList {
            if (interlock) add(bio)
            if (action in SEED_ACTIONS) add(rules.validateSeedOrigin(source, actionLabel))
            if (action == "LIPID_LOAD") add(rules.validateLipidColumnReady(unitId, lipidRuns))
            if (isHarvest) {
                if (drying) add(rules.validateDryingTemperature(num("drying_temp_c"), step.dryingMaxC))
                add(rules.validateHarvestWeights(num("fresh_kg"), num("dry_kg"), drying))
            }
            if (pctKey != null) add(rules.validatePercentage(num(pctKey), pctLabel))
        }.firstOrNull { !it.valid }?.errorMessage

    ScrollingSheet(onDismiss) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Ghi nhận bước ${step.code}", style = MaterialTheme.typography.titleLarge, color = c.textPrimary)
                Text(step.title, style = MaterialTheme.typography.bodySmall, color = c.textSecondary)
            }
            IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
                Icon(Icons.Rounded.Close, contentDescription = "Đóng phiếu ghi nhận", tint = c.textPrimary)
            }
        }
        Text("Thao tác", color = c.textSecondary, style = MaterialTheme.typography.labelMedium)
        // Choosing another action recomputes the fields, checks and dosage hint on the next
        // recomposition.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            actions.forEach { (code, label) ->
                FilterChip(selected = action == code, onClick = { action = code }, label = { Text(label) }, modifier = Modifier.heightIn(min = 48.dp))
            }
        }
        Text("Bể / Trụ", color = c.textSecondary, style = MaterialTheme.typography.labelMedium)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            units.forEachIndexed { i, u ->
                val name = u.unitName.ifBlank { rules.friendlyStationName(u.unitId) }
                // The chip shows the unit's lot code when it has one.
                FilterChip(selected = unitIdx == i, onClick = { unitIdx = i }, label = { Text(if (u.lotCode.isBlank()) name else "$name · ${u.lotCode}") }, modifier = Modifier.heightIn(min = 48.dp))
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(value = lot, onValueChange = { lot = it }, label = { Text("Mã lô") }, singleLine = true, modifier = Modifier.weight(1f))
            // The lineage button appears only for a non-blank lot and is passed the trimmed code.
            if (lot.isNotBlank()) {
                OutlinedButton(onClick = { onOpenLotLineage(lot.trim()) }, modifier = Modifier.heightIn(min = 48.dp), shape = RoundedCornerShape(12.dp)) { Text("Xem phả hệ →") }
            }
        }
        OutlinedTextField(value = source, onValueChange = { source = it }, label = { Text("Lô giống / nguồn đầu vào") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        // A source chip is highlighted only when the typed text equals its lot code exactly.
        if (step.availableSeedSources.isNotEmpty()) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                step.availableSeedSources.forEach { s ->
                    FilterChip(selected = source == s.lotCode, onClick = { source = s.lotCode }, label = { Text(s.label.ifBlank { s.lotCode }) }, modifier = Modifier.heightIn(min = 48.dp))
                }
            }
        }
        if (interlock) {
            BiosecurityInterlockBanner(
                title = if (bio.valid) "Khóa An toàn Sinh học — Đã mở (Clo dư ≤ 0.05 ppm)" else "Khóa An toàn Sinh học — Chưa trung hòa Clo",
                detail = bio.errorMessage ?: "Đã xác nhận trung hòa Thiosunphat (Na₂S₂O₃).",
                isUnlocked = bio.valid,
            )
            CheckRow("Đã trung hòa bằng Natri Thiosunphat (Na₂S₂O₃)", thio) { thio = it }
        }
        // Raw text is stored under the payload key. The red outline shows at once, while the
        // message waits for a submit tap.
        fields.forEach { (key, label) ->
            OutlinedTextField(
                value = v[key].orEmpty(), onValueChange = { v[key] = it }, label = { Text(label) },
                isError = !rules.isValidOptionalNumber(v[key]), singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            )
        }
        // The drift banner appears only when assessPhDrift returns a result.
        drift?.let { DriftAlertBanner(it.label, it.isWarning) }
        if (isDaily) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf("NORMAL", "CONTAM_WARN", "CRITICAL").forEach { m ->
                    FilterChip(selected = morphology == m, onClick = { morphology = m }, label = { Text(rules.friendlyMorphologyLabel(m)) }, modifier = Modifier.heightIn(min = 48.dp))
                }
            }
            CheckRow("Đã vớt côn trùng", insects) { insects = it }
            CheckRow("Đã cạo màng bám thành bể", wall) { wall = it }
        }
        chemical?.let { Text("Định mức: $it", color = c.amberFg, style = MaterialTheme.typography.bodySmall) }
        OutlinedTextField(value = notes, onValueChange = { notes = it }, label = { Text("Ghi chú") }, modifier = Modifier.fillMaxWidth())
        // The message shows only after a submit attempt, and it disappears as soon as the inputs
        // pass.
        if (tried && error != null) Text(error, color = c.dangerFg, style = MaterialTheme.typography.bodySmall)
        Button(
            onClick = {
                tried = true
                if (error == null) onSubmit(buildJsonObject {
                    put("unit_id", unitId)
                    put("step_code", step.code)
                    put("lot_code", lot.trim())
                    put("source_lot_code", source.trim())
                    put("action", action)
                    request.taskId?.let { put("task_id", it) }
                    put("notes", notes.trim())
                    // Only listed fields whose text parses are written, as numbers; blank fields
                    // are left out.
                    fields.forEach { (key, _) -> num(key)?.let { put(key, it) } }
                    // scada_ph and ph_drift are written together, and only when a drift was
                    // assessed.
                    if (drift != null) { put("scada_ph", scadaPh); put("ph_drift", drift.delta) }
                    if (interlock) put("thiosulfate_neutralized", thio)
                    if (isDaily) {
                        put("morphology_status", morphology)
                        // The checkbox values are sent as 1 or 0 rather than as booleans.
                        put("insects_cleaned", if (insects) 1 else 0)
                        put("wall_scraped", if (wall) 1 else 0)
                    }
                    chemical?.let { put("chemical_summary", it) }
                }, unitLabel, actionLabel)
            },
            enabled = !isSubmitting && unit != null,
            modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            shape = RoundedCornerShape(12.dp),
        ) {
            // While submitting, a spinner replaces the label and the button is disabled.
            if (isSubmitting) CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp) else Text("Lưu ghi nhận")
        }
    }
}

/**
 * The whole row toggles the value. The Checkbox has no handler of its own, so a tap is handled
 * once, and the row is one accessible checkbox at least 48dp tall.
 */
@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).toggleable(value = checked, role = Role.Checkbox, onValueChange = onChange),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = null)
        Text(label, color = LocalAlgaeColors.current.textPrimary, style = MaterialTheme.typography.bodyMedium)
    }
}
