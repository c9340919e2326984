/*
 * Posts an ALERT note for a just-created visit for each selected start or end address that is
 * marked new, so one call adds zero, one or two notes. Both notes carry the same message,
 * formatted from the current user's full name, the patient list and the visit's internal id.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.CreatedVisit
import com.renvator.evv.models.Patient

internal suspend fun NewVisitViewModel.createNotesForAddress(
        visitParameter: CreateNewVisitParameter,
        patients: List<Patient>,
        createdVisit: CreatedVisit?,
        context: Context) {
    val patientId = visitParameter.patientId
    // Uses each Patient's string form, comma-separated.
    val patientName = patients.joinToString(",")
    val visitId = createdVisit?.id
    val userId = visitParameter.providerId
    val currentUser = AccountManager.shared(context).currentUser

    val patientInternalIds = createdVisit?.internalId ?: ""

    // Without a created visit whose id is non-blank, no notes are written.
    if (createdVisit == null || createdVisit.id.isBlank()) {
        return
    }

    val startAddress = selectedStartAddress
    if (startAddress != null && startAddress.isNew) {
        val message = String.format(context.getString(R.string.message_new_address_for_visit), currentUser?.fullName, patientName, patientInternalIds)
        Cloud2.VisitRepository.createNote(context, patientId, message, "ALERT", visitId, userId,
                null)
    }

    val endAddress = selectedEndAddress
    if (endAddress != null && endAddress.isNew) {
        val message = String.format(context.getString(R.string.message_new_address_for_visit), currentUser?.fullName, patientName, patientInternalIds)
        Cloud2.VisitRepository.createNote(context, patientId, message, "ALERT", visitId, userId,
                null)
    }
}
