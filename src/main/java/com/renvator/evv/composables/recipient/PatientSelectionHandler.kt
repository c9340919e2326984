/*
 * Handles a choice in the recipient drop-down by storing the item's index and the patient's name
 * in the shared UI states and publishing the patient to the view model.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.runtime.MutableState
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.models.Patient
import com.renvator.evv.viewmodels.PatientViewModel

internal class PatientSelectionHandler(
    private val model: PatientViewModel,
    private val currentSelected: MutableState<Int>,
    private val currentPatientName: MutableState<String>
) : (DropDownItem) -> Unit {
    override fun invoke(dropDownItem: DropDownItem) {
        // Items must carry a Patient, or this cast throws.
        val selectedPatient = dropDownItem.item as Patient
        currentSelected.value = dropDownItem.index
        currentPatientName.value = selectedPatient.fullName
        model.recipientSelected.value = selectedPatient
    }
}
