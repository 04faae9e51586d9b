/*
 * Models a lipid run summary read from JSON with snake_case keys.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as empty strings or zero.
 */
@Serializable
data class LipidRunSummary(
    @SerialName("run_code") val runCode: String = "",
    @SerialName("column_id") val columnId: String = "",
    val stage: String = "",
    @SerialName("stage_label") val stageLabel: String = "",
    @SerialName("thiosulfate_neutralized") val thiosulfateNeutralized: Int = 0,
)
