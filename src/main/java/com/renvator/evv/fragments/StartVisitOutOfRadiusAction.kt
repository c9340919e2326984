/*
 * Callback that passes its stored plan to the fragment's startVisitOutOfAllowedRadius method when
 * invoked.
 */
package com.renvator.evv.fragments

import com.renvator.evv.models.SavedCarePlan

class StartVisitOutOfRadiusAction(
    private val fragment: NewVisitFragment,
    private val plan: SavedCarePlan
) : () -> Unit {
    override fun invoke() {
        fragment.startVisitOutOfAllowedRadius(plan)
    }
}
