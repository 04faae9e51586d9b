package vn.brareto.algaesmart.data

import kotlinx.serialization.Serializable

// ── Offline snapshot cache ──

@Serializable
data class OfflineSnapshotCache(
    val dashboard: SopDashboard = SopDashboard(),
    val twinState: TwinStateSnapshot = TwinStateSnapshot(),
    val genealogy: GenealogyRegistryResponse = GenealogyRegistryResponse(),
    val inventory: List<InventoryItem> = emptyList(),
    val cipLogs: List<CipLog> = emptyList(),
    val savedAt: String = "",
    val ownerEmail: String = ""
)
