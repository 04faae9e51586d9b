/*
 * Holds one cultivation unit's daily summary as a serializable record decoded from snake_case JSON
 * keys.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so missing keys still decode; a null reading means no optical-density
 * or pH value was supplied.
 */
@Serializable
data class QuickDailyUnit(
    @SerialName("unit_id") val unitId: String = "",
    val name: String = "",
    val group: String = "raceway",
    @SerialName("lot_code") val lotCode: String = "",
    val strain: String = "",
    @SerialName("stage_label") val stageLabel: String = "",
    @SerialName("last_od") val lastOd: Double? = null,
    @SerialName("scada_ph") val scadaPh: Double? = null,
)
