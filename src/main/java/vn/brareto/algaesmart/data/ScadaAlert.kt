/*
 * Holds one alert record that kotlinx.serialization converts to and from JSON, mapping the
 * snake_case keys system_id and created_at.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking any key still decodes, and a missing value stays
 * null.
 */
@Serializable
data class ScadaAlert(
    val id: Int = 0,
    @SerialName("system_id") val systemId: String = "",
    val severity: String = "INFO",
    val metric: String = "",
    val value: Double? = null,
    val message: String = "",
    val acknowledged: Int = 0,
    @SerialName("created_at") val createdAt: String = ""
)
