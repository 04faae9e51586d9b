/*
 * Serializable template summary whose defaults let JSON lacking any key still decode, with
 * totalDays then being 24.0.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ActiveTemplate(
    val id: Int = 0,
    val code: String = "",
    val name: String = "",
    val strain: String = "",
    @SerialName("total_days") val totalDays: Double = 24.0,
    @SerialName("step_count") val stepCount: Int = 0,
)
