/*
 * Action with no arguments that calls markAllTasksDirty on VisitServiceViewModel for the saved
 * care plan's id.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.viewmodels.VisitServiceViewModel

internal class VisitStartedMarkAllDirty(
    private val activityContext: Context?,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val savedCarePlan: SavedCarePlan
) : Function0<Unit> {
    override fun invoke() {
        // With a null context the invocation silently does nothing, so no task is marked.
        if (activityContext != null) {
            visitServiceViewModel.markAllTasksDirty(
                serviceCodeId = savedCarePlan.id,
                context = activityContext
            )
        }
    }
}
