/*
 * Copies the loaded domain data from a ui state into an offline snapshot, stamps it with the
 * caller's time label and saves it through storage.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.OfflineSnapshotCache

/** Persist current ui snapshot to storage for offline dashboard restore. */
internal fun AlgaeSmartViewModel.saveSnapshot(curr: AlgaeSmartUiState, nowLabel: String) {
    storage.saveOfflineSnapshot(
        OfflineSnapshotCache(
            dashboard = curr.dashboard,
            twinState = curr.twinState,
            genealogy = curr.genealogy,
            inventory = curr.inventory,
            cipLogs = curr.cipLogs,
            savedAt = nowLabel,
            ownerEmail = curr.user?.email.orEmpty(),
        ),
    )
}
