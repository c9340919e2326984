/*
 * Shows a recipient's prior authorizations as a collapsible card whose header carries a count and
 * whose body lists one block of labelled fields per authorization. The list and a loading flag
 * come from the PatientViewModel as observed state, so the card recomposes whenever either
 * changes. A single remembered expanded flag drives three things together: whether the body is
 * shown, the rotation of the header arrow, and the spoken expanded or collapsed state. While
 * loading, a spinner replaces the body; otherwise the body shows the entries or an empty message,
 * and missing text values fall back to a shared not-available string.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.material.Divider
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropUp
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.LabelText
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.PatientViewModel

@Composable
fun ExpandablePriorAuthorizations(model: PatientViewModel) {
    val context = LocalContext.current
    val sectionName = context.getString(R.string.text_authorizations)

    // Starts as true, so the section opens expanded on first composition; both the header row and
    // the arrow button flip this same flag.
    var expanded by remember { mutableStateOf(true) }
    // Animates between 0 and 180 degrees, so the up-arrow icon is drawn rotated half a turn while
    // expanded and upright while collapsed, easing between the two on each toggle.
    val dropdownRotateState = animateFloatAsState(targetValue = if (expanded) 180F else 0F)

    // Although remembered, this is overwritten on every composition further down, so its starting
    // value only matters before the first assignment.
    var title by remember {
        mutableStateOf(sectionName)
    }

    // Formats dates on screen as a two-digit month and four-digit year; remembering it keeps one
    // formatter across recompositions instead of building one per frame.
    val dateFormat by remember { mutableStateOf(Utils.generateSimpleDateFormat("MM/yyyy")) }
    // Formats the same dates for screen readers as the full month name followed by the year, so
    // the spoken form differs from the compact visible one.
    val dateFormatVoiceover by remember { mutableStateOf(Utils.generateSimpleDateFormat("MMMM yyyy")) }

    // Shared fallback shown for any text field that is empty and for any missing date.
    val naText: String = context.getString(R.string.text_na)
    // Collecting as state subscribes this composable to the view model's list; each new emission
    // triggers recomposition with the latest value, which may be null.
    val authorizationsRetrieved = model.authorizationsRetrieved.collectAsState()
    // Loading flag from the view model; while true it takes precedence over the list, even if a
    // previous list is still present.
    val itsLoadingAuthorizations = model.itsLoadingAuthorizations.collectAsState()

    // Zero corner radius gives a square card; animateContentSize animates the height change over
    // 200 ms when the body appears or disappears.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .animateContentSize(animationSpec = tween(
                durationMillis = 200,
                easing = LinearOutSlowInEasing
            )),
        shape = RoundedCornerShape(0.dp)
    ) {
        // Read here from resources and appended to the title's spoken description to tell screen
        // readers the current state.
        val voiceOverValueCollapsed: CharSequence =
            context.getText(R.string.voiceover_collapsible_section_collapsed_value)
        val voiceOverValueExpanded: CharSequence =
            context.getText(R.string.voiceover_collapsible_section_expanded_value)
        var voiceOverHint = context.getString(R.string.voiceover_change_hint)
        // Captured once per composition, so the header count and the body both work from the same
        // snapshot of the list.
        val currentAuthorizationList = authorizationsRetrieved.value

        // Builds the header text from the list size, for example a list of 3 gives the section
        // name followed by " (3)"; a null or empty list both give " (0)".
        title = if (currentAuthorizationList != null && currentAuthorizationList.isNotEmpty()) {
            sectionName + " (" + currentAuthorizationList.size.toString() + ")"
        } else
            sectionName + " (" + "0" + ")"

        Column(modifier = Modifier
            .fillMaxWidth()
            .background(backgroundGreyColor)) {

            // The whole padded header row is clickable, and onClickLabel gives accessibility
            // services a label for the toggle action.
            Row(
                modifier = Modifier
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp)
                    .clickable(onClickLabel = voiceOverHint) {
                        expanded = !expanded
                    },
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Weight 1f lets the title take all width not used by the arrow button, and long
                // titles are cut with an ellipsis.
                Text(
                    text = title,
                    modifier = Modifier
                        .weight(1f)
                        .semantics(mergeDescendants = false) {
                            // Replaces the spoken text with the title plus the expanded or
                            // collapsed phrase, chosen from the current flag on each
                            // recomposition.
                            this.contentDescription =
                                if (expanded) "$title. $voiceOverValueExpanded" else "$title. $voiceOverValueCollapsed"
                        },
                    color = slateColor,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.subtitle1
                )
                // A second toggle target beside the header row; rotating the button modifier turns
                // the icon with the animated angle.
                IconButton(
                    onClick = {
                        expanded = !expanded
                    },
                    modifier = Modifier.rotate(degrees = dropdownRotateState.value),
                    content = {
                        Icon(
                            imageVector = Icons.Default.ArrowDropUp,
                            modifier = Modifier.size(size = 25.dp),
                            contentDescription = "Arrow Dropdown"
                        )
                    }
                )
            }
            // Body is composed only while expanded; collapsing removes it, and the card's size
            // animation covers the change.
            if (expanded) {
                Column(modifier = Modifier.background(color = Color.White)) {
                    // While loading, only a centred spinner is shown, with no entries and no empty
                    // message.
                    if (itsLoadingAuthorizations.value) {
                        Box(
                            modifier = Modifier.fillMaxWidth(),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator()
                        }
                    } else {
                        // A null list and an empty list both fall through to the empty message.
                        if (currentAuthorizationList != null && currentAuthorizationList.isNotEmpty()) {
                            // Assigns the same value already computed for the header, so the
                            // header text does not change here.
                            title =
                                sectionName + " (" + currentAuthorizationList.size.toString() + ")"

                            // The index serves both to build per-field layout ids and to decide
                            // where dividers go.
                            currentAuthorizationList.forEachIndexed { index, authorization ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(fraction = 1f),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.Top,
                                ) {
                                    // Weight 2F fills the row, since it is the row's only child;
                                    // merging descendants makes accessibility services treat the
                                    // block's labels and values as one unit.
                                    Column(
                                        modifier = Modifier
                                            .weight(2F)
                                            .padding(16.dp)
                                            .semantics(mergeDescendants = true) {},
                                    ) {
                                        // Layout ids are built from the prefix, the index and a
                                        // field suffix, for example index 0 gives
                                        // "recipientdetails_priorauthorizations0_payername".
                                        LabelText(
                                            label = context.getString(R.string.text_payer),
                                            value = if (authorization.payerName.isNotEmpty())
                                                authorization.payerName
                                            else
                                                naText,
                                            layoutId =
                                            "recipientdetails_priorauthorizations" + index + "_payername"
                                        )
                                        LabelText(
                                            label = context.getString(R.string.text_organization),
                                            value = if (authorization.providerName.isNotEmpty())
                                                authorization.providerName
                                            else
                                                naText,
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_providername"
                                        )
                                        LabelText(
                                            label = context.getString(R.string.text_service_code),
                                            value = if (authorization.procedureCode.isNotEmpty())
                                                authorization.procedureCode
                                            else
                                                naText,
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_servicecode"
                                        )
                                        // A present start date is shown in the compact format and
                                        // spoken in the long format; a missing one shows the
                                        // fallback text and passes an empty voiceover string.
                                        LabelText(
                                            label = context.getString(R.string.text_start_date),
                                            value = if (authorization.startDate != null)
                                                dateFormat.format(authorization.startDate!!).toString()
                                            else
                                                naText,
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_startdate",
                                            voiceOverText = if (authorization.startDate != null)
                                                dateFormatVoiceover.format(authorization.startDate!!)
                                                    .toString()
                                            else
                                                ""
                                        )
                                        // Same handling as the start date: compact text on screen,
                                        // long spoken form, fallback and empty voiceover when the
                                        // end date is null.
                                        LabelText(
                                            label = context.getString(R.string.text_end_date),
                                            value = if (authorization.endDate != null)
                                                dateFormat.format(authorization.endDate!!).toString()
                                            else
                                                naText,
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_enddate",
                                            voiceOverText = if (authorization.endDate != null)
                                                dateFormatVoiceover.format(authorization.endDate!!)
                                                    .toString()
                                            else
                                                ""
                                        )
                                        // Resolves the number once so the same string, either the
                                        // number or the fallback, is used both as the visible
                                        // value and as the voiceover text.
                                        val auxAuthorizationNumber =
                                            authorization.authorizationNumber.isEmpty().let { empty ->
                                                if (empty) naText else authorization.authorizationNumber
                                            }
                                        LabelText(
                                            label = context.getString(R.string.text_authorization_number),
                                            value = auxAuthorizationNumber,
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_authorizationnumber",
                                            voiceOverText = auxAuthorizationNumber
                                        )
                                        // Fills the unit template resource with the total unit
                                        // count through String.format, which uses the default
                                        // locale; the count is shown even when zero, with no
                                        // fallback.
                                        LabelText(
                                            label = context.getString(R.string.text_total_units_authorized),
                                            value = String.format(
                                                context.getString(R.string.text_units_in_quarterhour),
                                                authorization.totalUnits
                                            ),
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_totalunitsauthorized"
                                        )
                                        // Same template as the total, filled with the remaining
                                        // units.
                                        LabelText(
                                            label = context.getString(R.string.text_total_units_remaining),
                                            value = String.format(
                                                context.getString(R.string.text_units_in_quarterhour),
                                                authorization.unitsRemaining
                                            ),
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_totalunitsremainingg"
                                        )
                                        LabelText(
                                            label = context.getString(R.string.text_unit_type),
                                            value = if (authorization.unitType.isNotEmpty())
                                                authorization.unitType
                                            else
                                                naText,
                                            layoutId = "recipientdetails_priorauthorizations" + index + "_totalunitsremainingg"
                                        )
                                    }
                                }
                                // Draws a divider after every entry except the last, so a list of
                                // 3 gets dividers after indices 0 and 1 only.
                                if (index != currentAuthorizationList.size - 1)
                                    Divider(
                                        modifier = Modifier.padding(
                                            start = 16.dp,
                                            top = 8.dp,
                                            end = 16.dp,
                                            bottom = 8.dp
                                        ),
                                        thickness = 0.5.dp,
                                        color = slateColor
                                    )
                            }
                        } else {
                            // Shown when loading has finished and the list is null or empty; the
                            // header then reads " (0)".
                            Row(
                                modifier = Modifier
                                    .padding(
                                        start = 16.dp,
                                        top = 8.dp,
                                        end = 16.dp,
                                        bottom = 8.dp
                                    )
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = context.getString(R.string.text_empty_message),
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(bottom = 8.dp),
                                    color = slateColor, style = MaterialTheme.typography.subtitle1
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
