/*
 * Chooses a status icon and tint for a visit from its status string and from how a clock time
 * compares with the scheduled window. The start late allowance is converted from minutes to
 * milliseconds and added to both the scheduled start and the scheduled end, which gives two
 * thresholds. Those thresholds separate on-time, late and missed visits. Completed visits are
 * judged by their recorded end time, while in-progress and not-started visits are judged by the
 * time read at composition. Any status other than the three named strings falls into the
 * not-started branch.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.statusCompleteColor
import com.renvator.evv.composables.theme.statusCompleteLateColor
import com.renvator.evv.composables.theme.statusInProgressColor
import com.renvator.evv.composables.theme.statusInProgressLateColor
import com.renvator.evv.composables.theme.statusMissedColor
import com.renvator.evv.composables.theme.statusNotStartedColor
import com.renvator.evv.composables.theme.statusNotStartedLateColor
import com.renvator.evv.composables.theme.statusUnableToCompleteColor
import com.renvator.evv.models.Visit
import java.util.Date

@Composable
fun StatusIcon(visit: Visit) {
    val currentTime = Date().time
    // late allowance is given in minutes
    val startLate = visit.visitStartLateTime * 60000L
    // For example, a 15 minute allowance adds 900000 ms, so a 9:00 scheduled start gives a 9:15
    // threshold.
    val checkStart = visit.scheduledStartTime.time + startLate
    val checkEnd = visit.scheduledEndTime.time + startLate

    when(visit.status) {
        "COMPLETED" -> {
            val endTime = visit.endTime
            // A completed visit with no recorded end time always gets the on-time color.
            val color = if (endTime != null && endTime.time > checkEnd) {
                statusCompleteLateColor
            }
            else statusCompleteColor
            Icon(Icons.Filled.CheckCircle, visit.status, modifier = Modifier.padding(end = 4.dp), color)
        }
        "IN_PROGRESS" -> {
            val color = if (currentTime <= checkStart) statusInProgressColor else statusInProgressLateColor
            Icon(painterResource(R.drawable.ic_status_in_progress),
                contentDescription = null, modifier = Modifier
                    .padding(end = 4.dp)
                    .size(26.dp), tint = color)
        }
        "UNABLE_TO_COMPLETE" -> {
            Icon(Icons.Filled.Cancel, visit.status, modifier = Modifier.padding(end = 4.dp), statusUnableToCompleteColor)
        }
        else -> {
            // not started yet: on time, late, or missed
            val color = if (currentTime <= checkStart) statusNotStartedColor
                        else if (currentTime > checkStart && currentTime <= checkEnd) statusNotStartedLateColor
                        else statusMissedColor
            // This condition holds only when the current time is past checkEnd, so only missed
            // visits get the cancel icon, while on-time and late ones get the not-started
            // drawable.
            if (currentTime > checkStart && (currentTime <= checkStart || currentTime > checkEnd))
                Icon(Icons.Filled.Cancel, visit.status, modifier = Modifier.padding(end = 4.dp), color)
            else
                Icon(painterResource(R.drawable.ic_status_not_started),
                    contentDescription = visit.status, modifier = Modifier
                        .padding(end = 4.dp)
                        .size(28.dp), tint = color)
        }
    }
}
