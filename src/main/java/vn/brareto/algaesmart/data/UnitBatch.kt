/*
 * Holds a batch's name, algae type and start date, read from and written to snake_case JSON keys.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to an empty string, so JSON missing any of these keys still decodes.
 */
@Serializable
data class UnitBatch(
    @SerialName("batch_name")  val batchName : String = "",
    @SerialName("algae_type")  val algaeType : String = "",
    @SerialName("start_date")  val startDate : String = ""
)
