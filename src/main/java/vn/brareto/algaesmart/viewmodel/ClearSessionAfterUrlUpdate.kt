/*
 * Clears the stored session through storage; it takes no arguments and returns nothing.
 */
package vn.brareto.algaesmart.viewmodel

internal suspend fun AlgaeSmartViewModel.clearSessionAfterUrlUpdate() {
    storage.clearSession()
}
