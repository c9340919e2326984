/*
 * Callback that passes the care plan captured at construction to the fragment's
 * gotoCurrentVisitAndStart method.
 */
package com.renvator.evv.fragments

import com.renvator.evv.models.SavedCarePlan

class GotoCurrentVisitAndStartAction(
    private val fragment: NewVisitFragment,
    private val carePlan: SavedCarePlan
) : () -> Unit {
    override fun invoke() {
        fragment.gotoCurrentVisitAndStart(carePlan)
    }
}
