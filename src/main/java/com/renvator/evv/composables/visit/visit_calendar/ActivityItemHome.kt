/*
 * Renders one activity as a card on the home calendar, showing an uppercased start–end time range,
 * the provider name, the activity name and an underlined edit label. A separate spoken description
 * for the whole row is built from localized string templates. It picks a same-day or a cross-day
 * template depending on whether start and end fall on one day. Tapping the edit label writes the
 * activity into the view model's openAction state, which is how the row hands the chosen activity
 * back to whatever observes that state.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Card
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.backgroundGreyColor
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
fun ActivityItemHome(
    activity: ActivityEvent,
    activityViewModel: NewActivityViewModel,
    identifier: String
) {
    // remember keeps the formatter across recompositions instead of building a new one each time;
    // both startTime and endTime must be non-null here, since the !! throws otherwise.
    var simpleTimeFormatter by remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }

    var startTime: String = simpleTimeFormatter.format(activity.startTime!!)
    var endTime: String = simpleTimeFormatter.format(activity.endTime!!)
    // Uppercasing only changes letters, so if the formatter emits a lowercase marker such as "9:00
    // am - 10:30 am", the label shows "9:00 AM - 10:30 AM".
    val timePeriod: String = "$startTime - $endTime".uppercase(Locale.getDefault())


    // The FULL style in the app's current locale gives the long, spelled-out date form used only
    // in the spoken description, not on screen.
    var simpleDateFormatter by remember { mutableStateOf(DateFormat.getDateInstance(DateFormat.FULL, Utils.currentLocale)) }
    var simpleTimeFormatterDesc by remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm a")) }

    var startTimeDesc: String = simpleTimeFormatterDesc.format(activity.startTime!!)
    var startDateDesc: String = simpleDateFormatter.format(activity.startTime!!)
    var endTimeDesc: String = simpleTimeFormatterDesc.format(activity.endTime!!)
    var endDateDesc: String = simpleDateFormatter.format(activity.endTime!!)

    // Connector word placed after the start part of the cross-day description.
    val concatText: CharSequence = LocalContext.current.getText(R.string.text_to)

    var finalDescription: String
    // A same-day activity passes four arguments (provider, one date, start time, end time);
    // otherwise three are passed, so the start date, start time and connector are packed into one
    // string, e.g. "<start date> 11:00 PM <to>" followed by "<end date> 1:00 AM".
    if (EvvDateUtils.datesHaveSameDay(activity.startTime!!, activity.endTime!!)) {
        finalDescription = String.format(LocalContext.current.getString(R.string.voiceover_schedule_activity_in_date_format), activity.provider.name, startDateDesc,
            startTimeDesc,endTimeDesc)
    } else {
        finalDescription = String.format(LocalContext.current.getString(R.string.voiceover_schedule_activity_diff_date_format), activity.provider.name, "$startDateDesc $startTimeDesc $concatText", "$endDateDesc $endTimeDesc")
    }

    Row(Modifier
        .fillMaxWidth()
        .background(backgroundGreyColor)
        .semantics(mergeDescendants = false) {
            contentDescription = finalDescription
            // Exposes the test tags below as resource ids so UI automation outside Compose can
            // find this row and its edit button.
            testTagsAsResourceId = true
        }
        .testTag(identifier),
        verticalAlignment = Alignment.Top) {
        Card(Modifier
            .background(backgroundGreyColor)
            .padding(10.dp, 4.dp, 10.dp, 4.dp)
            .fillMaxWidth(),
            shape = RoundedCornerShape(8.dp), elevation = 4.dp) {
            // IntrinsicSize.Max makes the row as tall as its tallest column, which gives the
            // fillMaxHeight columns a bounded height to fill.
            Row(Modifier
                .fillMaxWidth()
                .background(Color.White)
                .padding(6.dp)
                .height(IntrinsicSize.Max), verticalAlignment = Alignment.Top) {
                // Empty fixed-width column that only reserves a 30dp gutter on the left of the
                // card.
                Column(
                    Modifier
                        .width(30.dp)
                        .fillMaxHeight(),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                )
                {
                }
                // weight(1f) gives the text column all width left after the gutter and the edit
                // column, so long names are ellipsized rather than pushing the edit label off the
                // card.
                Column(
                    Modifier
                        .weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                )
                {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        timePeriod,
                        color = slateColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.subtitle1
                    )
                    Spacer(Modifier.height(4.dp))
                    Text(
                        activity.provider.name,
                        color = slateColor,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.body1
                    )
                    Spacer(Modifier.height(4.dp))
                    // Weight lets the activity name take the column's remaining height below the
                    // two lines above it, still clipped to one line.
                    Text(activity.name, Modifier.weight(1f), color = slateColor, overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.body1)
                }
                Column(
                    Modifier
                        .fillMaxHeight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.End
                )
                {
                    Spacer(Modifier.height(4.dp))

                    var editText: String = LocalContext.current.getString(R.string.edit)

                    Text(
                        editText,
                        Modifier
                            .semantics(mergeDescendants = false) {
                                role = Role.Button
                                // Each edit button gets its own tag built from the activity code,
                                // so tests can target one activity among many rows.
                                testTag = "button_activity_" + activity.code
                            }
                            .clickable {
                                // Assigning the activity to openAction is the only effect of the
                                // tap; no navigation happens here.
                                activityViewModel.openAction.value = activity
                            },
                        bluePrimaryColor,
                        style = MaterialTheme.typography.subtitle1.copy(color = slateColor,
                            textDecoration = TextDecoration.Underline)
                    )
                }
            }
        }
    }
}
