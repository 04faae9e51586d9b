/*
 * Represents a JSON action result as a serializable data holder, mapping snake_case keys onto
 * Kotlin property names.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any of these keys still decodes; for example, {}
 * gives ok=false, empty strings and lists, and savedCount=0.
 */
@Serializable
data class ActionResponse(
    val ok: Boolean = false,
    val message: String = "",
    val error: String = "",
    @SerialName("lot_code") val lotCode: String = "",
    @SerialName("alerts_triggered") val alertsTriggered: List<String> = emptyList(),
    @SerialName("saved_count") val savedCount: Int = 0,
)
