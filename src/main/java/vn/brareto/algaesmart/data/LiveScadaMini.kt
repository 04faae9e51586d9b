/*
 * Carries four optional SCADA readings decoded from snake_case JSON keys.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as null, so a partial payload still parses.
 */
@Serializable
data class LiveScadaMini(
    @SerialName("scada_ph") val scadaPh: Double? = null,
    @SerialName("scada_temp") val scadaTemp: Double? = null,
    @SerialName("scada_do") val scadaDo: Double? = null,
    @SerialName("scada_par") val scadaPar: Double? = null
)
