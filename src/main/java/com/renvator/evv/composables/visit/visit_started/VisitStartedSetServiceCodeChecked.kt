/*
 * Callback that passes a checked flag, the saved care plan's id and the context to
 * setServiceCodeChecked.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.viewmodels.VisitServiceViewModel

internal class VisitStartedSetServiceCodeChecked(
    private val activityContext: Context?,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val savedCarePlan: SavedCarePlan
) : Function1<Boolean, Unit> {
    override fun invoke(checked: Boolean) {
        // A null context makes this a no-op, so the checked value is dropped.
        if (activityContext != null) {
            visitServiceViewModel.setServiceCodeChecked(
                checked,
                savedCarePlan.id,
                activityContext
            )
        }
    }
}
