package com.renvator.evv.fragments

import android.widget.Button

// Disables the button while the flag is true.
internal class NewActivityButtonEnabler(private val button: Button) : (Boolean) -> Unit {
    override fun invoke(p1: Boolean) {
        // Always the inverse of the flag: false enables the button again.
        button.isEnabled = !p1
    }
}
