/*
 * Decodes a JSON object's logs array into CipLog records, empty when absent.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.Serializable

@Serializable
data class CipLogsResponse(val logs: List<CipLog> = emptyList())
