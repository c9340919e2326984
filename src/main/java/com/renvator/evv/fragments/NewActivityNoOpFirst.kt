package com.renvator.evv.fragments

// Callback that does nothing.
private object NewActivityNoOpFirst : () -> Unit {
    /**
     * A single shared instance, since the object holds no state.
     */
    override fun invoke() {}
}
