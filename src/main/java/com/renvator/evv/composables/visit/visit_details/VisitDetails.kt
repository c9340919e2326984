/*
 * Builds the visit details screen in Compose. A scrollable grey panel stacks, in order, the
 * recipient/dates/status summary, an optional recipient details link, the actual times, the
 * services list and the addresses and phones. Below it sits a cancel/start button row that shows
 * only while the visit is not completed. User actions go through VisitDetailsViewModel rather than
 * navigating here: the buttons call its cancelVisitAction and startVisitAction, and the link sets
 * goToRecipientDetails to the visit's patients, so whatever observes the view model reacts.
 */
package com.renvator.evv.composables.visit.visit_details

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.common.VisitActualTimes
import com.renvator.evv.composables.common.VisitRecipientsDatesAndStatus
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.blueDisabledColor
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.greySemiLightColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.redDisabledColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.visit.services.ServicesListVisitDetails
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitDetailsViewModel

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VisitDetails(
    visit: Visit,
    visitDetailsViewModel: VisitDetailsViewModel,
    hideCancelAndStartButtons: Boolean,
    hasEnterpriseVersion: Boolean,
    hasCaregiverRole: Boolean,
    requiresAllTaskToBeMarked: Boolean
) {
    // Exact string match, so any other status, including a differently cased "completed", keeps
    // the action row visible and passes false to the services list.
    val isCompleted = visit.status == "COMPLETED"
    val context = LocalContext.current
    // Read from AccountManager on each recomposition; null means no custom recipient wording, and
    // the title falls back to the plain resource string.
    val recipientTerminology =
        AccountManager.shared(context).recipientTerminology()
    // This title is shown only by the recipient details link, so it matters only when
    // hasEnterpriseVersion is true.
    var title : String =
        if(recipientTerminology != null){
                Terminology.apply(recipientTerminology, context.getString(R.string.title_recipient_details)
            )
            }
        else
        context.getString(R.string.title_recipient_details)

    Column {
        // weight(1f) gives this panel all the height the button row leaves free, so the buttons
        // stay pinned at the bottom while the content scrolls. testTagsAsResourceId exposes the
        // testTag values below as resource ids to UI Automator tests.
        Box(
            modifier = Modifier
                .padding(12.dp)
                .background(backgroundGreyColor)
                .weight(1f)
                .semantics {
                    testTagsAsResourceId = true
                }
            , contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .padding(12.dp)
                    .verticalScroll(rememberScrollState())
            ) {

                VisitRecipientsDatesAndStatus(
                    visit
                )
                if (hasEnterpriseVersion) {
                    SeeRecipientDetails(
                        model = visitDetailsViewModel,
                        patients = visit.patients,
                        terminology = title
                    )
                }

                Divider(color = greySemiLightColor)
                VisitActualTimes(
                    visit,
                    null
                )
                Divider(color = greySemiLightColor)
                // Receives the same completed flag that hides the action row, plus the account
                // rule on whether all tasks must be marked.
                ServicesListVisitDetails(
                    visit,
                    isCompleted,
                    modifier = Modifier.padding(top = 16.dp, bottom = 16.dp),
                    requiresAllTaskToBeMarked = requiresAllTaskToBeMarked
                )
                Divider(color = greySemiLightColor)
                AddressesAndPhones(
                    visit,
                    visitDetailsViewModel
                )
            }
        }
        // Animates the button row out when the status becomes "COMPLETED" and back in if it
        // changes again, instead of removing it abruptly.
        AnimatedVisibility(visible = !isCompleted) {
            Row(
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                val cancelTitle = context.getString(R.string.title_cancel_visit)
                // Whether the button is enabled is decided by hideCancelAndStartButtons, not by the
                // role check.
                CustomButton(
                    title = cancelTitle,
                    onClick = { visitDetailsViewModel.cancelVisitAction.call() },
                    color = redColor,
                    modifier = Modifier
                        .padding(start = 12.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)
                        .weight(1f)
                        .testTag("visit_details_cancel_visit")
                    ,
                    customDisabledColor = redDisabledColor,
                    customDisabledTextColor = Color.White,
                    enabled = !hideCancelAndStartButtons
                )
                // Without the caregiver role only the cancel button is drawn, and its weight(1f)
                // lets it fill the whole row. With both buttons, the cancel button's end padding
                // and the start button's zero start padding leave a single 12dp gap between them.
                if (hasCaregiverRole) {
                    val startTitle = context.getString(R.string.title_start_visit)
                    CustomButton(
                        startTitle,
                        { visitDetailsViewModel.startVisitAction.call() },
                        bluePrimaryColor,
                        modifier = Modifier
                            .padding(start = 0.dp, top = 0.dp, end = 12.dp, bottom = 12.dp)
                            .weight(1f).testTag("visit_details_start_visit"),
                        customDisabledColor = blueDisabledColor,
                        customDisabledTextColor = Color.White,
                        enabled = !hideCancelAndStartButtons
                    )
                }
            }
        }
    }
}

/**
 * Renders the tappable recipient details row: icon, label and chevron. A tap only hands the
 * visit's patient list to the view model through goToRecipientDetails, and the screen that
 * observes it does the navigation.
 */
@Composable
private fun SeeRecipientDetails(
    model: VisitDetailsViewModel,
    patients: List<Patient>,
    terminology : String
) {
    // clickable comes before padding in the chain, so the 16dp bottom padding is part of the touch
    // area.
    Row(
        modifier = Modifier
            .clickable { model.goToRecipientDetails.value = patients }
            .padding(bottom = 16.dp)
            .fillMaxWidth(1f).testTag("visitdetails_recipientdetails_link"),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_tab_recipients),
            contentDescription = "",
            modifier = Modifier.padding(end = 4.dp),
            tint = bluePrimaryColor
        )
        // weight(1f) makes the label take the free width and pushes the chevron to the right edge.
        // Because the color argument is set, it overrides the slate color in the style, so the
        // underlined label draws in the primary blue.
        Text(
            text = terminology,
            modifier = Modifier
                .weight(1f),
            color = bluePrimaryColor,
            style = MaterialTheme.typography.subtitle1.copy(
                color = slateColor,
                textDecoration = TextDecoration.Underline
            )
        )
        Icon(
            painter = painterResource(id = R.drawable.ic_chevron_right),
            contentDescription = "",
            modifier = Modifier.padding(end = 4.dp),
            tint = bluePrimaryColor
        )
    }
}
