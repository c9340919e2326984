/*
 * Renders one row of a visit calendar with a map-pin button, the patient names with up to two care
 * plans, and the scheduled time range above a status. Neither tap acts on its own: a row tap
 * writes the visit into visitsViewModel.openAction, and a pin tap writes the start coordinate into
 * visitsViewModel.mapsCoordinates. Accessibility relies on one combined description set on the
 * row, built from names, dates, times and status, while all three child columns are hidden from
 * accessibility services.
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
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.VisitStatus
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
fun VisitItem(
    visit: Visit,
    visitsViewModel: VisitsViewModel,
    identifier: String
){
    // remember keeps these formatter holders across recompositions; for a visit from 9:00 to 10:30
    // the range reads "9:00 AM - 10:30 AM", uppercased with the default locale.
    val timeRangeFormat = remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }
    val dateFormat = remember { mutableStateOf(DateFormat.getDateInstance(DateFormat.FULL, Utils.currentLocale)) }
    val timeFormat = remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }
    val time = "${timeRangeFormat.value.format(visit.scheduledStartTime)} - ${timeRangeFormat.value.format(visit.scheduledEndTime)}".uppercase(Locale.getDefault())
    val savedCarePlans = convertCarePlansToSavedCarePlans(visit.services)
    // Names are joined with a bare comma and no space; this string is used only in the spoken
    // description.
    val patientNames = visit.patients.joinToString(",")
    val startDate = dateFormat.value.format(visit.scheduledStartTime)
    val startTime = timeFormat.value.format(visit.scheduledStartTime)
    val endDate = dateFormat.value.format(visit.scheduledEndTime)
    val endTime = timeFormat.value.format(visit.scheduledEndTime)
    val to:String = LocalContext.current.getText(R.string.text_to).toString()
    val visitStatus = VisitStatus(visit.status, visit.status)
    // Only whether a pending status exists matters here, and that flag is passed into format to
    // build the spoken status.
    val hasPendingStatus = visit.getPendingStatus(LocalContext.current) != null
    val status = visitStatus.format(LocalContext.current, visit, hasPendingStatus)
    // The template is chosen by whether start and end fall on the same day. A visit from 23:00 to
    // 01:00 the next day uses the second template, which packs date, time and the localized "to"
    // word into one argument, so it fills four slots instead of five.
    val contentDescription = if(EvvDateUtils.datesHaveSameDay(visit.scheduledStartTime,visit.scheduledEndTime)) {
        val message = LocalContext.current.getString(R.string.accessibility_schedule_visit_in_date_format)
        String.format(message, patientNames,startDate,startTime,endTime,status)
    } else {
        val message = LocalContext.current.getString(R.string.accessibility_schedule_visit_diff_date_format)
        String.format(message,patientNames,"$startDate $startTime ${to}","$endDate $endTime",status)
    }
    // With no start address this writes null into mapsCoordinates; the pin is still tappable, only
    // its tint changes.
    val openStartAddress = {
        visitsViewModel.mapsCoordinates.value = visit.startAddress?.coordinate
    }
    val isVisitStartAddressEmpty = visit.startAddress == null
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .height(IntrinsicSize.Max)
            .clickable() {
                // The row passes the tapped visit through the view model instead of handling it
                // here.
                visitsViewModel.openAction.value = visit
            }
            .semantics {
                this.contentDescription = contentDescription
                // testTagsAsResourceId makes the testTag below visible as a resource id to UI
                // automation tools.
                testTagsAsResourceId = true
            }
            .testTag(identifier)
    ) {
        // Fixed 32dp column whose fillMaxHeight works because the row height is IntrinsicSize.Max,
        // centering the pin against the tallest column.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = Modifier
                .fillMaxHeight()
                .padding(2.dp, 0.dp, 0.dp, 0.dp)
                .width(32.dp)
                .semantics { invisibleToUser() }
        ) {
            IconButton(
                onClick = openStartAddress,
            ) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_location),
                    contentDescription = LocalContext.current.getString(R.string.voiceover_show_visit_start_address_on_map_label),
                    tint = if (isVisitStartAddressEmpty) greyColor else greenLightColor
                )
            }
        }
        // weight(1f) gives this column whatever width the time column leaves, so long names
        // ellipsize instead of pushing the time off screen.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier
                .weight(1f)
                .padding(top = 12.dp, end = 12.dp, bottom = 12.dp)
                .semantics { invisibleToUser() }
        ) {
            Text(
                text = Utils.shortNameOfPatients(visit.patients),
                style = MaterialTheme.typography.subtitle1,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.height(4.dp))
            savedCarePlans.forEachIndexed { index, carePlan ->
                // Only the first two care plans are listed; the rest are summarized as " +n"
                if (index >= 2) return@forEachIndexed
                // The comma follows the first plan only when a second one exists. With plans A, B
                // and C the row shows "A," then "B" followed by " +1".
                val commaOrEmpty = if (index == 0 && savedCarePlans.size > 1) "," else ""
                Row(
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        text = carePlan.name + commaOrEmpty,
                        color = slateColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        modifier = Modifier.weight(1f, false)
                    )
                    // The count excludes the two plans already shown, so five plans give " +3".
                    if (index == 1 && savedCarePlans.size > 2) {
                        Text(text = " +${savedCarePlans.size - 2}", color = slateColor)
                    }

                }
            }
        }
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End,
            modifier = Modifier
                .padding(top = 12.dp, end = 12.dp, bottom = 12.dp)
                .semantics { invisibleToUser() }
        ) {
            Text(text = time, color = slateColor)
            Spacer(Modifier.height(4.dp))
            // The visible status comes from the whole visit, separately from the spoken status
            // text formatted above.
            VisitStatus(visit)
        }
    }
}
