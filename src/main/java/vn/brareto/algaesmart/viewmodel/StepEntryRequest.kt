/*
 * Bundles a workflow step with an optional unit item and optional preselected values that default
 * to null.
 */
package vn.brareto.algaesmart.viewmodel

import vn.brareto.algaesmart.data.StepUnitItem
import vn.brareto.algaesmart.data.WorkflowStep

data class StepEntryRequest(
    val step: WorkflowStep,
    val unitItem: StepUnitItem?,
    val preselectedAction: String? = null,
    val preselectedUnitId: String? = null,
    val taskId: Int? = null,
)
