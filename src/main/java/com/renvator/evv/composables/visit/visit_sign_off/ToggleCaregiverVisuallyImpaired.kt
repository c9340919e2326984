/*
 * Flips the caregiver's visually impaired flag in Compose state, then copies the new value into
 * the sign-off view model, so both agree after each call.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.runtime.MutableState

import com.renvator.evv.viewmodels.PatientSignatureViewModel

internal class ToggleCaregiverVisuallyImpaired(
    private val caregiverIsVisuallyImpaired: MutableState<Boolean>,
    private val visitSignOffViewModel: PatientSignatureViewModel
) : () -> Unit {
    override fun invoke() {
        caregiverIsVisuallyImpaired.value = !caregiverIsVisuallyImpaired.value
        visitSignOffViewModel.isCareGiverVisuallyImpaired = caregiverIsVisuallyImpaired.value
    }
}
