package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Tổng quan SOP.
 */
@Serializable
data class SopSummary(
    @SerialName("pending_tasks") val pendingTasks: Int = 0,
    @SerialName("overdue_tasks") val overdueTasks: Int = 0,
    @SerialName("done_today") val doneToday: Int = 0,
    @SerialName("seed_1l_bottles") val seed1lBottles: Int = 0,
    @SerialName("seed_20l_bottles") val seed20lBottles: Int = 0,
    @SerialName("active_raceways") val activeRaceways: Int = 0,
    @SerialName("active_lipid_columns") val activeLipidColumns: Int = 0,
)
