/*
 * Holds one stock item read from JSON by kotlinx.serialization, mapping snake_case keys to
 * camelCase properties; nothing here computes daysRemaining or lowStock.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so an absent key decodes to 0, 0.0, an empty string or false
 * instead of failing.
 */
@Serializable
data class InventoryItem(
    val id: Int = 0,
    @SerialName("item_code") val itemCode: String = "",
    val name: String = "",
    val category: String = "",
    val unit: String = "",
    @SerialName("stock_qty") val stockQty: Double = 0.0,
    @SerialName("min_threshold") val minThreshold: Double = 0.0,
    @SerialName("daily_usage_est") val dailyUsageEst: Double = 0.0,
    @SerialName("days_remaining") val daysRemaining: Double = 0.0,
    @SerialName("low_stock") val lowStock: Boolean = false,
    val supplier: String = "",
)
