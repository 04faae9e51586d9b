package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Một node trong cây kế thừa của lô.
 */
@Serializable
data class LineageNode(
    @SerialName("lot_code") val lotCode: String = "",
    val tier: String = "",
    @SerialName("tier_short") val tierShort: String = "",
    @SerialName("tier_label") val tierLabel: String = "",
    @SerialName("tier_icon") val tierIcon: String = "🧬",
    @SerialName("tier_color") val tierColor: String = "emerald",
    @SerialName("unit_id") val unitId: String = "",
    val strain: String = "",
    @SerialName("od_latest") val odLatest: Double? = null,
    val status: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
