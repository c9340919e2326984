package com.renvator.evv.fragments

class GoToRootAfterVisitCreatedAction(private val fragment: NewVisitFragment) : () -> Unit {
    override fun invoke() {
        // ReturnToRootAfterVisitAction makes the identical call.
        fragment.goToRootAfterVisitCreated()
    }
}
