/*
 * Renders the visit summary screen: a scrolling list with the visit header (status hidden), the
 * actual times, a line showing the visit time not yet applied to services, and one editable card
 * per saved care plan. For caregivers, a checkout button is pinned below the list. Card edits go
 * to VisitServiceViewModel and then call VisitSummaryViewModel.updateEnteredTotalTime. The
 * enteredTotalVisitDuration flow collected here then recomposes the time-left line. Checkout
 * compares the entered total against the actual visit time and either shows an error or triggers
 * confirmEndVisit.
 */
package com.renvator.evv.composables.visit.visit_summary

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity

import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.common.VisitActualTimes
import com.renvator.evv.composables.common.VisitRecipientsDatesAndStatus
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.greySemiLightColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.visit.services.ServiceEditable
import com.renvator.evv.extensions.getActivity
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.models.Visit
import com.renvator.evv.models.VisitSummaryViewModel
import com.renvator.evv.models.enums.Role
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

import java.util.Locale

import kotlin.math.abs

/**
 * Lazy-list item content that draws a divider inset 16dp on both sides in the light grey theme
 * colour.
 */
val insetDividerItem: @Composable LazyItemScope.() -> Unit = { Divider(
    modifier = Modifier.padding(start = 16.dp, end = 16.dp),
    color = greySemiLightColor
)}

@Composable
fun VisitSummary(
    visit: Visit,
    services: List<SavedCarePlan>,
    visitSummaryViewModel: VisitSummaryViewModel,
    visitServiceViewModel: VisitServiceViewModel,
    patientNoteViewModel: PatientNoteViewModel,
    requiresAllTaskToBeMarked: Boolean
) {
    val duration by visitSummaryViewModel.enteredTotalVisitDuration.collectAsState()
    // Role.valueOf throws IllegalArgumentException when the stored role string matches no Role
    // constant name exactly.
    val role = Role.valueOf(UiTypeHelper.getCurrentRole(LocalContext.current))
    // getActivity walks ContextWrapper base contexts up to an AppCompatActivity, which is a
    // FragmentActivity, so the cast holds. When none is found this is null, and each view-model
    // call below that needs the activity is skipped.
    val activity = LocalContext.current.getActivity() as FragmentActivity?
    val loadingMessage = stringResource(id = R.string.spinner_loading)
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .background(backgroundGreyColor),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // weight(1f) gives the list all the height left over after the checkout area, so the
        // button stays on screen while the list scrolls.
        LazyColumn(
            modifier = Modifier.weight(1f)
        ) {
            item {
                VisitRecipientsDatesAndStatus(visit, modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp), hideVisitStatus = true)
            }
            item {
                Spacer(modifier = Modifier.height(16.dp))
            }
            item {
                VisitActualTimes(visit, visitServiceViewModel, modifier = Modifier
                    .weight(1f)
                    .padding(start = 16.dp, end = 16.dp))
            }
            // The actual duration comes from the summary view model and the entered one from the
            // collected flow, so this line recomposes after every updateEnteredTotalTime.
            item {
                TimeLeftToApply(actualTotalVisitDuration = visitSummaryViewModel.actualTotalDuration, enteredTotalVisitDuration = duration, modifier = Modifier.padding(start = 16.dp, end = 16.dp))
            }
            // The list index feeds both the card index and its identifier, e.g. the third plan
            // gets "visitsummary_service2".
            itemsIndexed (
                items = services,
            ) { index, savedCarePlan ->
                Column() {
                    Box(modifier = Modifier.padding(bottom = 4.dp)) {
                        // Every callback passes the plan's id. Toggling a service code or editing
                        // a duration also recomputes the entered total; task-status and select-all
                        // changes do not. Deleting tasks is disabled here: canDeleteTask is false
                        // and onTaskDelete does nothing.
                        ServiceEditable(
                            savedCarePlan = savedCarePlan,
                            onServiceCodeCheckedChange = {
                                if(activity != null) visitServiceViewModel.setServiceCodeChecked(
                                    it,
                                    savedCarePlan.id,
                                    activity
                                )
                                visitSummaryViewModel.updateEnteredTotalTime()
                            },
                            onTaskStatusChange = { status, mainTask ->
                                if(activity != null) visitServiceViewModel.setTaskStatus(
                                    status,
                                    savedCarePlan.id,
                                    mainTask,
                                    activity
                                )
                            },
                            onTaskDelete = { },
                            onSelectAllTasks = {
                                if(activity != null)   visitServiceViewModel.markAllTasksDirty(
                                    savedCarePlan.id,
                                    activity
                                )
                            },
                            modifier = Modifier
                                .shadow(1.dp)
                                .fillMaxWidth()
                                .background(Color.White),
                            showServiceDuration = true,
                            onServiceDurationEdited = { _, _ ->
                                visitSummaryViewModel.updateEnteredTotalTime()
                            },
                            visitServiceViewModel = visitServiceViewModel,
                            patientNoteViewModel = patientNoteViewModel,
                            allowCreateServiceNotes = true,
                            index = index,
                            canDeleteTask = false,
                            identifier = "visitsummary_service$index",
                            recipients = visit.patients,
                            requiresAllTaskToBeMarked = requiresAllTaskToBeMarked
                        )
                    }
                    // A 4dp strip in the page background colour serves as the gap between
                    // consecutive cards.
                    Box(
                        modifier = Modifier
                        .fillMaxWidth()
                        .background(backgroundGreyColor)
                        .height(4.dp)
                    )
                }
            }
        }
        // Only caregivers get the checkout area; for other roles the list takes the full height.
        if (role == Role.Caregiver) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundGreyColor)
                    .height(4.dp)
            )
            Box(
                modifier = Modifier.background(Color.White)
            ) {
                // The loading message is shown first. The entered seconds are then compared with
                // VisitServiceViewModel's actual seconds, and a gap of 59 or less either way
                // passes: entered 3630 against actual 3600 passes, while 3660 fails.
                CustomButton(
                    title = stringResource(id = R.string.action_complete_checkout),
                    onClick = {
                        visitSummaryViewModel.showProgress.value = loadingMessage
                        activity?.let { activity ->
                            val totalServiceTime = duration.timeInSeconds()
                            // reject checkout when entered service time and actual visit time differ by more than 59 seconds
                            if(abs(totalServiceTime - visitServiceViewModel.actualTotalVisitTimeInSeconds) > 59) {
                                // Progress is cleared before the error dialog so the spinner does
                                // not remain over the rejected checkout.
                                visitSummaryViewModel.showProgress.value = null
                                MessageBox.showError(activity, activity.getString(
                                    R.string.message_invalid_total_services_time), activity.getString(
                                    R.string.alert_title_error))
                            }
                            else {
                                // On success the progress message is left set while
                                // confirmEndVisit is triggered.
                                visitSummaryViewModel.confirmEndVisit.call()
                            }
                        }
                    },
                    color = bluePrimaryColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp)
                )
            }
        }
    }

}

