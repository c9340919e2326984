/*
 * Builds the Compose form for reporting a missed visit on top of a CancelVisitViewModel. The
 * dropdowns collect the reason and action-taken lists from view-model flows and send each pick
 * back through a setter. The two note fields write straight into the view model's reasonNotes and
 * actionTakenNotes. Each note field watches the matching current-selection flow and is enabled
 * only when the selected item's id is "OTHR". Save passes control to validateMissedVisitFormInput,
 * which works on the values already stored in the view model.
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.common.CustomTextField
import com.renvator.evv.composables.common.DropDownButton
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.models.typecode.ActionTaken
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.viewmodels.CancelVisitViewModel
import com.renvator.evv.viewmodels.VisitDetailsViewModel

@Composable
fun MissedVisitForm(cancelVisitViewModel: CancelVisitViewModel, modifier: Modifier = Modifier) {
    /*
    * Always shows the Reason dropdown; Reason Notes, Action and Action Notes only
    * when the payer enables missed visit reporting
    * */
    Column(
        modifier = modifier
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        MissedVisitReason(cancelVisitViewModel)
        // Reads the visit's current value at composition; a null visit or payer counts as
        // disabled, leaving only the reason dropdown and the save button.
        val enableMissedVisitReportingForm = cancelVisitViewModel.visit.value?.payer?.enableMissedVisitReporting ?: false
        if (enableMissedVisitReportingForm) {
            ReasonNotes(cancelVisitViewModel)
            MissedVisitActionTaken(cancelVisitViewModel)
            ActionTakenNotes(cancelVisitViewModel)
        }
        Spacer(modifier = Modifier.weight(1f))
        Row(
            modifier = Modifier
                .padding(8.dp)
                .align(Alignment.End),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            val context = LocalContext.current
            val text: String = LocalContext.current.getString(R.string.action_save)
            // The button reads none of the field values itself, so validation relies on every
            // input having been pushed into the view model beforehand.
            CustomButton(text, { cancelVisitViewModel.validateMissedVisitFormInput(context) }, MaterialTheme.colors.primary, Modifier.fillMaxWidth())
        }
    }
}

@Composable
fun MissedVisitReason(cancelVisitViewModel: CancelVisitViewModel) {
    // collectAsState(null) yields null until the flow first emits; nothing is drawn while the list
    // is null or empty.
    val reasonsList: List<Reason>? by cancelVisitViewModel.reasons.collectAsState(null)
    reasonsList?.let { list ->
        if (list.isNotEmpty()) {
            // Each item carries the Reason object itself as its payload and its text as the label,
            // so the selection callback can cast data.item back to Reason.
            val dropDownItems: List<DropDownItem> = list.map { DropDownItem(it, it.text) }
            DropDownButton(title = LocalContext.current.getString(R.string.text_missed_visit_reason_required), dropDownItems = dropDownItems,
                { data -> cancelVisitViewModel.setCurrentMissedVisitReason(data.item as Reason) }, true, indexSelected = VisitDetailsViewModel.DEFAULT_TO_EMPTY, identifierDropdown = "cancelvisit_reason", identifierElements = "cancelvisit_reason")
        }
    }
}

@Composable
fun ReasonNotes(cancelVisitViewModel: CancelVisitViewModel) {
    // Until a reason is picked this is null, so the notes field below stays disabled.
    val reason by cancelVisitViewModel.currentMissedVisitReason.collectAsState(null)
    val noteMaxLength = 500
    // An edit longer than 500 characters is dropped, not truncated, so reasonNotes keeps its
    // previous value; for example, pasting 501 characters leaves it unchanged.
    CustomTextField(
        title = LocalContext.current.getString(R.string.text_missed_visit_reason_notes),
        onValueChanged = { value ->
            if (value.length <= noteMaxLength)
                cancelVisitViewModel.reasonNotes = value
        },
        required = false, enabled = (reason?.id == "OTHR"), resourceId = "cancelvisit_reason_notes"
    )

}

@Composable
fun MissedVisitActionTaken(cancelVisitViewModel: CancelVisitViewModel) {
    val actionTakenList: List<ActionTaken>? by cancelVisitViewModel.actionsTaken.collectAsState(null)
    actionTakenList?.let { list ->
        if (list.isNotEmpty()) {
            // As with reasons, the ActionTaken object rides along as the payload, which the
            // callback casts back to ActionTaken.
            val dropDownItems: List<DropDownItem> = list.map { DropDownItem(it, it.text) }
            // The required flag repeats the payer check; when reached through MissedVisitForm that
            // check has already passed, so it is true there.
            DropDownButton(
                title = LocalContext.current.getString(R.string.text_missed_visit_action), dropDownItems = dropDownItems,
                { data -> cancelVisitViewModel.setCurrentMissedVisitActionTaken(data.item as ActionTaken) },
                required = (cancelVisitViewModel.visit.value?.payer?.enableMissedVisitReporting ?: false), indexSelected = VisitDetailsViewModel.DEFAULT_TO_EMPTY, identifierDropdown = "cancelvisit_action", identifierElements = "cancelvisit_action"
            )
        }
    }
}

@Composable
fun ActionTakenNotes(cancelVisitViewModel: CancelVisitViewModel) {
    // Null until an action is chosen, which keeps the action notes field disabled.
    val actionTaken by cancelVisitViewModel.currentMissedVisitActionTaken.collectAsState(null)
    val noteMaxLength = 500
    // Same 500-character rule as the reason notes, but enabled by the selected action's id rather
    // than the reason's.
    CustomTextField(
        title = LocalContext.current.getString(R.string.text_missed_visit_action_notes),
        onValueChanged = { value ->
            if (value.length <= noteMaxLength)
                cancelVisitViewModel.actionTakenNotes = value
        },
        required = false, enabled = (actionTaken?.id == "OTHR"), resourceId = "cancelvisit_action_notes"
    )

}
