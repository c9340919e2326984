/*
 * Builds the visit sign-off screen: a scrolling list with a visit header, one recipient entry per
 * patient and a caregiver title, plus caregiver sign-off and signature rows and a fixed Complete
 * Visit button shown only when the current role is Caregiver. Flows and LiveData from the three
 * view models are collected into Compose state, so the list and the button's enabled flag
 * recompose when signatures, signers or the end-visit flow change. Each list entry comes from a
 * call whose result is then invoked with the lazy item scope. Two remembered values, the
 * visual-impairment flag and the selected signer index, are created here and shared by several
 * child entries.
 */
package com.renvator.evv.composables.visit.visit_sign_off

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.theme.BackgroundGreyColor
import com.renvator.evv.composables.theme.BlueDisabledColor
import com.renvator.evv.composables.theme.BluePrimaryColor
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.Visit
import com.renvator.evv.models.enums.Role
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

import java.util.Date
import java.util.Locale

@Composable
fun VisitSignOff(
    visit: Visit,
    services: List<SavedCarePlan>,
    timeIn: Date?,
    timeOut: Date?,
    visitSignOffViewModel: PatientSignatureViewModel,
    visitServiceViewModel: VisitServiceViewModel,
    patientNoteViewModel: PatientNoteViewModel,
    terminology: Terminology?,
    requiresAllTaskToBeMarked: Boolean
) {
    // The description is rebuilt on every recomposition and handed to each recipient entry. A
    // visit that starts and ends on the same day gets one date followed by a from/to time range.
    // Otherwise each end is written as a full date-time.
    val signatureDescription: AnnotatedString = if (Utils.isSameDay(timeIn, timeOut)) {
        val date = Utils.formatDate("EEEE, MMMM dd, yyyy", timeOut)
        // Locale.US fixes the number and word formatting of the range, while the "to" word comes
        // from string resources. Only the end time's pattern includes the zone ("z"), so the zone
        // appears once, at the end of the range.
        val times = String.format(
            Locale.US,
            "%s ${stringResource(id = R.string.text_to)} %s",
            Utils.formatTimeWithSeconds(timeIn),
            Utils.formatDate("h:mm:ss a z", timeOut)
        )
        buildAnnotatedString {
            append("${stringResource(id = R.string.text_signers_confirmation)} ${stringResource(id = R.string.text_on)}")
            // Only the date and time part is bold, and the leading confirmation sentence stays in
            // the normal weight.
            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                append(" $date ${stringResource(id = R.string.text_from)} $times")
            }
        }
    } else {
        // As in the same-day branch, the start pattern leaves out the zone and the end pattern
        // adds it.
        val timeInFormatted = Utils.formatDate("EEEE, MMMM dd, yyyy, h:mm:ss a", timeIn)
        val timeOutFormatted = Utils.formatDate("EEEE, MMMM dd, yyyy, h:mm:ss a z", timeOut)
        buildAnnotatedString {
            append("${stringResource(R.string.text_signers_confirmation)} ${stringResource(R.string.text_from)}")
            withStyle(style = SpanStyle(fontWeight = FontWeight.Bold)) {
                append(" $timeInFormatted ${stringResource(R.string.text_to)} $timeOutFormatted")
            }
        }
    }
    // Role.valueOf throws IllegalArgumentException if the stored role text is not exactly the name
    // of a Role constant.
    val role = Role.valueOf(UiTypeHelper.getCurrentRole(LocalContext.current))
    // Held here rather than in a child, so the sign-off row, the signature row, the content row
    // and the button's enabled check all read and write the same flag across recompositions.
    val caregiverIsVisuallyImpaired = remember { mutableStateOf(false) }
    // Starts at -1, which is outside any list index. The same state object is passed to every
    // recipient entry, so they share one selection.
    val selectedSignerIndex = remember { mutableStateOf(-1) }
    val noSignForRecipientReasons = visitSignOffViewModel.noSignForRecipientReasons.collectAsState()
    // observeAsState yields null until the LiveData emits. The button treats null as "no caregiver
    // signature yet".
    val signatureCaregiverBitmap = visitServiceViewModel.signatureCaregiverLiveData.observeAsState()
    val allSignaturesValidated by visitServiceViewModel.allSignaturesValidated.collectAsState()
    val endVisitFlowIsInProgress = visitSignOffViewModel.endVisitFlowIsInProgress.collectAsState()
    val recipientsSignatures = visitServiceViewModel.recipientsSignatures
    val itemStatus = visitServiceViewModel.itemStatus

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .background(BackgroundGreyColor),
    ) {
        // weight(1f) lets the list take the height left over, which keeps the button area pinned
        // below it instead of scrolling away.
        LazyColumn(modifier = Modifier.weight(1f)) {
            item {
                VisitRecipientsItem(
                    visit
                )(this)
            }
            // The loop runs while the list is being described and adds one item per patient. The
            // index lets each entry find its patient's position in shared view-model data.
            visit.patients.forEachIndexed { index, patient ->
                item {
                    RecipientItem(
                        patient = patient,
                        recipientItemStatus = itemStatus,
                        index = index,
                        visitServiceViewModel = visitServiceViewModel,
                        services = services,
                        role = role,
                        patientNoteViewModel = patientNoteViewModel,
                        requiresAllTaskToBeMarked = requiresAllTaskToBeMarked,
                        formattedSignatureDescription = signatureDescription,
                        terminology = terminology,
                        visitSignOffViewModel = visitSignOffViewModel,
                        visit = visit,
                        selectedSignerIndex = selectedSignerIndex,
                        noSignForRecipientReasons = noSignForRecipientReasons,
                        recipientsSignatures = recipientsSignatures
                    )(this)
                }
            }
            item {
                CaregiverTitle(
                    terminology
                )(this)
            }
            // Three separate checks produce three items. Non-caregiver roles see only the header,
            // the recipients and the caregiver title.
            if (role == Role.Caregiver) {
                item {
                    CaregiverSignOffItem(
                        caregiverIsVisuallyImpaired,
                        terminology,
                        visitSignOffViewModel
                    )(this)
                }
            }
            if (role == Role.Caregiver) {
                item {
                    CaregiverSignatureButtonItem(
                        caregiverIsVisuallyImpaired,
                        signatureCaregiverBitmap,
                        visitSignOffViewModel
                    )(this)
                }
            }
            if (role == Role.Caregiver) {
                item {
                    // Unlike the other entries, which get the item scope passed in as an argument,
                    // this one calls invoke inside with, using the returned object as the
                    // receiver.
                    with(VisitSignOffItemContent(
                        caregiverIsVisuallyImpaired,
                        signatureCaregiverBitmap,
                        visitSignOffViewModel
                    )) { invoke() }
                }
            }
        }
        // This area sits outside the LazyColumn, so it stays fixed below the list.
        if (role == Role.Caregiver) {
            // A 4dp grey strip separates the list from the white button panel.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(BackgroundGreyColor)
                    .height(4.dp)
            )
            Box(
                modifier = Modifier.background(Color.White),
                contentAlignment = Alignment.TopStart
            ) {
                // The click first asks the view model to disable the button and then signals
                // verification. In the enabled check, ?: binds tighter than &&, so a null dialog
                // value or null signers makes that term false. For example, with validated
                // signatures and a caregiver bitmap but no dialog value, the button stays
                // disabled.
                CustomButton(
                    title = stringResource(id = R.string.action_complete_visit),
                    onClick = {
                        visitSignOffViewModel.disableCompleteVisitButton()
                        visitSignOffViewModel.verifyVisitEvent.call()
                    },
                    color = BluePrimaryColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(
                            start = 16.dp,
                            top = 10.dp,
                            end = 16.dp,
                            bottom = 16.dp
                        ),
                    customDisabledColor = BlueDisabledColor,
                    customDisabledTextColor = Color.White,
                    // Needs valid signatures, a caregiver signature (or visual impairment), signers and no running end-visit flow
                    enabled = allSignaturesValidated &&
                            (signatureCaregiverBitmap.value != null || caregiverIsVisuallyImpaired.value) &&
                            visitSignOffViewModel.showSelectSignerForRecipientDialog.value?.signers?.isNotEmpty() ?: false &&
                            !endVisitFlowIsInProgress.value,
                )
            }
        }
    }
}
