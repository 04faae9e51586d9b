/*
 * Holds a dashboard payload decoded with kotlinx.serialization, where SerialName maps the
 * snake_case JSON keys onto camelCase properties.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes; only activeTemplate becomes
 * null, while the others fall back to empty lists, an empty string or default summary objects.
 */
@Serializable
data class SopDashboard(
    val today: String = "",
    @SerialName("active_template") val activeTemplate: ActiveTemplate? = null,
    val summary: SopSummary = SopSummary(),
    val stations: List<StationInfo> = emptyList(),
    val tasks: List<SopTask> = emptyList(),
    @SerialName("workflow_steps") val workflowSteps: List<WorkflowStep> = emptyList(),
    @SerialName("quick_daily_units") val quickDailyUnits: List<QuickDailyUnit> = emptyList(),
    @SerialName("field_logs") val fieldLogs: List<FieldLog> = emptyList(),
    @SerialName("lipid_runs") val lipidRuns: List<LipidRunSummary> = emptyList(),
    @SerialName("genealogy_summary") val genealogySummary: GenealogySummary = GenealogySummary()
)
