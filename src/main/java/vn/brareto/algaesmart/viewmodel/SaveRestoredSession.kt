/*
 * Saves the restored token with the response's user and returns storage's Boolean result.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.AuthMeResponse

internal suspend fun AlgaeSmartViewModel.saveRestoredSession(
    savedToken: String,
    me: AuthMeResponse,
): Boolean = storage.saveSession(savedToken, me.user)
