/*
 * Wraps the view model's caregiver signature modal event as a plain no-argument callback for
 * button clicks.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import com.renvator.evv.viewmodels.PatientSignatureViewModel

internal class CaregiverSignatureModalOpener(
    private val visitSignOffViewModel: PatientSignatureViewModel
) : () -> Unit {
    override fun invoke() {
        visitSignOffViewModel.showCaregiverSignatureModal.call()
    }
}
