/*
 * Holds one descendant entry decoded from JSON, with snake_case keys mapped onto Kotlin
 * properties.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes: strings become empty,
 * the icon a box emoji, depth 1.
 */
@Serializable
data class DescendantNode(
    @SerialName("lot_code")        val lotCode: String = "",
    @SerialName("tier_label")      val tierLabel: String = "",
    @SerialName("tier_icon")       val tierIcon: String = "📦",
    @SerialName("unit_id")         val unitId: String = "",
    val status: String = "",
    @SerialName("via_parent")      val viaParent: String = "",
    @SerialName("relation_label")  val relationLabel: String = "",
    @SerialName("origin_summary")  val originSummary: String = "",
    val depth: Int = 1,
)
