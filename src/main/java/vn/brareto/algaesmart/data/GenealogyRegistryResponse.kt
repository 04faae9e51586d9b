/*
 * Carries a decoded registry reply holding genealogy lots, a total and per-tier counts.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent JSON keys decode to the empty defaults.
 */
@Serializable
data class GenealogyRegistryResponse(
    val lots: List<GenealogyLot> = emptyList(),
    val total: Int = 0,
    @SerialName("tier_counts") val tierCounts: Map<String, Int> = emptyMap(),
)
