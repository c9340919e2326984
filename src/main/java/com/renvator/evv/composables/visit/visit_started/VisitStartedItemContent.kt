/*
 * Renders one entry of a lazy list of care-plan services during a started visit. The service at
 * the given index is shown as an editable card. Its callbacks are built by the VisitStarted action
 * factories from the view models and contexts passed in. Checking codes, changing task status and
 * selecting all tasks receive activityContext, which may be null, while deleting a task uses the
 * non-null context. The card is always editable here: service notes can be created and tasks can
 * be deleted.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.theme.BackgroundGreyColor
import com.renvator.evv.composables.visit.services.ServiceEditable
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel

/**
 * One service row of the started visit's list, followed by a grey spacer.
 */
@Composable
internal fun LazyItemScope.VisitStartedItemContent(
    index: Int,
    items: List<SavedCarePlan>,
    visitServiceViewModel: VisitServiceViewModel,
    patientNoteViewModel: PatientNoteViewModel,
    visit: Visit,
    requiresAllTaskToBeMarked: Boolean,
    activityContext: Context?,
    context: Context,
    visitStartedViewModel: VisitStartedViewModel,
) {
    // index must lie in 0 until items.size or this lookup throws; the same index also feeds the
    // card's test tag.
    val service = items[index]
    Column {
        // The 4 dp bottom padding here plus the 4 dp grey strip below give 8 dp between one card
        // and the next.
        Box(
            modifier = Modifier
                .padding(bottom = 4.dp)
        ) {
            // On delete, the task's removal is requested first and the visit's tasks are then
            // reloaded for its payer and provider. The test tag carries the row index, e.g.
            // "visitstarted_service2" for the third row.
            ServiceEditable(
                savedCarePlan = service,
                onServiceCodeCheckedChange = VisitStartedSetServiceCodeChecked(
                    activityContext,
                    visitServiceViewModel,
                    service
                ),
                onTaskStatusChange = VisitStartedSetTaskStatus(
                    activityContext,
                    visitServiceViewModel,
                    service
                ),
                onTaskDelete = VisitStartedRemoveTask(
                    service,
                    visitServiceViewModel,
                    context,
                    visitStartedViewModel,
                    visit
                ),
                onSelectAllTasks = VisitStartedMarkAllDirty(activityContext, visitServiceViewModel, service),
                modifier = Modifier
                    .shadow(1.dp)
                    .fillMaxWidth()
                    .background(Color.White),
                visitServiceViewModel = visitServiceViewModel,
                patientNoteViewModel = patientNoteViewModel,
                allowCreateServiceNotes = true,
                index = index,
                canDeleteTask = true,
                identifier = "visitstarted_service$index",
                recipients = visit.patients,
                requiresAllTaskToBeMarked = requiresAllTaskToBeMarked
            )
        }
        // Full-width 4 dp strip in BackgroundGreyColor that separates this row from the next; it
        // is drawn after every row, including the last.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(BackgroundGreyColor)
                .height(4.dp)
        )
    }
}
