package com.renvator.evv.fragments

// Callback that does nothing.
internal object NewActivityNoOpSecond : () -> Unit {
    /**
     * A single shared instance, since the object holds no state.
     */
    override fun invoke() {}
}
