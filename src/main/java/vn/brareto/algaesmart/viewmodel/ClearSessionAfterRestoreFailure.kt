/*
 * Hands the call to storage to clear the saved session, the same as clearSessionAfterRestore.
 */
package vn.brareto.algaesmart.viewmodel

internal suspend fun AlgaeSmartViewModel.clearSessionAfterRestoreFailure() {
    storage.clearSession()
}
