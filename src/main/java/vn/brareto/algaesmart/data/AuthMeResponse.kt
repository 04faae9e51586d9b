/*
 * Session-check reply; missing keys decode as unauthenticated with no user.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthMeResponse(
    val authenticated: Boolean = false,
    val user: AuthUser? = null
)
