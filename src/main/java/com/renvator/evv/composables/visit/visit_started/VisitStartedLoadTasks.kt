/*
 * Callback with no arguments that asks VisitStartedViewModel to load tasks for the visit's payer
 * id and provider id, using the stored context.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitStartedViewModel

internal class VisitStartedLoadTasks(
    private val visitStartedViewModel: VisitStartedViewModel,
    private val context: Context,
    private val visit: Visit
) : Function0<Unit> {
    override fun invoke() {
        visitStartedViewModel.loadTasks(
            context,
            visit.payerId,
            visit.provider.id
        )
    }
}
