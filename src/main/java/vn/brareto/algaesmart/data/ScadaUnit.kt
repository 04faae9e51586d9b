/*
 * Holds one unit's setup and live state as a serializable record, with nested telemetry and
 * actuator objects and an optional batch.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding still builds a unit when a key is absent. The
 * snake_case keys map to camelCase properties through SerialName, and the other properties use
 * their own names as keys. The batch defaults to null, while telemetry and actuators default to
 * new instances.
 */
@Serializable
data class ScadaUnit(
    val id: String = "",
    val name: String = "",
    val type: String = "Raceway",
    // Nhãn khu vực nuôi
    @SerialName("zone_label") val zoneLabel: String = "",
    // Dung tích thiết kế (L)
    @SerialName("design_volume_l") val designVolumeL: Double = 4000.0,
    @SerialName("has_chiller") val hasChiller: Boolean = false,
    // Cơ cấu chính của đơn vị này (vd "PADDLEWHEEL")
    @SerialName("primary_actuator") val primaryActuator: String = "PADDLEWHEEL",
    @SerialName("primary_unit") val primaryUnit: String = "RPM", // đơn vị hiển thị
    @SerialName("primary_label") val primaryLabel: String = "Cánh quạt",
    @SerialName("default_strain") val defaultStrain: String = "",
    // Chế độ & trạng thái
    val mode: String = "AUTO",
    val stopped: Boolean = false,
    val health: String = "OPTIMAL",
    val telemetry: UnitTelemetry = UnitTelemetry(),
    val actuators: UnitActuators = UnitActuators(),
    val batch: UnitBatch? = null
)
