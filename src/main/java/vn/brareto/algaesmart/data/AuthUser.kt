/*
 * The signed-in user as the server sends it; every field has a default.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthUser(
    val id: Int = 0,
    val email: String = "",
    val username: String = "",
    @SerialName("full_name") val fullName: String = "",
    val title: String = "",
    val role: String = "",
    val redirect: String = "",
    @SerialName("demo_mode") val demoMode: Boolean = false,
    @SerialName("access_mode") val accessMode: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("can_control_scada") val canControlScada: Boolean = false,
)
