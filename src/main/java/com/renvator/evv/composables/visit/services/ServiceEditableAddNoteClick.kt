/*
 * Click handler for one service of a saved care plan: it collapses a dropdown and then opens the
 * add-note dialog.
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.runtime.MutableState

import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.viewmodels.PatientNoteViewModel

class ServiceEditableAddNoteClick(
    private val patientNoteViewModel: PatientNoteViewModel,
    private val savedCarePlan: SavedCarePlan,
    private val index: Int,
    private val recipient: Patient,
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The menu is collapsed before the dialog is requested.
        expandedState.value = false
        // Always requests editable mode, keyed by the service index and the recipient's id.
        patientNoteViewModel.showAddNoteForServiceDialog(
            savedCarePlan = savedCarePlan,
            index = index,
            editable = true,
            patientId = recipient.id,
        )
    }
}
