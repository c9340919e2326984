/*
 * Shows a visit's recipients, scheduled start and end, and optionally its status, as a single
 * accessibility node. Dates use a full date format and times use "h:mm a". A spoken label built
 * from those strings becomes the contentDescription of the outer Column. The visible children are
 * marked invisibleToUser, so a screen reader reads only that label. A same-day visit shows one
 * date plus a time range, while a multi-day visit shows start and end date-times on separate
 * lines; hideVisitStatus removes both the status view and the status part of the label.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp

import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.Visit
import com.renvator.evv.models.VisitStatus
import com.renvator.evv.utils.EvvDateUtils
import com.renvator.evv.utils.Utils

import java.text.DateFormat
import java.util.Locale

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VisitRecipientsDatesAndStatus(visit: Visit, modifier: Modifier = Modifier, hideVisitStatus:Boolean = false)
{
    // String.format prints this List through its toString, so the label reads the names in
    // brackets, such as "[Ann Lee, Bo Park]".
    val patientNames = visit.patients.map { it.fullName }.toList()

    // remember has no keys, so both formatters are built once per composition and keep the locale
    // they were created with until the composable leaves composition.
    val dateFormat = remember() {  mutableStateOf(DateFormat.getDateInstance(DateFormat.FULL, Utils.currentLocale )) }
    val timeFormat = remember() { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }

    val startDate = dateFormat.value.format(visit.scheduledStartTime)
    val startTime = timeFormat.value.format(visit.scheduledStartTime)
    val endDate = dateFormat.value.format(visit.scheduledEndTime)
    val endTime = timeFormat.value.format(visit.scheduledEndTime)

    val context = LocalContext.current
    // A non-null pending status changes how statusString is formatted below.
    val hasPendingStatus = visit.getPendingStatus(context) !=null

    val visitStatus = VisitStatus(visit.status, visit.status)
    // statusString feeds only the spoken label; the visible status comes from the
    // VisitStatus(visit) composable further down.
    val statusString = visitStatus.format(context, visit, hasPendingStatus)
    val toString = context.getText(R.string.text_to)

    // The localized "to" word is appended here, so the multi-day label joins start and end as
    // "<date> <time> to <date> <time>".
    val startDateTimeString = "$startDate $startTime $toString"
    val endDateTimeString = "$endDate $endTime"

    // The visible texts below are hidden from accessibility; this label describes the whole block instead
    val accessibilityLabel = if(EvvDateUtils.datesHaveSameDay(visit.scheduledStartTime, visit.scheduledEndTime ))
    {
        val formatString = if(hideVisitStatus)
            context.getString(R.string.accessibility_schedule_visit_in_date_format_no_status)
        else
            context.getString(R.string.accessibility_schedule_visit_in_date_format)
        // Arguments are passed in the order names, date, start time, end time, status;
        // String.format ignores surplus arguments, so the no-status string can simply omit the
        // fifth.
        String.format(formatString, patientNames, startDate, startTime, endTime, statusString)
    }
    else
    {
        val formatString = if(hideVisitStatus)
            context.getString(R.string.accessibility_schedule_visit_diff_date_format_no_status)
        else
            context.getString(R.string.accessibility_schedule_visit_diff_date_format)

        String.format(formatString, patientNames, startDateTimeString, endDateTimeString, statusString)
    }

    Column( modifier =
            modifier.semantics (mergeDescendants = true){
                testTagsAsResourceId = true
                contentDescription = accessibilityLabel
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        // Hiding this row keeps the screen reader from repeating what the merged label already
        // says.
        Row( modifier = Modifier.semantics(mergeDescendants = false){ invisibleToUser() },
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top)
        {
            // weight(1f) gives the names all remaining width, which pushes the status view to the
            // end of the row.
            Column( modifier = Modifier.padding(top = 3.dp, bottom = 8.dp).weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start) {
                patientNames.forEachIndexed { index, name ->
                    val patientLabel = "visitdetails_recipient${index + 1}"
                    Text(name, modifier = Modifier.testTag(patientLabel), style = MaterialTheme.typography.subtitle1)
                }
            }

            if(!hideVisitStatus) {
                VisitStatus(visit)
            }
        }
        Column( modifier = Modifier.semantics(mergeDescendants = false){ invisibleToUser() },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            // This is the same same-day test used for the label, so the spoken and visible layouts
            // always match.
            if(EvvDateUtils.datesHaveSameDay(visit.scheduledStartTime, visit.scheduledEndTime ))
            {
                val timeString = startTime + " - "  + endTime
                // Only the same-day range is uppercased, for example "9:00 am - 5:00 pm" becomes
                // "9:00 AM - 5:00 PM"; the multi-day lines keep the formatter's casing.
                val upperCaseTime = timeString.uppercase(Locale.getDefault())
                Text(startDate, modifier = Modifier.testTag("visit_details_date"), color = slateColor)
                Text(upperCaseTime, modifier = Modifier.padding(bottom = 16.dp).testTag("visit_details_time"), color = slateColor)
            }
            else
            {
                Text(startDate + ", " + startTime + " -", modifier = Modifier.testTag("visit_details_start_datetime"), color = slateColor)
                Text(endDate + ", " + endTime, modifier = Modifier.padding(bottom = 16.dp).testTag("visit_details_end_datetime"), color = slateColor)
            }
        }
    }
}
