/*
 * Handles a choice in a reason drop-down for the signer at a fixed index. It records the reason on
 * the visit service view model first, then publishes signer, reason and index as one triple on the
 * sign-off view model.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

internal class ReasonSelectedCallback(
    private val visitServiceViewModel: VisitServiceViewModel,
    private val index: Int,
    private val visitSignOffViewModel: PatientSignatureViewModel
) : (DropDownItem) -> Unit {
    override fun invoke(it: DropDownItem) {
        (it.item as Reason).also { item ->
            visitServiceViewModel.setReasonSelected(
                index = index, reasonSelected = item
            )
            visitSignOffViewModel.reasonSelectedAction.value = Triple(
                visitServiceViewModel.currentSigners[index],
                item,
                index
            )
        }
    }
}
