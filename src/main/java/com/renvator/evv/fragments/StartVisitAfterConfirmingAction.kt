/*
 * Callback that passes the care plan fixed at construction to the fragment's
 * startVisitAfterConfirming method.
 */
package com.renvator.evv.fragments

import com.renvator.evv.models.SavedCarePlan

class StartVisitAfterConfirmingAction(
    private val fragment: NewVisitFragment,
    private val carePlan: SavedCarePlan
) : () -> Unit {
    override fun invoke() {
        fragment.startVisitAfterConfirming(carePlan)
    }
}
