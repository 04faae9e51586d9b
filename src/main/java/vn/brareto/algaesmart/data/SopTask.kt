/*
 * Holds one SOP task record mapped to snake_case JSON keys, with every field defaulted so payloads
 * missing keys still decode.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode as 0, empty strings, priority NORMAL and status PENDING; requiresInterlock is
 * an Int, not a Boolean.
 */
@Serializable
data class SopTask(
    val id: Int = 0,
    @SerialName("task_type") val taskType: String = "",
    @SerialName("unit_id") val unitId: String = "",
    val title: String = "",
    val description: String = "",
    @SerialName("dosage_hint") val dosageHint: String = "",
    @SerialName("due_date") val dueDate: String = "",
    val priority: String = "NORMAL",
    @SerialName("requires_interlock") val requiresInterlock: Int = 0,
    val status: String = "PENDING",
    @SerialName("completed_by") val completedBy: String = "",
    @SerialName("completed_at") val completedAt: String = ""
)
