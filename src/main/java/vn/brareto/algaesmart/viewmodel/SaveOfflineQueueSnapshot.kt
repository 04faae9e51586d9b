/*
 * Writes the given remaining entries to storage as the saved offline queue.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.OfflineQueueEntry

internal suspend fun AlgaeSmartViewModel.saveOfflineQueueSnapshot(remaining: List<OfflineQueueEntry>) {
    storage.saveOfflineQueue(remaining)
}
