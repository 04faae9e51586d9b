/*
 * Holds one seed lot choice, read from JSON with snake_case keys mapped onto these properties.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when keys are missing: absent text becomes
 * empty and absent od becomes null.
 */
@Serializable
data class SeedSourceOption(
    @SerialName("lot_code") val lotCode: String = "",
    val label: String = "",
    val strain: String = "",
    @SerialName("unit_id") val unitId: String = "",
    val od: Double? = null,
    @SerialName("root_lot_code") val rootLotCode: String = "",
    val tier: String = ""
)
