/*
 * Callback that calls the fragment's pop method each time it is invoked.
 */
package com.renvator.evv.fragments

class PopBackAction(private val fragment: NewVisitFragment) : () -> Unit {
    override fun invoke() {
        fragment.pop()
    }
}