/**
 * Shows the gap between actual and entered durations as hours and minutes, turning red with a
 * warning icon when the gap exceeds 59 seconds either way.
 */
@Composable
fun TimeLeftToApply(
    actualTotalVisitDuration: ServiceDuration,
    enteredTotalVisitDuration: ServiceDuration,
    modifier: Modifier = Modifier
) {
    // Positive while visit time is still unapplied; negative when more was entered than the visit
    // lasted.
    val secondsDifference = actualTotalVisitDuration.timeInSeconds() - enteredTotalVisitDuration.timeInSeconds()
    // This can hold a negative difference. The abs calls below drop any sign on hours and minutes,
    // and the sign is shown by the "- " prefix instead.
    val absDuration = ServiceDuration.fromTimeInSeconds(secondsDifference)

    // The visible text is the label, then "- " only when the entered time exceeds the actual by
    // over 59 seconds, then padded hours and minutes, lowercased. A difference of -30 gets no
    // prefix; -120 gets one.
    val formatted = stringResource(id = R.string.text_time_difference_to_apply) + " - " +
        (if (secondsDifference < -59) "- " else "") +
        String.format(
            Utils.currentLocale,
            "%02dh : %02dm",
            abs(absDuration.hours.toLong()),
            abs(absDuration.minutes.toLong())
        ).lowercase(Locale.getDefault())

    // Spoken variant that uses the localized hour and minute words; it is a var because the
    // warning hint is appended when the gap is out of range.
    var unappliedTimeStringContent = stringResource(id = R.string.text_time_difference_to_apply) + " - " +
        (if (secondsDifference < -59) "- " else "") +
        String.format(
            Utils.currentLocale,
            "%02d" + "${stringResource(R.string.text_hours)}" + " : %02d"+"${stringResource(R.string.text_minute)}",
            abs(absDuration.hours.toLong()),
            abs(absDuration.minutes.toLong())
        )
    val warningHint = stringResource(id = R.string.voiceover_time_difference_to_apply_warning_hint)

    Row(
        modifier = modifier.padding(bottom = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Same 59-second tolerance as the checkout check; exactly 59 or -59 still counts as in
        // range.
        if (secondsDifference < -59 || secondsDifference > 59) {
            unappliedTimeStringContent = unappliedTimeStringContent + ". " + warningHint
            Icon(
                painter = painterResource(id = R.drawable.ic_exclamation),
                contentDescription = null,
                modifier = Modifier.padding(end = 4.dp),
                tint = redColor
            )
        }
        Text(
            text = formatted,
            color = if (secondsDifference < -59 || secondsDifference > 59) redColor else slateColor,
            style = MaterialTheme.typography.subtitle1,
            modifier = Modifier.semantics {
                // Screen readers hear the localized, possibly warning-extended string instead of
                // the abbreviated visible text.
                contentDescription = unappliedTimeStringContent
            }
        )
    }
}
