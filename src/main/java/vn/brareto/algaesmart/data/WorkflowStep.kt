/*
 * Holds one workflow step as it is read from or written to JSON with kotlinx.serialization, with
 * snake_case keys mapped to camelCase properties through SerialName. Because every property has a
 * default, any key that is absent from the input decodes to that default instead of failing.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Most numbers default to 0.0 and lists default to empty, but volumeFactor defaults to 1.0,
 * dryingMaxC to 50.0 and category to "CUSTOM". Data-class equality compares every field, including
 * the nested lists and stats.
 */
@Serializable
data class WorkflowStep(
    @SerialName("step_id") val stepId: String = "",
    val code: String = "",
    val title: String = "",
    val category: String = "CUSTOM",
    @SerialName("category_label") val categoryLabel: String = "",
    @SerialName("duration_days") val durationDays: Double = 0.0,
    @SerialName("repeat_every_days") val repeatEveryDays: Double = 0.0,
    @SerialName("od_min") val odMin: Double = 0.0,
    @SerialName("od_target") val odTarget: Double = 0.0,
    @SerialName("tcca_ppm") val tccaPpm: Double = 0.0,
    @SerialName("thiosulfate_ppm") val thiosulfatePpm: Double = 0.0,
    @SerialName("volume_factor") val volumeFactor: Double = 1.0,
    @SerialName("harvest_pct") val harvestPct: Double = 0.0,
    @SerialName("drying_max_c") val dryingMaxC: Double = 50.0,
    @SerialName("requires_interlock") val requiresInterlock: Boolean = false,
    val description: String = "",
    val checklist: List<String> = emptyList(),
    @SerialName("target_unit_ids") val targetUnitIds: List<String> = emptyList(),
    val items: List<StepUnitItem> = emptyList(),
    val tasks: List<SopTask> = emptyList(),
    val logs: List<FieldLog> = emptyList(),
    @SerialName("available_seed_sources") val availableSeedSources: List<SeedSourceOption> = emptyList(),
    val stats: StepStats = StepStats()
)
