/*
 * Wraps a step-selection callback as a no-argument function that reports this step's id.
 */
package vn.brareto.algaesmart.ui.screens

import vn.brareto.algaesmart.data.WorkflowStep

private class SelectStepAction(
    private val onSelectStep: (stepId: String) -> Unit,
    private val step: WorkflowStep,
) : () -> Unit {
    override fun invoke() {
        onSelectStep(step.stepId)
    }
}
