package com.renvator.evv.fragments

class ReturnToRootAfterVisitAction(private val fragment: NewVisitFragment) : () -> Unit {
    override fun invoke() {
        // Same call as GoToRootAfterVisitCreatedAction.
        fragment.goToRootAfterVisitCreated()
    }
}
