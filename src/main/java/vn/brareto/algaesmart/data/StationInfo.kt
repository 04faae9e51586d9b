package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Metadata của 1 trạm/hồ quan trắc. */
@Serializable
data class StationInfo(
    val id: String = "",
    val name: String = "",
    val group: String = "",
    @SerialName("volume_l") val volumeL: Double = 0.0,
    val zone: String = "",
    @SerialName("scada_linked") val scadaLinked: Boolean = false
)
