/*
 * Passes the given URL to storage and returns its Boolean result unchanged.
 */
package vn.brareto.algaesmart.viewmodel

internal suspend fun AlgaeSmartViewModel.setServerUrlStored(clean: String): Boolean =
    storage.setServerUrl(clean)
