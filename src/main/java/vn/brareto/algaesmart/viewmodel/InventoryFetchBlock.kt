/*
 * Fetches the inventory list through the view model's API and turns any thrown exception into a
 * failed Result.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.InventoryItem

internal class InventoryFetchBlock(private val model: AlgaeSmartViewModel) {

    suspend operator fun invoke(): Result<List<InventoryItem>> =
        runCatching { model.api.fetchInventory() }
}
