/*
 * Click handler for the add-task row. When the view model's care plan is null or empty, it shows
 * an error message box. Otherwise it toggles the dialog flag and hides the services list; both
 * flags are Compose state owned by the caller.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context

import androidx.compose.runtime.MutableState
import androidx.fragment.app.FragmentActivity

import com.renvator.evv.R
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.viewmodels.VisitStartedViewModel

internal class AddTaskClick(
    private val visitStartedViewModel: VisitStartedViewModel,
    private val context: Context,
    private val showDialog: MutableState<Boolean>,
    private val servicesAreVisible: MutableState<Boolean>
): () -> Unit {

    override fun invoke() {
        visitStartedViewModel.allCarePlan.also { carePlan ->
            if (carePlan == null || carePlan.isEmpty()) {
                // The context must be a FragmentActivity here, because it is cast before the
                // message box is shown.
                MessageBox.showError(
                    context as FragmentActivity,
                    context.getString(R.string.message_no_services_found),
                    positiveTextId = R.string.action_ok
                )
            } else {
                // Toggling means a second click closes the dialog again, while the services list
                // is hidden either way.
                showDialog.value = !showDialog.value
                servicesAreVisible.value = false
            }
        }
    }
}
