package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One secondary input record: lot code, date, a quantity note, the operator
 * and a tier label. Every field defaults to an empty string.
 */
@Serializable
data class SecondaryInput(
    @SerialName("lot_code") val lotCode: String = "",
    val date: String = "",
    @SerialName("qty_note") val qtyNote: String = "",
    val operator: String = "",
    @SerialName("tier_label") val tierLabel: String = "",
)
