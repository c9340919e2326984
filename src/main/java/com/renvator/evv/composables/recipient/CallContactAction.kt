package com.renvator.evv.composables.recipient

import com.renvator.evv.viewmodels.PatientViewModel

/**
 * Handles the call action for an emergency contact of a patient (recipient).
 * An instance can be invoked as a lambda to request a phone call to the contact's number.
 *
 * @param model The `PatientViewModel` used to initiate the call.
 * @param contactPhoneNumber The phone number of the contact to call.
 * @param naText The placeholder text shown when no number is available; no call is requested for it.
 */
class CallContactAction(
    private val model: PatientViewModel,
    private val contactPhoneNumber: String,
    private val naText: String
) : () -> Unit {
    
    /**
     * Sets the `callAction` in the `PatientViewModel` to `contactPhoneNumber`,
     * or to null when the number equals `naText`.
     */
    override fun invoke(){
        // This is an exact, case-sensitive match. A number equal to naText sets null, so the
        // placeholder never reaches callAction. Any other string, even an empty one, passes
        // through unchanged.
        model.callAction.value = if(contactPhoneNumber.equals(naText)) null else contactPhoneNumber
    }
}
