/*
 * Holds one reseed record for kotlinx serialization, with two fields mapped to snake_case keys.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to an empty string, so input without a key still decodes.
 */
@Serializable
data class ReseedEntry(
    @SerialName("lot_code") val lotCode: String = "",
    val date: String = "",
    @SerialName("qty_note") val qtyNote: String = "",
    val operator: String = ""
)
