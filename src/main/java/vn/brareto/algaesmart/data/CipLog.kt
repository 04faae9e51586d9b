/*
 * Holds one CIP log record decoded from JSON, mapping snake_case keys onto camelCase properties
 * through SerialName.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys still decode; stepsCompleted falls back to 5 and
 * finalPh to 7.2.
 */
@Serializable
data class CipLog(
    val id: Int = 0,
    @SerialName("system_id") val systemId: String = "",
    val reason: String = "",
    @SerialName("steps_completed") val stepsCompleted: Int = 5,
    @SerialName("chlorine_residual_ppm") val chlorineResidualPpm: Double = 0.0,
    @SerialName("final_ph") val finalPh: Double = 7.2,
    val operator: String = "",
    @SerialName("completed_at") val completedAt: String = "",
    val notes: String = ""
)
