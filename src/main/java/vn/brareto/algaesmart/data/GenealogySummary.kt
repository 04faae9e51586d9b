/*
 * Carries a decoded summary holding the total lot count and counts keyed by tier.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as zero and an empty map.
 */
@Serializable
data class GenealogySummary(
    @SerialName("total_lots") val totalLots: Int = 0,
    @SerialName("tier_counts") val tierCounts: Map<String, Int> = emptyMap(),
)
