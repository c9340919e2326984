/*
 * A no-argument callback that pops the given NewActivityFragment each time it is invoked.
 */
package com.renvator.evv.fragments

// Pops the new activity fragment.
internal class PopAfterActivityUpdated(private val fragment: NewActivityFragment) : () -> Unit {
    override fun invoke() {
        // Keeps the fragment referenced for as long as this callback is held.
        fragment.pop()
    }
}
