/*
 * Turns the view model's restartVisit call into a no-argument function that can serve directly as
 * a click handler.
 */
package com.renvator.evv.composables.visit.visit_started

import com.renvator.evv.viewmodels.VisitStartedViewModel

class RestartVisitAction(
    private val visitStartedViewModel: VisitStartedViewModel
) : () -> Unit {
    override fun invoke() {
        visitStartedViewModel.restartVisit()
    }
}
