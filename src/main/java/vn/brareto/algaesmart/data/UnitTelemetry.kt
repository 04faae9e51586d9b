/*
 * Holds one unit's telemetry reading, serialized under the property names or the given serial
 * names.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing sensor keys decode as null, while missing biomass and CO2 keys decode as 0.0.
 */
@Serializable
data class UnitTelemetry(
    val ph: Double? = null,
    val temp: Double? = null,
    @SerialName("do") val dissolvedO2: Double? = null,
    val od: Double? = null,
    val light: Double? = null,
    @SerialName("fresh_biomass_kg") val freshBiomassKg: Double = 0.0,
    @SerialName("dry_biomass_kg") val dryBiomassKg: Double = 0.0,
    @SerialName("co2_flow") val co2Flow: Double = 0.0,
)
