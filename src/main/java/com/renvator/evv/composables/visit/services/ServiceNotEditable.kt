/*
 * Renders a read-only summary of one saved care plan service: its duration, a status row with the
 * service code, modifiers and name, and its tasks sorted by name, each with a status icon.
 * ServiceNotEditable turns the plan's duration in seconds into a ServiceDuration and passes it to
 * ServiceTime, which formats the hours and minutes. Notes come from the savedCarePlanNotes flow of
 * PatientNoteViewModel. When notes are allowed and one matches this plan and patient, an icon
 * button opens the note dialog in view-only mode. Visible icons and texts are hidden from
 * accessibility services, and each row gives one merged spoken description instead.
 */
package com.renvator.evv.composables.visit.services

import android.annotation.SuppressLint
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentPasteSearch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.greenColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.theme.textColorLightGray
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.PatientNoteViewModel
import java.util.Locale

/**
 * Draws one service and its tasks for a patient; index and patientId are only passed on to the
 * note dialog and used to match notes.
 */
@Composable
fun ServiceNotEditable(
    savedCarePlan: SavedCarePlan,
    modifier: Modifier = Modifier,
    allowCreateServiceNotes: Boolean,
    patientNoteViewModel: PatientNoteViewModel,
    index: Int,
    patientId: String,
    requiresAllTasksToBeMarked: Boolean
) {
    // The non-null assertion throws a NullPointerException when durationInSeconds is null, so
    // callers must pass plans that carry a duration.
    val duration = ServiceDuration.fromTimeInSeconds(savedCarePlan.durationInSeconds!!)

    // collectAsState subscribes to the note flow, so this composable recomposes and the note
    // button appears or disappears as notes are added or removed.
    val listOfSavedCarePlanNotesCollected by patientNoteViewModel.savedCarePlanNotes.collectAsState()
    // A note counts only when both its plan id and its recipient id match; a note for the same
    // plan under another patient is ignored, and an empty list gives false.
    val servicesHasNote = listOfSavedCarePlanNotesCollected.any {
        it.savedCarePlanId == savedCarePlan.id && it.recipientId == patientId
    }

    Box(
        modifier = modifier
    ) {
        Column(
            modifier = Modifier.padding(10.dp)
        ) {
            val status = if (savedCarePlan.done) {
                stringResource(id = R.string.visit_status_completed)
            } else {
                stringResource(id = R.string.visit_status_incomplete)
            }
            // The spoken text puts the status label and completed or incomplete status before the
            // same code, modifiers and name that serviceName shows below. A screen reader
            // therefore hears the status that sighted users read from the icon.
            val contentDescription =
                stringResource(id = R.string.voiceover_service_status_label) + ", " + status + " . " + savedCarePlan.code + " " + savedCarePlan.modifierContainer.generateModifiers() + " (" + savedCarePlan.name + ")"

            ServiceTime(serviceDuration = duration)

            // mergeDescendants with an explicit contentDescription makes the row one accessibility
            // node. Its children are marked invisibleToUser so nothing is announced twice.
            Row(
                modifier = Modifier
                    .padding(top = 8.dp)
                    .semantics(mergeDescendants = true) {
                        this.contentDescription = contentDescription
                    },
                verticalAlignment = Alignment.CenterVertically
            ) {
                if (savedCarePlan.done) {
                    Icon(
                        painter = painterResource(R.drawable.ic_check_mark),
                        contentDescription = stringResource(id = R.string.visit_status_completed),
                        modifier = Modifier
                            .width(24.dp)
                            .height(24.dp)
                            .semantics {
                                invisibleToUser()
                            },
                        tint = greenColor
                    )
                } else {
                    Icon(
                        painter = painterResource(id = R.drawable.ic_circle),
                        contentDescription = stringResource(id = R.string.visit_status_incomplete),
                        modifier = Modifier
                            .width(24.dp)
                            .height(24.dp)
                            .semantics {
                                invisibleToUser()
                            }
                    )
                }

                // The visible label joins the code, whatever generateModifiers returns, and the
                // name in parentheses. For example, code "T1019", modifiers "U1" and name "Care"
                // give "T1019 U1 (Care)".
                val serviceName =
                    savedCarePlan.code + " " + savedCarePlan.modifierContainer.generateModifiers() + " (" + savedCarePlan.name + ")"

                // weight(1f) lets the name take the width left over, which keeps the note button
                // pinned to the end of the row.
                Text(
                    text = serviceName,
                    modifier = Modifier
                        .weight(1f)
                        .semantics {
                            invisibleToUser()
                        },
                    style = MaterialTheme.typography.subtitle1
                )

                // The button is drawn only when notes are allowed and a matching note exists; in
                // every other case the row simply ends after the name.
                if (allowCreateServiceNotes) {
                    if (servicesHasNote) {
                        // editable = false opens the existing note for viewing rather than
                        // editing.
                        IconButton(
                            onClick = {
                                patientNoteViewModel.showAddNoteForServiceDialog(
                                    savedCarePlan = savedCarePlan,
                                    index = index,
                                    editable = false,
                                    patientId = patientId
                                )
                            }
                        ) {
                            // The empty content description keeps this icon from adding its own
                            // spoken label.
                            Icon(
                                imageVector = Icons.Default.ContentPasteSearch,
                                contentDescription = "",
                            )
                        }
                    }
                }

            }

            // Lowercasing gives a case-insensitive order, so "bathing" sorts before "Dressing".
            // sortedBy is stable and returns a new list, so tasks with equal names keep their
            // stored order and the plan's list is left unchanged.
            val tasks = savedCarePlan.tasks.sortedBy { it.name.lowercase() }

            tasks.forEach { task ->
                val taskDescription =
                    stringResource(id = R.string.voiceover_task_status_label) + ", " + task.status + " . " + task.code + " (" + task.name + ")"
                // Each task row, like the service row, exposes one merged description built from
                // the status label, the raw status string, the code and the name.
                Row(
                    modifier = Modifier
                        .padding(end = 16.dp)
                        .semantics(mergeDescendants = true) {
                            this.contentDescription = taskDescription
                        },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Statuses are matched as exact strings. Any other value, such as a different
                    // casing, draws no icon, but the task name is still shown.
                    when (task.status) {
                        "COMPLETED" -> {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_check),
                                contentDescription = stringResource(id = R.string.voiceover_task_completed),
                                modifier = Modifier
                                    .width(24.dp)
                                    .height(24.dp)
                                    .semantics {
                                        invisibleToUser()
                                    },
                                tint = greenColor
                            )
                        }
                        "NOT COMPLETED" -> {
                            // When every task must be marked, a not-completed task gets the minus
                            // icon, so it reads as explicitly marked. Otherwise it gets the same
                            // empty circle used for an incomplete service.
                            if (requiresAllTasksToBeMarked) {
                                Icon(
                                    painterResource(id = R.drawable.circle_minus_solid),
                                    contentDescription = stringResource(id = R.string.voiceover_task_incomplete),
                                    modifier = Modifier
                                        .width(24.dp)
                                        .height(24.dp)
                                        .semantics {
                                            invisibleToUser()
                                        },
                                    tint = textColorLightGray
                                )
                            } else {
                                Icon(
                                    painter = painterResource(id = R.drawable.ic_circle),
                                    contentDescription = stringResource(id = R.string.voiceover_task_incomplete),
                                    modifier = Modifier
                                        .width(24.dp)
                                        .height(24.dp)
                                        .semantics {
                                            invisibleToUser()
                                        },
                                    tint = textColorLightGray
                                )
                            }
                        }
                        "REFUSED" -> {
                            Icon(
                                painter = painterResource(id = R.drawable.ic_close_instruction),
                                contentDescription = stringResource(id = R.string.voiceover_task_refused),
                                modifier = Modifier
                                    .width(24.dp)
                                    .height(24.dp)
                                    .semantics {
                                        invisibleToUser()
                                    },
                                tint = redColor
                            )
                        }
                    }

                    Text(
                        text = task.name,
                        modifier = Modifier.semantics {
                            invisibleToUser()
                        },
                        color = slateColor
                    )
                }
            }
        }
    }
}

