/*
 * Callback that calls the fragment's goToRootAfterVisitCreated with the fixed argument 1.
 */
package com.renvator.evv.fragments

class GoToRootAfterVisitCreatedAction(private val fragment: NewVisitFragment) : () -> Unit {
    override fun invoke() {
        fragment.goToRootAfterVisitCreated(1)
    }
}
