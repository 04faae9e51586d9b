/*
 * Clears the stored session by handing the call to storage.
 */
package vn.brareto.algaesmart.viewmodel

internal suspend fun AlgaeSmartViewModel.clearSessionAfterRestore() {
    storage.clearSession()
}