/**
 * Shows the service time label and the duration formatted as zero-padded hours and minutes, with
 * the localized unit words from resources.
 */
@SuppressLint("DefaultLocale")
@Composable
fun ServiceTime(serviceDuration: ServiceDuration) {
    // The empty semantics block still merges the label and the time into one accessibility node
    // without replacing their text.
    Row(modifier = Modifier.semantics(mergeDescendants = true) {
    }, verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = stringResource(id = R.string.text_service_time) + ": ",
            color = slateColor
        )
        val hours = stringResource(id = R.string.text_hours)
        val minute = stringResource(id = R.string.text_minute)
        // The unit words are built into the format pattern. With hours 1, minutes 5, "h" and "m",
        // the result is "01h : 05m". Formatting uses Utils.currentLocale, while lowercasing uses
        // the device default locale.
        val time = String.format(
            Utils.currentLocale,
            "%02d$hours : %02d$minute",
            serviceDuration.hours.toLong(),
            serviceDuration.minutes.toLong()
        ).lowercase(Locale.getDefault())
        Text(
            text = time,
            modifier = Modifier
                .semantics {
                    // The spoken description repeats the same formatted and lowercased string as
                    // the visible text.
                    contentDescription = String.format(
                        Utils.currentLocale,
                        "%02d$hours : %02d$minute",
                        serviceDuration.hours.toLong(),
                        serviceDuration.minutes.toLong()
                    ).lowercase(Locale.getDefault())
                }
        )
    }
}
