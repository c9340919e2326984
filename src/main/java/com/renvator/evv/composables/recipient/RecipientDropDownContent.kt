/*
 * Builds the recipient drop-down used as a lazy-list item. It turns the patient list into indexed
 * DropDownItems and passes them to DropDownButton. It also gives DropDownButton a
 * PatientSelectionHandler bound to the same selected-index and name states. The button shows the
 * entry at currentSelected, so the handler's update to that state is displayed on the next
 * recomposition.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.renvator.evv.composables.common.DropDownButton
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.models.Patient
import com.renvator.evv.viewmodels.PatientViewModel

internal class RecipientDropDownContent(
    private val patients: List<Patient>?,
    private val patient: Patient,
    private val isSingleRecipient: Boolean,
    private val currentSelected: MutableState<Int>,
    private val model: PatientViewModel,
    private val currentPatientName: MutableState<String>
) : @androidx.compose.runtime.Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // Each item's index is its position in patients, so the index the handler stores in
        // currentSelected points back to the same entry.
        val patientDropDownItems = patients?.mapIndexed { index: Int, p: Patient ->
            DropDownItem(
                text = p.fullName,
                item = p,
                index = index
            )
        } ?: listOf(
            // Without a patient list only the current patient can be chosen
            DropDownItem(
                item = patient,
                text = patient.fullName,
                index = 0
            )
        )
        // With a single recipient the button is disabled, so the selection cannot change.
        DropDownButton(
            title = "",
            dropDownItems = patientDropDownItems,
            onItemSelected = PatientSelectionHandler(model, currentSelected, currentPatientName),
            required = false,
            indexSelected = currentSelected.value,
            isEnabled = !isSingleRecipient,
            identifierDropdown = "recipientdetails_name",
            identifierElements = "recipientdetails_name"
        )
    }
}
