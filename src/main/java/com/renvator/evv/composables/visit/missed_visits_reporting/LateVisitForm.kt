/*
 * Builds the late-visit form: it works out how many whole minutes past the scheduled start the
 * visit is, shows that in an explanation text, and then shows a reason dropdown, a notes field, an
 * action-taken dropdown and a save button. Every input writes into the shared LateVisitViewModel
 * and then calls shouldButtonBeEnabled. The save button reads its enabled state back from the view
 * model's buttonStatus flow. Both dropdowns narrow their options by the same 180-minute threshold
 * when any option carries the sublist-criteria extension, and saving hands off to
 * validateLateVisitFormInput.
 */
package com.renvator.evv.composables.visit.missed_visits_reporting

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.common.CustomTextField
import com.renvator.evv.composables.common.DropDownButton
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.composables.theme.blueDisabledColor
import com.renvator.evv.models.ReasonCode
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.LateVisitViewModel
import com.renvator.evv.viewmodels.VisitDetailsViewModel

@Composable
fun LateVisitForm(
    lateVisitViewModel: LateVisitViewModel,
    visit: Visit,
    modifier: Modifier = Modifier
) {

    val context = LocalContext.current

    // This is recomputed on every recomposition from the wall clock, and it is negative when the
    // scheduled start is still in the future.
    val timeDiff = System.currentTimeMillis() - visit.scheduledStartTime.time
    // Integer division truncates toward zero, so 200,000 ms gives 3 and 10,799,999 ms gives 179; a
    // visit not yet due gives zero or less and lands in the "<=180" bucket below.
    val diffInMinutes = timeDiff / (1000 * 60)

    // Collecting the flow here lets the save button recompose whenever the view model re-evaluates
    // the inputs.
    val buttonStatus by lateVisitViewModel.buttonStatus.collectAsState()

    val textLateVisitExplain =
        context.getString(R.string.text_late_visit_explain, "$diffInMinutes")

    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = textLateVisitExplain,
            modifier = Modifier.padding(start = 4.dp, top = 12.dp, end = 4.dp, bottom = 12.dp),
            style = MaterialTheme.typography.button
        )
        // The same minute count goes to both dropdowns so that they pick the same threshold
        // bucket.
        LateVisitReason(lateVisitViewModel, diffInMinutes)
        ReasonNotes(lateVisitViewModel)
        LateVisitActionTaken(lateVisitViewModel, diffInMinutes)
        Spacer(modifier = Modifier.weight(weight = 1f))
        Row(
            modifier = Modifier
                .padding(8.dp)
                .align(Alignment.End),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // A click only starts validation; whether the button can be pressed at all comes from
            // buttonStatus.
            CustomButton(
                context.getString(R.string.action_save),
                { lateVisitViewModel.validateLateVisitFormInput(context) },
                MaterialTheme.colors.primary,
                Modifier.fillMaxWidth(),
                blueDisabledColor,
                Color.White,
                buttonStatus
            )
        }
    }

}

