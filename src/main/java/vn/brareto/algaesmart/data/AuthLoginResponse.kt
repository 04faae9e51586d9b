/*
 * Login reply; each field has a default, so missing JSON keys decode as false, null or empty
 * strings.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.Serializable

@Serializable
data class AuthLoginResponse(
    val ok: Boolean = false,
    val authenticated: Boolean = false,
    val user: AuthUser? = null,
    val token: String = "",
    val error: String = ""
)
