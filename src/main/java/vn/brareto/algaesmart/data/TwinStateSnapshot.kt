/*
 * Holds one twin-state snapshot for kotlinx.serialization; every field has a default, so keys
 * absent from the input decode to empty, "LIVE" or false.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only externalSource and sensorFault map to snake_case keys; the other fields use their property
 * names as keys.
 */
@Serializable
data class TwinStateSnapshot(
    val timestamp        : String = "",
    @SerialName("external_source") val externalSource: String = "LIVE",
    @SerialName("sensor_fault")    val sensorFault   : Boolean = false,
    val microclimate : Microclimate = Microclimate(),
    val units        : Map<String, ScadaUnit> = emptyMap(),
    val alerts       : List<ScadaAlert> = emptyList(),
)