@Composable
fun LateVisitReason(lateVisitViewModel: LateVisitViewModel, diffInMinutes: Long) {
    val context = LocalContext.current
    val reasonsCodes by lateVisitViewModel.reasonsCodes.collectAsState()
    // Nothing is drawn while the list is null or empty, so the dropdown appears only once codes
    // have loaded.
    reasonsCodes?.let {
        if (it.isNotEmpty()) {
            val lateVisitSublistCriteriaExtensionName = "LATE_VISIT_SUBLIST_CRITERIA"
            // Filtering applies only if at least one code carries the named extension; otherwise
            // every code is offered.
            val containsExtension = it.any { reasonCode ->
                reasonCode.extensions.any { extension -> extension.name == lateVisitSublistCriteriaExtensionName }
            }

            val reasonCodes = if (containsExtension) {
                // Exactly 180 minutes uses the "<=180" list and 181 uses ">180". Spaces are
                // stripped so "> 180" still matches, and the value check looks at any extension,
                // not only the named one.
                val filteredReasonCodes = if (diffInMinutes > 180) it.filter { reasonCode ->
                    reasonCode.extensions
                        .any { extension -> ">180" == extension.value.replace(" ", "") }
                } else {
                    it.filter { reasonCode ->
                        reasonCode.extensions
                            .any { extension -> "<=180" == extension.value.replace(" ", "") }
                    }
                }
                // If no code matches the bucket, the whole list is offered rather than an empty
                // dropdown.
                filteredReasonCodes.ifEmpty { it }
            } else {
                it
            }

            val reasonCodeItems = reasonCodes.map { reasonCode ->
                DropDownItem(reasonCode, reasonCode.displayText)
            }
            val label = context.getString(R.string.title_late_visit_reason)
            DropDownButton(
                title = label,
                dropDownItems = reasonCodeItems,
                onItemSelected = { dropDownItem ->
                    lateVisitViewModel.setCurrentLateVisitReason(dropDownItem.item as ReasonCode)
                    lateVisitViewModel.shouldButtonBeEnabled()
                },
                required = true,
                indexSelected = VisitDetailsViewModel.DEFAULT_TO_EMPTY,
                identifierDropdown = "startlatevisit_reason",
                identifierElements = "startlatevisit_reason"
            )
        }
    }
}

@Composable
fun ReasonNotes(lateVisitViewModel: LateVisitViewModel) {
    val context = LocalContext.current
    val currentLateVisitReason by lateVisitViewModel.currentLateVisitReason.collectAsState()
    val label = context.getString(R.string.text_missed_visit_reason_notes)
    CustomTextField(
        enabled = currentLateVisitReason?.requiresComment ?: false,
        title = label,
        onValueChanged = { note ->
            if (note.length <= 500) {
                lateVisitViewModel.reasonNotes = note
                lateVisitViewModel.shouldButtonBeEnabled()
            }
        },
        required = false,
        resourceId = "startlatevisit_reason_notes"
    )
}

@Composable
fun LateVisitActionTaken(lateVisitViewModel: LateVisitViewModel, diffInMinutes: Long) {
    val context = LocalContext.current
    val actionTakenList by lateVisitViewModel.actionTaken.collectAsState()

    // This mirrors the reason dropdown's load check, filtering and fallback, applied to the
    // action-taken list.
    actionTakenList?.let {
        if (it.isNotEmpty()) {
            val lateVisitSublistExtensionName = "LATE_VISIT_SUBLIST_CRITERIA"
            val containsExtension = it.any { actionTaken ->
                actionTaken.extensions.any { extension -> extension.name == lateVisitSublistExtensionName }
            }
            val actionTaken = if (containsExtension) {
                // The boundary is the same as for reasons: 180 minutes or less picks "<=180"
                // entries, and more picks ">180".
                val filteredActionTakenList = if (diffInMinutes > 180) {
                    it.filter { actionTaken ->
                        actionTaken.extensions.any { extension ->
                            extension.value.replace(" ", "") == ">180"
                        }
                    }
                } else {
                    it.filter { actionTaken ->
                        actionTaken.extensions.any { extension ->
                            extension.value.replace(" ", "") == "<=180"
                        }
                    }
                }
                // This falls back to the full list when no action matches the bucket.
                filteredActionTakenList.ifEmpty { it }
            } else {
                it
            }
            val actionTakenDropDownList = actionTaken.map { actionTaken ->
                DropDownItem(actionTaken, actionTaken.displayText)
            }
            val actionTakenText = context.getString(R.string.text_late_visit_action_taken)
            DropDownButton(
                title = actionTakenText,
                dropDownItems = actionTakenDropDownList,
                onItemSelected = { dropDownItem ->
                    lateVisitViewModel.setCurrentLateVisitActionTaken(dropDownItem.item as ReasonCode)
                    lateVisitViewModel.shouldButtonBeEnabled()
                },
                required = true,
                indexSelected = VisitDetailsViewModel.DEFAULT_TO_EMPTY,
                identifierDropdown = "startlatevisit_action",
                identifierElements = "startlatevisit_action"
            )
        }
    }
}
