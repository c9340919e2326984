/*
 * Acts as a click handler: it is built with the duration state, view model and row index, then
 * called as a plain function. Each call starts a coroutine that waits for the dialog and then
 * updates the view model, the Compose state and the caller's callback, in that order.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.viewmodels.VisitServiceViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds the ServiceDuration edit click info: opens the duration dialog and
 * applies the chosen duration to the view model and the state.
 */
class ServiceDurationEditClick(
    private val contextActivity: FragmentActivity?,
    private val coroutineScope: CoroutineScope,
    private val serviceDuration: MutableState<ServiceDuration>,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val index: Int,
    private val onServiceDurationEdited: (ServiceDuration, SavedCarePlan?) -> Unit,
    private val savedCarePlan: SavedCarePlan?,
) : () -> Unit {
    override fun invoke() {
        // A null activity turns the tap into a no-op, because both the dialog and the view model
        // call need it.
        contextActivity?.let { activity ->
            coroutineScope.launch {
                val newServiceDuration =
                    editServiceDurationOnDialog(serviceDuration.value, activity)
                // A null dialog result leaves the view model, the state and the callback
                // untouched.
                newServiceDuration?.let { duration ->
                    visitServiceViewModel.setServiceDuration(
                        activity,
                        index,
                        duration
                    )
                    // The state gets a duration rebuilt from the chosen one's seconds, so a choice
                    // worth 5400 seconds is stored as fromTimeInSeconds(5400).
                    serviceDuration.value = ServiceDuration.fromTimeInSeconds(
                        duration.timeInSeconds()
                    )
                    // Runs after the state write, so the callback receives the value just stored,
                    // together with a care plan that may be null.
                    onServiceDurationEdited(serviceDuration.value, savedCarePlan)
                }
            }
        }
    }
}
