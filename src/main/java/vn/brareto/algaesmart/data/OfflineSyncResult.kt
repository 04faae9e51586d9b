/*
 * Carries an offline sync outcome: a synced count, plus failed entries keyed by index with a
 * message.
 */
package vn.brareto.algaesmart.data

data class OfflineSyncResult(val synced: Int, val failedIndices: Map<Int, String>)
