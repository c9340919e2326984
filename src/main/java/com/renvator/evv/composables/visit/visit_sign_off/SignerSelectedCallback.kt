/*
 * Handles a choice in the signer drop-down for the recipient at a fixed index. It stores the
 * Signer on the visit service view model, then publishes it with the index as a pair on the
 * sign-off view model.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.models.Signer
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

internal class SignerSelectedCallback(
    private val visitServiceViewModel: VisitServiceViewModel,
    private val index: Int,
    private val visitSignOffViewModel: PatientSignatureViewModel
) : (DropDownItem) -> Unit {
    override fun invoke(it: DropDownItem) {
        (it.item as Signer).also { selectedItem ->
            visitServiceViewModel.setSigner(index, selectedItem)
            visitSignOffViewModel.signerSelectedAction.value = Pair(selectedItem, index)
        }
    }

}
