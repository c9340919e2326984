/*
 * Wraps the view model's instruction action as a no-argument function, so it can serve as a click
 * handler.
 */
package com.renvator.evv.composables.visit.visit_started

import com.renvator.evv.viewmodels.VisitStartedViewModel

class InstructionActionCall(
    private val visitStartedViewModel: VisitStartedViewModel
) : () -> Unit {
    override fun invoke() {
        visitStartedViewModel.instructionAction.call()
    }
}
