/*
 * Returns whatever storage.loadOfflineQueue gives back, unchanged.
 */
package vn.brareto.algaesmart.viewmodel

internal fun AlgaeSmartViewModel.loginLoadQueue() = storage.loadOfflineQueue()
