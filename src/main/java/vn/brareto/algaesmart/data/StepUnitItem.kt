package vn.brareto.algaesmart.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Một đơn vị trong bước.
 */
@Serializable
data class StepUnitItem(
    // ───────────────────────────────────────────────────────────────────
    // ĐỊNH DANH
    // ───────────────────────────────────────────────────────────────────
    @SerialName("item_kind") val itemKind: String = "cycle",
    @SerialName("unit_id") val unitId: String = "",
    @SerialName("unit_name") val unitName: String = "",
    @SerialName("lot_code") val lotCode: String = "",
    @SerialName("strain") val strain: String = "",

    // ───────────────────────────────────────────────────────────────────
    // STAGE / LIFECYCLE
    // ───────────────────────────────────────────────────────────────────
    @SerialName("stage") val stage: String = "",
    @SerialName("stage_label") val stageLabel: String = "",
    @SerialName("is_primary_in_step") val isPrimaryInStep: Boolean = true,
    @SerialName("day_count") val dayCount: Int = 1,
    @SerialName("target_days") val targetDays: Int = 5,

    // ───────────────────────────────────────────────────────────────────
    // CAPACITY / METRICS
    // ───────────────────────────────────────────────────────────────────
    @SerialName("volume_l") val volumeL: kotlin.Double = 0.0,
    @SerialName("bottle_count") val bottleCount: Int = 1,
    @SerialName("last_od") val lastOd: kotlin.Double? = null,
    @SerialName("last_hand_ph") val lastHandPh: kotlin.Double? = null,
    @SerialName("ph_drift") val phDrift: kotlin.Double? = null,

    // ───────────────────────────────────────────────────────────────────
    // TIMELINE
    // ───────────────────────────────────────────────────────────────────
    @SerialName("started_at") val startedAt: String = "",
    @SerialName("due_at") val dueAt: String = "",
    @SerialName("next_harvest_due") val nextHarvestDue: String = "",
    @SerialName("next_nutrient_due") val nextNutrientDue: String = "",
    @SerialName("next_reseed_due") val nextReseedDue: String = "",

    // ───────────────────────────────────────────────────────────────────
    // HARVEST
    // ───────────────────────────────────────────────────────────────────
    @SerialName("harvest_count") val harvestCount: Int = 0,
    @SerialName("total_dry_kg") val totalDryKg: kotlin.Double = 0.0,

    // ───────────────────────────────────────────────────────────────────
    // LINEAGE
    // ───────────────────────────────────────────────────────────────────
    @SerialName("source_lot_code") val sourceLotCode: String = "",
    @SerialName("root_lot_code") val rootLotCode: String = "",
    @SerialName("source_summary") val sourceSummary: String = "",
    @SerialName("lineage_chain") val lineageChain: List<LineageNode> = emptyList(),
    @SerialName("reseed_history") val reseedHistory: List<ReseedEntry> = emptyList(),

    // ───────────────────────────────────────────────────────────────────
    // LIVE SCADA
    // ───────────────────────────────────────────────────────────────────
    @SerialName("live_scada") val liveScada: LiveScadaMini? = null,
    @SerialName("thiosulfate_neutralized") val thiosulfateNeutralized: Boolean = true,
    @SerialName("chlorine_residual_ppm") val chlorineResidualPpm: kotlin.Double? = null,
)
