/*
 * Holds one field log record for kotlinx.serialization, mapping camelCase properties to snake_case
 * keys through SerialName.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding accepts input that leaves keys out. Nullable
 * measurements such as od680 and the pH values stay null when absent, and text fields default to
 * empty except morphologyStatus, which starts as NORMAL. The Int fields insectsCleaned and
 * wallScraped default to 0.
 */
@Serializable
data class FieldLog(
    val id: Int = 0,
    @SerialName("unit_id") val unitId: String = "",
    @SerialName("step_code") val stepCode: String = "",
    @SerialName("lot_code") val lotCode: String = "",
    @SerialName("source_lot_code") val sourceLotCode: String = "",
    @SerialName("log_kind") val logKind: String = "",
    val title: String = "",
    @SerialName("od_680") val od680: Double? = null,
    @SerialName("hand_ph") val handPh: Double? = null,
    @SerialName("scada_ph") val scadaPh: Double? = null,
    @SerialName("ph_drift") val phDrift: Double? = null,
    @SerialName("morphology_status") val morphologyStatus: String = "NORMAL",
    @SerialName("insects_cleaned") val insectsCleaned: Int = 0,
    @SerialName("wall_scraped") val wallScraped: Int = 0,
    @SerialName("chlorine_residual_ppm") val chlorineResidualPpm: Double? = null,
    @SerialName("fresh_kg") val freshKg: Double? = null,
    @SerialName("dry_kg") val dryKg: Double? = null,
    @SerialName("chemical_summary") val chemicalSummary: String = "",
    @SerialName("operator_name") val operatorName: String = "",
    val notes: String = "",
    @SerialName("logged_at") val loggedAt: String = "",
)
