package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Preview trước khi xuất.
@Serializable
data class ExportPreviewResponse(
    val ok: Boolean = false,
    @SerialName("total_rows") val totalRows: Int = 0,
    @SerialName("ph_drift_alerts") val phDriftAlerts: Int = 0,
    @SerialName("morph_alerts") val morphAlerts: Int = 0,
    @SerialName("total_fresh_kg") val totalFreshKg: Double = 0.0,
    @SerialName("total_dry_kg") val totalDryKg: Double = 0.0,
    @SerialName("filter_summary") val filterSummary: String = ""
)
