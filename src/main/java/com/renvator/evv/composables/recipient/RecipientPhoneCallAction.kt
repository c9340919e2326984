/*
 * A no-argument callback that, when run, stores its phone number in model.callAction.value.
 */
package com.renvator.evv.composables.recipient

import com.renvator.evv.viewmodels.PatientViewModel

internal class RecipientPhoneCallAction(private val model: PatientViewModel, private val phone: String) :
    () -> Unit {
    override fun invoke() {
        model.callAction.value = phone
    }
}
