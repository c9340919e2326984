/*
 * Callback that calls goToRootAfterVisitCreated on the fragment with the fixed argument 1.
 */
package com.renvator.evv.fragments

class ReturnToRootAfterVisitAction(private val fragment: NewVisitFragment) : () -> Unit {
    override fun invoke() {
        fragment.goToRootAfterVisitCreated(1)
    }
}
