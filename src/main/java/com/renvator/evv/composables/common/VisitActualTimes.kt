/*
 * Shows a visit's actual start time, end time and total time as a column of text lines, but only
 * when the visit's status is non-empty. One remembered formatter formats both times, and each
 * result is uppercased. The end time comes from the visit, or from the view model's timeOut when
 * the visit has none. The total line is shown only when a start time exists and the model's
 * timeOut is set; it is built from the model's actualTotalVisitTimeInSeconds, with separate
 * visible and spoken texts.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.VisitServiceViewModel
import java.text.SimpleDateFormat
import java.util.Locale

@Composable
fun VisitActualTimes(visit: Visit, model: VisitServiceViewModel?, modifier: Modifier = Modifier) {
    // Held in remember so the formatter is built once and reused on every recomposition instead of
    // being created again each time.
    val format: SimpleDateFormat by remember { mutableStateOf(Utils.generateSimpleDateFormat("h:mm:ss a")) }
    // An empty status hides the whole block, including any times that are already set.
    if (visit.status != "") {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // With no start time there is no start line, and the total-time line below is skipped
            // too.
            if (visit.startTime != null) {
                Text(
                    text = "${stringResource(R.string.text_actual_start_time)} - ${
                        format.format(visit.startTime!!).uppercase(Locale.getDefault())
                    }",
                    style = MaterialTheme.typography.subtitle1,
                    modifier = Modifier.padding(top = 16.dp, bottom = 16.dp)
                )
            }
            // The visit's own endTime takes priority; model.timeOut is used only when endTime is
            // null, and this condition ensures at least one of them is set.
            if (visit.endTime != null || model?.timeOut != null) {
                Text(
                    text = "${stringResource(R.string.text_actual_end_time)} - ${
                        format.format(visit.endTime ?: model?.timeOut!!)
                            .uppercase(Locale.getDefault())
                    }",
                    style = MaterialTheme.typography.subtitle1,
                    modifier = Modifier.padding(bottom = 16.dp)
                )
            }

            // Needs the model's timeOut even when visit.endTime is present, so a null model never
            // shows a total.
            if (visit.startTime != null && model?.timeOut != null) {
                val duration =
                    ServiceDuration.fromTimeInSeconds(model.actualTotalVisitTimeInSeconds)
                // Spoken form of the total time, used as the content description
                val spokenDuration = String.format(
                    Utils.currentLocale, "${
                        LocalContext.current.getString(R.string.text_total_visit_time)
                    } - %02d${
                        stringResource(R.string.text_hours)
                    } : %02d${
                        stringResource(R.string.text_minute)
                    }", duration.hours.toLong(), duration.minutes.toLong()
                )
                // %02d pads each value to two digits, and uppercasing then turns the unit letters
                // to capitals: hours 1 and minutes 5 give "01H : 05M".
                val shownDuration = "${
                    LocalContext.current.getString(R.string.text_total_visit_time)
                } - ${
                    String.format(
                        Utils.currentLocale,
                        "%02dh : %02dm",
                        duration.hours.toLong(),
                        duration.minutes.toLong()
                    ).uppercase(Locale.getDefault())
                }"
                // Screen readers announce the spelled-out spokenDuration instead of the abbreviated
                // visible text.
                Text(
                    text = shownDuration,
                    style = MaterialTheme.typography.subtitle1,
                    modifier = Modifier
                        .padding(bottom = 16.dp)
                        .semantics { this.contentDescription = spokenDuration }
                )
            }
        }
    }
}
