/*
 * Passes the given server URL straight to storage.setServerUrl without checking it.
 */
package vn.brareto.algaesmart.viewmodel

internal fun AlgaeSmartViewModel.loginSetServerUrl(cleanUrl: String) = storage.setServerUrl(cleanUrl)
