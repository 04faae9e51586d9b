/*
 * Holds one genealogy lot as a serializable record, linking it to its parent and root lots by
 * code, with snake_case JSON keys mapped to Kotlin properties by SerialName. Every property has a
 * default, so a payload missing any key still decodes.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to empty strings, zero, one bottle, PASS, the given icon and color, an empty
 * chain, or null for the optical density reading.
 */
@Serializable
data class GenealogyLot(
    @SerialName("lot_code") val lotCode: String = "",
    val tier: String = "",
    @SerialName("tier_label") val tierLabel: String = "",
    @SerialName("tier_short") val tierShort: String = "",
    @SerialName("tier_icon") val tierIcon: String = "🧬",
    @SerialName("tier_color") val tierColor: String = "emerald",
    @SerialName("unit_id") val unitId: String = "",
    val strain: String = "",
    @SerialName("parent_lot_code") val parentLotCode: String = "",
    @SerialName("root_lot_code") val rootLotCode: String = "",
    @SerialName("volume_l") val volumeL: Double = 0.0,
    @SerialName("bottle_count") val bottleCount: Int = 1,
    @SerialName("od_latest") val odLatest: Double? = null,
    @SerialName("qc_status") val qcStatus: String = "PASS",
    val status: String = "",
    @SerialName("origin_summary") val originSummary: String = "",
    @SerialName("created_by") val createdBy: String = "",
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("child_count") val childCount: Int = 0,
    @SerialName("lineage_chain") val lineageChain: List<LineageNode> = emptyList()
)
