/*
 * Holds one unit's actuator settings as a serializable record whose snake_case JSON keys map onto
 * these properties.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON lacking a key still decodes; air defaults to on, while the
 * water flags and numeric outputs default to off or zero.
 */
@Serializable
data class UnitActuators(
    @SerialName("co2_percent")          val co2Percent: Int     = 0,
    @SerialName("co2_flow_lpm")         val co2FlowLpm: Double  = 0.0,
    @SerialName("rpm_or_flow")          val rpmOrFlow: Int      = 0,
    @SerialName("speed_reason")         val speedReason: String = "",
    @SerialName("chiller_percent")      val chillerPercent: Int = 0,
    @SerialName("water_in_on")          val waterInOn: Boolean  = false,
    @SerialName("air_on")               val airOn: Boolean      = true,
    @SerialName("water_out_on")         val waterOutOn: Boolean = false,
)
