/*
 * Wraps one recipient's sign-off content in an ExpandableCard whose sectionName is the patient's
 * full name. The body is a VisitSignOffContent built from the same view models, services,
 * signatures and reasons. The card's default state is read from recipientItemStatus at this
 * recipient's index. Toggling does not keep local state; it asks the visit service view model to
 * store the negation of that entry.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import android.graphics.Bitmap

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.renvator.evv.composables.common.ExpandableCard
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.Visit
import com.renvator.evv.models.enums.Role
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

/**
 * Holds every value handed to VisitSignOffContent, passed through in the same order. index selects
 * this recipient's entry in recipientItemStatus and is the position passed to setStatusToItem.
 */
internal class RecipientItem(
    private val patient: Patient,
    private val recipientItemStatus: List<Boolean>,
    private val index: Int,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val services: List<SavedCarePlan>,
    private val role: Role,
    private val patientNoteViewModel: PatientNoteViewModel,
    private val requiresAllTaskToBeMarked: Boolean,
    private val formattedSignatureDescription: AnnotatedString,
    private val terminology: Terminology?,
    private val visitSignOffViewModel: PatientSignatureViewModel,
    private val visit: Visit,
    private val selectedSignerIndex: MutableState<Int>,
    private val noSignForRecipientReasons: State<List<Reason>>,
    private val recipientsSignatures: List<Bitmap?>

) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // recipientItemStatus must hold an entry for index, otherwise both the default state and
        // the toggle throw IndexOutOfBoundsException. For example, index 2 needs at least three
        // entries.
        ExpandableCard(
            sectionName = patient.fullName,
            additionalControl = {
                visitServiceViewModel.setStatusToItem(
                    index,
                    status = !recipientItemStatus[index]
                )
            },
            defaultState = recipientItemStatus[index],
            backgroundForCell = Color.White,
            horizontalPaddingForCell = 24.dp,
            content = {
                VisitSignOffContent(
                    services,
                    role,
                    visitServiceViewModel,
                    index,
                    patient,
                    patientNoteViewModel,
                    requiresAllTaskToBeMarked,
                    formattedSignatureDescription,
                    terminology,
                    visitSignOffViewModel,
                    visit,
                    selectedSignerIndex,
                    noSignForRecipientReasons,
                    recipientsSignatures
                )()
            }
        )
    }
}
