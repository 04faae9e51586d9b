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
        token = storage.getToken(),
        user = storage.savedUser,
        queue = storage.loadOfflineQueue(),
        snapshot = storage.loadOfflineSnapshot(),
    )
}
