/*
 * Defines a serializable record carrying an id, timestamps and a payload held as text in
 * payloadJson.
 */
package vn.brareto.algaesmart.data

import kotlinx.serialization.Serializable

/**
 * Because kind, ownerEmail and lastError have defaults, input that omits those keys still decodes.
 */
@Serializable
data class OfflineQueueEntry(
    val id: String,
    val kind: String = "log",
    val unitId: String,
    val title: String,
    val createdAt: String,
    val payloadJson: String,
    val ownerEmail: String = "",
    val lastError: String = ""
)
