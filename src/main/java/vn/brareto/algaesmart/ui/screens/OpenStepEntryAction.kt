/*
 * Builds a no-argument callback that opens step entry for a task, preselecting the step item whose
 * unit matches the task and the action derived from the task type.
 */
package vn.brareto.algaesmart.ui.screens

import vn.brareto.algaesmart.data.MesDomainRules
import vn.brareto.algaesmart.data.SopTask
import vn.brareto.algaesmart.data.StepUnitItem
import vn.brareto.algaesmart.data.WorkflowStep

internal class OpenStepEntryAction(
    private val activeStep: WorkflowStep,
    private val task: SopTask,
    private val onOpenStepEntry: (step: WorkflowStep, initialUnit: StepUnitItem?, initialAction: String, initialUnitId: String, taskId: Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Unit ids match case-insensitively; if none matches, initialUnit is null, but the task's
        // raw unitId is still passed.
        val initialUnit = activeStep.items.firstOrNull { it.unitId.equals(task.unitId, ignoreCase = true) }
        val initialAction = MesDomainRules.actionForTaskType(task.taskType)
        onOpenStepEntry(activeStep, initialUnit, initialAction, task.unitId, task.id)
    }
}
