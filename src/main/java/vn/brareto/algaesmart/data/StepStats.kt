/*
 * Carries step counts and a status tone, serialized under snake_case keys.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional: absent counts decode as zero, absent tone as emerald.
 */
@Serializable
data class StepStats(
    @SerialName("unit_count") val unitCount: Int = 0,
    @SerialName("primary_count") val primaryCount: Int = 0,
    @SerialName("pending_tasks") val pendingTasks: Int = 0,
    @SerialName("overdue_tasks") val overdueTasks: Int = 0,
    @SerialName("done_today") val doneToday: Int = 0,
    @SerialName("status_tone") val statusTone: String = "emerald",
)
