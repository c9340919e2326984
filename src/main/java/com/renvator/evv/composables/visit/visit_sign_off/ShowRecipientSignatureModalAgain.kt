/*
 * Sets showRecipientSignatureModal to the recipient index, exactly as
 * ShowRecipientSignatureModalAction does, so that recipient's signature modal shows again.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import com.renvator.evv.viewmodels.PatientSignatureViewModel

internal class ShowRecipientSignatureModalAgain(
    private val visitSignOffViewModel: PatientSignatureViewModel,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        visitSignOffViewModel.showRecipientSignatureModal.value = index
    }
}
