/*
 * Callback that runs the wrapped action each time it is invoked.
 */
package com.renvator.evv.fragments

class InvokeWrappedAction(
    private val action: () -> Unit
) : () -> Unit {
    override fun invoke() {
        action()
    }
}
