/*
 * Loads the genealogy registry through the view model's API and returns any thrown exception as a
 * failed Result instead of propagating it.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.GenealogyRegistryResponse

internal class GenealogyFetchBlock(private val model: AlgaeSmartViewModel) {

    suspend operator fun invoke(): Result<GenealogyRegistryResponse> =
        runCatching {
            model.api.fetchGenealogy(
                model._uiState.value.genealogyTierFilter,
                model._uiState.value.genealogyQuery,
            )
        }
}
