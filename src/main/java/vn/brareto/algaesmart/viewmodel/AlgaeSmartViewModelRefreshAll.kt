/*
 * Loads the dashboard, twin state, genealogy, inventory and CIP logs together, waits for all five,
 * then writes each successful result into the ui state in its own update. The caller's callbacks
 * report: markSuccess on a dashboard, twin or genealogy success, and onError on a dashboard
 * failure. The CIP result is returned as is.
 */
package vn.brareto.algaesmart.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.update
import vn.brareto.algaesmart.data.CipLog

/** Fetches all main domains in parallel and applies successful responses into ui state. */
internal suspend fun AlgaeSmartViewModel.refreshAllFetch(
    markSuccess: () -> Unit,
    onError: (Throwable) -> Unit,
): Result<List<CipLog>> = coroutineScope {
    // All five requests start before the first await, so the total wait is about that of the
    // slowest call, not their sum.
    val dashDef = async { fetchDashboardResult() }
    val twinDef = async { TwinStateFetchBlock(this@refreshAllFetch)() }
    val genDef = async { GenealogyFetchBlock(this@refreshAllFetch)() }
    val invDef = async { InventoryFetchBlock(this@refreshAllFetch)() }
    val cipDef = async { fetchCipLogsResult() }
    val dashRes = dashDef.await()
    val twinRes = twinDef.await()
    val genRes = genDef.await()
    val invRes = invDef.await()
    val cipRes = cipDef.await()
    if (dashRes.isSuccess) {
        val dashboard = dashRes.getOrThrow()
        markSuccess()
        _uiState.update {
            // A step chosen earlier survives only if the new dashboard still lists it; if step
            // 7 was selected and is gone, pickDefaultStepId chooses a new one.
            val keepStep = it.selectedStepId?.takeIf { id ->
                dashboard.workflowSteps.any { step -> step.stepId == id }
            }
            val stepPick = keepStep ?: pickDefaultStepId(dashboard.workflowSteps)
            it.copy(dashboard = dashboard, selectedStepId = stepPick)
        }
    }
    dashRes.onFailure { e -> onError(e) }
    if (twinRes.isSuccess) {
        val twin = twinRes.getOrThrow()
        markSuccess()
        _uiState.update {
            val prevScada = it.selectedScadaUnit
            // The selected unit is replaced by its fresh copy with the same id; an id missing
            // from the new map keeps the old unit, and no selection stays null.
            val nextScada = prevScada?.let { ps -> twin.units[ps.id] ?: ps }
            it.copy(twinState = twin, selectedScadaUnit = nextScada)
        }
    }
    if (genRes.isSuccess) {
        val genealogy = genRes.getOrThrow()
        markSuccess()
        _uiState.update { it.copy(genealogy = genealogy) }
    }
    if (invRes.isSuccess) {
        val inventory = invRes.getOrThrow()
        _uiState.update { it.copy(inventory = inventory) }
    }
    if (cipRes.isSuccess) {
        val logs = cipRes.getOrThrow()
        _uiState.update { it.copy(cipLogs = logs) }
    }
    cipRes
}
