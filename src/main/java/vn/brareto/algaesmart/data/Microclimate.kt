package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ==========================================================
// KHUNG DỮ LIỆU VI KHÍ HẬU (MICROCLIMATE)
// ==========================================================
@Serializable
data class Microclimate(
    @SerialName("air_temp_c")
    val airTempC: Double = 29.0, // Mặc định 29 độ C

    @SerialName("humidity_pct")
    val humidityPct: Double = 72.0, // Mặc định 72%

    @SerialName("wind_speed_ms")
    val windSpeedMs: Double = 2.0, // Mặc định 2 m/s

    @SerialName("par_umol")
    val parUmol: Double = 650.0, // Mặc định 650 umol

    @SerialName("weather_condition")
    val weatherCondition: String = "Đà Nẵng" // Mặc định Đà Nẵng
)
