/*
 * Saves the response token together with the given user as the stored session.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.AuthLoginResponse
import vn.brareto.algaesmart.data.AuthUser

internal fun AlgaeSmartViewModel.saveLoginSession(resp: AuthLoginResponse, user: AuthUser) =
    storage.saveSession(resp.token, user)
