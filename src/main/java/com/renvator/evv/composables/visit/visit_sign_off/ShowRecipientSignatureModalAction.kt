/*
 * Opens the signature modal for one recipient by writing its index into the sign-off view model's
 * showRecipientSignatureModal state.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import com.renvator.evv.viewmodels.PatientSignatureViewModel

internal class ShowRecipientSignatureModalAction(
    private val visitSignOffViewModel: PatientSignatureViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        visitSignOffViewModel.showRecipientSignatureModal.value = index
    }
}
