/*
 * Two handlers rebuild the full tier-and-query pair from the current state, so changing either
 * field still sends both values to one shared callback.
 */
package vn.brareto.algaesmart.ui.screens

import vn.brareto.algaesmart.viewmodel.AlgaeSmartUiState

/** Forwards a changed search query, keeping the current tier filter. */
private fun queryChangeHandler(
    onFilterChange: (String, String) -> Unit,
    state: AlgaeSmartUiState,
    query: String,
) {
    // The callback takes tier first and query second, and both handlers must keep that order.
    onFilterChange(state.genealogyTierFilter, query)
}

/** Forwards a tier selection, keeping the current search query. */
private fun tierChangeHandler(
    onFilterChange: (String, String) -> Unit,
    tierKey: String,
    state: AlgaeSmartUiState,
) {
    onFilterChange(tierKey, state.genealogyQuery)
}
