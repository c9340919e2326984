/*
 * Holds mutable PIN entry state: an optional first PIN, a character buffer and a flag.
 */
package com.renvator.evv.viewmodels

class CreatePinViewModel : BaseViewModel() {
    var firstPin: String? = null
    val pin = StringBuilder()
    var pinIsChecking = false
}
