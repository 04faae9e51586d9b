/*
 * Reads the saved token, saved user, offline queue and offline snapshot from storage and returns
 * them together in one bundle for restoring a session.
 */
package vn.brareto.algaesmart.viewmodel

/**
 * Restores persisted session data packaged into a single bundle.
 */
internal fun AlgaeSmartViewModel.restoreSessionBundle(): AlgaeSmartViewModel.SessionRestoreBundle {
    return AlgaeSmartViewModel.SessionRestoreBundle(
        savedToken = storage.token,
        savedUser = storage.savedUser,
        offlineQueue = storage.loadOfflineQueue(),
        offlineSnapshot = storage.loadOfflineSnapshot(),
    )
}
