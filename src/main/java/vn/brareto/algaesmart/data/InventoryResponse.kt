/*
 * Holds an inventory item list decoded from serialized data.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.Serializable

/**
 * An absent items field decodes as an empty list.
 */
@Serializable
data class InventoryResponse(
    val items: List<InventoryItem> = emptyList()
)
