/*
 * Removes a task from a saved care plan. It copies the plan's tasks, drops every entry whose
 * taskId matches, and hands the remaining list to removeTaskFromService. A VisitStartedLoadTasks
 * callback goes with it, which reloads the visit's tasks.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel

internal class VisitStartedRemoveTask(
    private val savedCarePlan: SavedCarePlan,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val context: Context,
    private val visitStartedViewModel: VisitStartedViewModel,
    private val visit: Visit
) : Function1<String, Unit> {
    override fun invoke(taskId: String) {
        // The tasks go into a fresh list, so removeAll below changes only this list and not
        // savedCarePlan.tasks.
        val editedTasks = mutableListOf<SavedTask>()
        editedTasks.addAll(
            savedCarePlan.tasks
        )
        // An id that matches no task leaves the list unchanged; duplicates with the same id are
        // all removed.
        editedTasks.removeAll(
            VisitStartedTaskIdFilter(taskId)
        )
        visitServiceViewModel.removeTaskFromService(
            serviceCodeId = savedCarePlan.id,
            newTasks = editedTasks,
            context = context,
            callback = VisitStartedLoadTasks(
                visitStartedViewModel,
                context,
                visit
            )
        )
    }
}
