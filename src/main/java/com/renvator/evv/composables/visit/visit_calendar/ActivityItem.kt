/*
 * Draws one calendar row for an ActivityEvent: the provider and activity names on the left, the
 * time range and an Edit link on the right. The whole row is read aloud as one accessibility
 * description, and its inner columns are hidden from screen readers. Tapping Edit passes the
 * activity to the NewActivityViewModel; the row itself never changes the activity.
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.utils.EvvDateUtils
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.NewActivityViewModel
import java.text.DateFormat
import java.util.Locale

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ActivityItem(
    activity: ActivityEvent,
    activityViewModel: NewActivityViewModel,
    identifier: String
) {
    val context = LocalContext.current
    // The formatters are kept with remember so that recomposition reuses them instead of building
    // new ones. None of them is reassigned in this function.
    val timeRangeFormatter = remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }
    val dateFormatter = remember { mutableStateOf(DateFormat.getDateInstance(DateFormat.FULL, Utils.currentLocale)) }
    val timeFormatter = remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }
    // Both startTime and endTime must be non-null, because the !! operator throws otherwise. The
    // range is upper-cased so that a locale's lowercase markers look the same as others; "9:00 am
    // - 10:30 am" becomes "9:00 AM - 10:30 AM".
    val scheduledString =
        "${timeRangeFormatter.value.format(activity.startTime!!)} - ${timeRangeFormatter.value.format(activity.endTime!!)}".uppercase(
            Locale.getDefault()
        )

    // Spoken accessibility description; the wording depends on whether start and end fall on the same day
    val contentDescription = if  (EvvDateUtils.datesHaveSameDay(
            activity.startTime!!,
            activity.endTime!!
        )) {
        // The same-day template gets four arguments: the provider name, the full date, the start
        // time and the end time. The other branch gets three: the name, then "date time" followed
        // by the localized "to" word, then the end's "date time". The date therefore appears twice
        // only when the days differ.
        context.getString(R.string.voiceover_schedule_activity_in_date_format).format(activity.provider.name, dateFormatter.value.format(activity.startTime!!), timeFormatter.value.format(activity.startTime!!), timeFormatter.value.format(activity.endTime!!))
    } else context.getString(R.string.voiceover_schedule_activity_diff_date_format).format(activity.provider.name, "${dateFormatter.value.format(activity.startTime!!)} ${timeFormatter.value.format(activity.startTime!!)} ${context.getText(
        R.string.text_to)}", "${dateFormatter.value.format(activity.endTime!!)} ${timeFormatter.value.format(activity.endTime!!)}")

    // Setting the height to IntrinsicSize.Max makes the row as tall as its tallest column, which
    // lets the leading column's fillMaxHeight stretch to that height.
    Row(modifier = Modifier
        .fillMaxWidth()
        .background(Color.White)
        .height(IntrinsicSize.Max)
        .semantics {
            // The semantics block exposes the test tag as a resource id for UI automation, and it
            // attaches the combined description to the whole row.
            testTagsAsResourceId = true
            this.contentDescription = contentDescription
        }
        .testTag(identifier),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
        )
    {
        // This leading column takes a fixed 32dp slot at the row's start and declares no children.
        Column(modifier = Modifier
            .fillMaxHeight()
            .padding(start = 2.dp)
            .width(32.dp)
            .semantics {
                invisibleToUser()
            },
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally)
        {
        }
        
        // With weight(1f), this column takes all the width the time column leaves, so the time
        // column stays at the row's end.
        Column(modifier = Modifier
            .weight(1f)
            .padding(top = 12.dp, end = 12.dp, bottom = 12.dp)
            .semantics {
                // The child columns are marked invisible to the user, so a screen reader announces
                // only the row's combined description and not each Text.
                invisibleToUser()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start)
        {
            // The provider name stays on one line and is cut with an ellipsis.
            Text(
                text = activity.provider.name,
                style = MaterialTheme.typography.subtitle1,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
            Spacer(Modifier.height(4.dp))

            // Activity name, single line with ellipsis
            Text(
                text = activity.name,
                modifier = Modifier.weight(1f, fill = false),
                color = slateColor,
                overflow= TextOverflow.Ellipsis,
                maxLines = 1,
                softWrap = false
            )
        }
    
        Column(modifier = Modifier
            .padding(top = 12.dp, end = 12.dp, bottom = 12.dp)
            .semantics {
                invisibleToUser()
            },
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.End)
        {

            // This shows the upper-cased range built above, for example "9:00 AM - 10:30 AM".
            Text(text = scheduledString, color = slateColor)
            Spacer(Modifier.height(4.dp))
            Text(
                text = context.getString(R.string.edit),
                modifier = Modifier
                    .semantics {
                        role = Role.Button
                        // The tag carries the activity's code, so each row's Edit link has its own
                        // automation id.
                        testTag = "button_activity_${activity.code}"
                    }
                    .clickable {
                        // Assigning the activity to the view model's openAction is the only effect
                        // this row has outside itself.
                        activityViewModel.openAction.value = activity
                    },
                color = bluePrimaryColor,
                style = MaterialTheme.typography.subtitle1.copy(
                    color = slateColor,
                    textDecoration = TextDecoration.Underline
                )
            )
        }
    }
    
}
