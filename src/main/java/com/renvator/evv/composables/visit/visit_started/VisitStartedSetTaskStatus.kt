/*
 * Callback that passes a task's new status, the saved care plan's id and the context to
 * setTaskStatus; a null context skips it.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.viewmodels.VisitServiceViewModel

internal class VisitStartedSetTaskStatus(
    private val activityContext: Context?,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val savedCarePlan: SavedCarePlan
) : Function2<String, String, Unit> {
    /**
     * Both parameters are strings, so callers must pass status before taskId; the compiler cannot
     * catch a swap.
     */
    override fun invoke(status: String, taskId: String) {
        if (activityContext != null) {
            visitServiceViewModel.setTaskStatus(
                status,
                savedCarePlan.id,
                taskId,
                activityContext
            )
        }
    }
}
