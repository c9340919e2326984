/*
 * Draws one scheduled visit as a card row in the home list, with a map-pin button, the time range,
 * patient names and care plans in the middle, and the visit status on the right. All labels are
 * derived from the passed Visit on each recomposition; only the date and time formatters are
 * remembered. The composable writes nothing back to the Visit; it reports taps by assigning to two
 * state values on the VisitsViewModel: tapping the row sets openAction to this visit, and tapping
 * the pin sets mapsCoordinates to the start address coordinate. Screen readers get one combined
 * description built from the same formatted dates and times.
 */
package com.renvator.evv.composables.visit.visit_calendar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.VisitStatusHome
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.greenLightColor
import com.renvator.evv.composables.theme.greyColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.Visit
import com.renvator.evv.models.VisitStatus
import com.renvator.evv.utils.EvvDateUtils
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.convertCarePlansToSavedCarePlans
import com.renvator.evv.viewmodels.VisitsViewModel
import java.text.DateFormat
import java.util.Locale

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VisitItemHome(visit: Visit, homeViewModel: VisitsViewModel, identifier: String) {
    // remember has no keys, so these formatters are built once while the item stays in
    // composition; the full-date formatter keeps whatever Utils.currentLocale was at that moment.
    val timeRangeTimeFormatter by remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }
    val dateFormatter by remember { mutableStateOf(DateFormat.getDateInstance(DateFormat.FULL, Utils.currentLocale)) }
    val timeFormatter by remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }

    // Start and end times are joined with " - " and uppercased, so a "9:00 am - 10:30 am" result
    // would be shown as "9:00 AM - 10:30 AM".
    val timeRange = "${timeRangeTimeFormatter.format(visit.scheduledStartTime)} - ${timeRangeTimeFormatter.format(visit.scheduledEndTime)}".uppercase(Locale.getDefault())
    // The care plan list is rebuilt from visit.services on every recomposition; it drives the care
    // plan lines further down.
    var carePlans = convertCarePlansToSavedCarePlans(visit.services)

    // Names are joined with a bare comma and used only in the spoken description; the visible text
    // uses Utils.shortNameOfPatients instead.
    val patientsSingleString = visit.patients.joinToString(",")
    val formattedArrivalDate = dateFormatter.format(visit.scheduledStartTime)
    val formattedArrivalTime = timeFormatter.format(visit.scheduledStartTime)
    val formattedExitDate = dateFormatter.format(visit.scheduledEndTime)
    val formattedExitTime: String = timeFormatter.format(visit.scheduledEndTime)

    // Only whether a pending status exists matters here; the flag is passed to the status
    // formatter below.
    val hasPendingStatus = visit.getPendingStatus(LocalContext.current) != null
    // The holder is built with the visit's status in both arguments, and its text becomes the
    // final part of the accessibility description.
    val visitStatusHolder = VisitStatus(visit.status, visit.status)
    var visitStatus = visitStatusHolder.format(LocalContext.current, visit, hasPendingStatus)
    val text = LocalContext.current.getText(R.string.text_to)
    val accessibilityString: String
    // A visit that starts and ends on the same day is described with one date and two times;
    // otherwise each end gets its own date, and the localized "to" text is placed after the start.
    if (EvvDateUtils.datesHaveSameDay(visit.scheduledStartTime, visit.scheduledEndTime)) {
        accessibilityString = String.format(
            LocalContext.current.getString(R.string.accessibility_schedule_visit_in_date_format),
            patientsSingleString,
            formattedArrivalDate,
            formattedArrivalTime,
            formattedExitTime,
            visitStatus
        )
    } else {
        // This format string takes four arguments, while the same-day one takes five, so the two
        // string resources must keep matching placeholder counts.
        accessibilityString = String.format(
            LocalContext.current.getString(R.string.accessibility_schedule_visit_diff_date_format),
            patientsSingleString,
            "$formattedArrivalDate $formattedArrivalTime $text",
            "$formattedExitDate $formattedExitTime",
            visitStatus
        )
    }
    // Only a null address counts as empty; the flag greys the pin, but the button still responds
    // and then writes a null coordinate.
    val isVisitStartAddressEmpty = visit.startAddress == null

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(backgroundGreyColor)
            .clickable {
                // The row itself does not navigate; it hands the visit to the view model by
                // setting openAction.
                homeViewModel.openAction.value = visit
            }
            .semantics {
                // This description is what a screen reader announces for the row, built from the
                // string chosen above.
                contentDescription = accessibilityString
                // This exposes the test tag below as an Android resource id, so UI Automator tests
                // can find the row by it.
                testTagsAsResourceId = true
            }
            .testTag(identifier)
    ) {

        Card(
            modifier = Modifier
                .background(backgroundGreyColor)
                .padding(start = 10.dp, top = 4.dp, end = 10.dp, bottom = 4.dp)
                .fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            elevation = 4.dp,
        ) {
            // IntrinsicSize.Max makes the row as tall as its tallest column, so the pin column's
            // fillMaxHeight and centered arrangement center the icon beside multi-line content.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = Color.White)
                    .padding(6.dp)
                    .height(IntrinsicSize.Max),
                verticalAlignment = Alignment.Top
            ) {
                Column(
                    modifier = Modifier
                        .width(30.dp)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    IconButton(
                        onClick = {
                            homeViewModel.mapsCoordinates.value = visit.startAddress?.coordinate
                        },
                    ) {
                        Icon(
                            painterResource(R.drawable.ic_location),
                            contentDescription = LocalContext.current.getString(R.string.voiceover_show_visit_start_address_on_map_label),
                            modifier = Modifier.size(32.dp),
                            tint = if (isVisitStartAddressEmpty) greyColor else greenLightColor
                        )
                    }
                }
                // Weight 1 gives this column all width left after the fixed 30dp pin column and
                // the status column, so long text ellipsizes here instead of pushing the status
                // off screen.
                Column(
                    modifier = Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = timeRange,
                        color = slateColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.subtitle1,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    Text(
                        text = Utils.shortNameOfPatients(visit.patients),
                        color = slateColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.body1,
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // At most two care plans are listed; the second one shows how many more there are
                    for ((carePlanIndex, item) in carePlans.withIndex()) {
                        // The loop stops at index 2, so only indexes 0 and 1 are drawn. With plans
                        // A, B, C and D the lines are "A," then "B +2".
                        if (carePlanIndex == 2) {
                            break
                        }
                        // The comma appears only after the first plan and only when a second one
                        // follows, so a single plan shows as "A".
                        val commaSuffix = if (carePlanIndex == 0 && carePlans.count() > 1) "," else ""
                        Row(
                            verticalAlignment = Alignment.Top
                        ) {

                            // fill = false lets a long name shrink and ellipsize so the "+n" count
                            // beside it stays visible, without stretching short names.
                            Text(
                                text = item.name + commaSuffix,
                                modifier = Modifier.weight(1f, fill = false),
                                color = slateColor,
                                overflow = TextOverflow.Ellipsis,
                                maxLines = 1,
                                style = MaterialTheme.typography.body1,
                            )

                            if (carePlanIndex == 1 && carePlans.count() > 2) {
                                // Count the plans beyond the two shown; with 5 plans this is 5 - 2
                                // = 3, rendered as " +3".
                                val surplusCount = carePlans.count() - 2
                                Text(
                                    text = " +${surplusCount}",
                                    color = slateColor,
                                    style = MaterialTheme.typography.body1,
                                )
                            }
                        }
                    }
                }
                // Without a weight this column takes only the width of its content and is measured
                // before the weighted middle column.
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.End
                ) {
                    Spacer(modifier = Modifier.height(4.dp))
                    VisitStatusHome(visit)
                }
            }
        }
    }
}
