/*
 * Returns a no-argument callback, and nothing runs until it is invoked. For each service code in
 * relationTasksToAdd, it saves the matching service's task list with the new tasks appended. It
 * then reloads the visit's tasks for its payer and provider, shows the services list and dismisses
 * the dialog with its animation.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import androidx.compose.runtime.MutableState
import com.renvator.evv.composables.common.AnimatedTransitionDialogHelper
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel

@Suppress("FunctionName")
internal fun VisitStartedAddTasksAction(
    relationTasksToAdd: Map<String, List<SavedTask>>,
    visitStartedViewModel: VisitStartedViewModel,
    context: Context,
    visit: Visit,
    dialogHelper: AnimatedTransitionDialogHelper,
    services: List<SavedCarePlan>,
    visitServiceViewModel: VisitServiceViewModel,
    servicesAreVisible: MutableState<Boolean>
) = {
        relationTasksToAdd.forEach { (code, tasksToAdd) ->
            val existingTasks =
                services.first { service -> service.code == code }.tasks
            // Existing tasks come first and the new ones follow. No duplicate check is made, and
            // first() above throws if no service has the code.
            val tasks = arrayListOf<SavedTask>().apply {
                addAll(existingTasks)
                addAll(tasksToAdd)
            }
            visitServiceViewModel.addTaskToService(
                code,
                tasks,
                context
            )

        }
        visitStartedViewModel.loadTasks(
            context,
            visit.payerId,
            visit.provider.id
        )
        servicesAreVisible.value = true
        dialogHelper.triggerAnimatedDismiss()
        Unit
    }
