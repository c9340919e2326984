/*
 * Renders a visit's services and their tasks as a Compose column, after converting the visit's
 * services into saved care plans. For an open visit each service gets a header line with its code,
 * generated modifiers and name, followed by bulleted task names. For a completed visit each
 * service and each task also gets a status icon. A task's icon comes from its status string, or
 * from its done flag when there is no status. Tasks are sorted case-insensitively by name in both
 * layouts, and requiresAllTaskToBeMarked only changes the icon for tasks marked "NOT COMPLETED".
 */
package com.renvator.evv.composables.visit.services

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.greenColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.textColorLightGray
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.convertCarePlansToSavedCarePlans

/**
 * isCompletedVisit picks between the two layouts, and requiresAllTaskToBeMarked is read only in
 * the completed layout.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ServicesListVisitDetails(visit: Visit, isCompletedVisit: Boolean, modifier: Modifier = Modifier, requiresAllTaskToBeMarked: Boolean) {
    // This call is not wrapped in remember, so the conversion runs again on every recomposition of
    // this composable.
    val savedCarePlans = convertCarePlansToSavedCarePlans(visit.services)

    // Turning on testTagsAsResourceId here makes the testTag values below, such as
    // visitdetails_servicecode1, visible to UI automation as resource ids for every descendant.
    Column(modifier = modifier.semantics { testTagsAsResourceId = true }) {
        if (!isCompletedVisit) {
            // withIndex is zero-based, so the tags are one-based: the third service gets the tag
            // "visitdetails_servicecode3".
            for ((index, service) in savedCarePlans.withIndex()) {
                // run only groups the header and its task column; its result is not used.
                run {
                    Text(
                        text = "${service.code} ${service.modifierContainer.generateModifiers()} (${service.name})",
                        modifier = Modifier
                            .padding(top = 4.dp, bottom = 4.dp).testTag("visitdetails_servicecode" + (index+1).toString()),
                        style = MaterialTheme.typography.subtitle1
                    )
                    Column() {
                        // Comparing lowercase names makes the order ignore case, so "bathing",
                        // "Dressing", "meal prep" stay in that order instead of putting
                        // capitalised names first. sortedWith is stable, so names that differ only
                        // in case keep their incoming order.
                        val sortedTasks = service.tasks.sortedWith(compareBy{it.name.lowercase()})
                        for (task in sortedTasks) {
                            // The open-visit layout shows no task status, only a bullet before
                            // each name.
                            Text(text = "• ${task.name}", modifier = Modifier.padding(4.dp))
                        }
                    }
                }
            }
        } else {
            for ((index, service) in savedCarePlans.withIndex()) {
                // mergeDescendants makes the icon and text a single accessibility node, so a
                // screen reader reads the status description and the service line together.
                Row(
                    modifier = Modifier.fillMaxWidth().semantics (mergeDescendants = true){},
                    verticalAlignment = Alignment.CenterVertically
                ) {

                    // At service level only the done flag is checked; there is no status string
                    // here, unlike the task rows below.
                    if (service.done) {
                        Icon(
                            painter = painterResource(R.drawable.ic_check),
                            contentDescription = stringResource(R.string.text_service_code_format_label) +" "+stringResource(R.string.visit_status_completed),
                            modifier = Modifier
                                .width(24.dp)
                                .height(24.dp),
                            tint = greenColor

                        )
                    } else {
                        Icon(
                            painter = painterResource(R.drawable.ic_circle),
                            contentDescription = stringResource(R.string.text_service_code_format_label) +" "+stringResource(R.string.visit_status_incomplete),
                            modifier = Modifier
                                .width(24.dp)
                                .height(24.dp)
                        )
                    }
                    // weight(1f) gives the text the width left over after the 24dp icon, so a long
                    // service line wraps inside the row.
                    Text(
                        text = "${service.code} ${service.modifierContainer.generateModifiers()} (${service.name})",
                        modifier = Modifier
                            .padding(top = 4.dp, bottom = 4.dp).weight(1f).testTag("visitdetails_servicecode"+(index+1).toString(),),
                        style = MaterialTheme.typography.subtitle1
                    )

                }
                // This Column is a sibling of the Row in the outer Column, so a service's tasks
                // render directly under its header row.
                Column() {
                    val sortedTasks = service.tasks.sortedWith(compareBy{it.name.lowercase()})
                    for (task in sortedTasks) {
                        Row(modifier = Modifier.fillMaxWidth().semantics (mergeDescendants = true){},
                            verticalAlignment = Alignment.Top,) {
                            val status = task.status
                            // Without an explicit status the done flag decides the icon
                            if(status.isNullOrEmpty()){
                                if (task.done) {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_check),
                                        contentDescription = stringResource(R.string.voiceover_task_completed),
                                        modifier = Modifier
                                            .width(24.dp)
                                            .height(24.dp),
                                        tint = greenColor
                                    )
                                } else {
                                    Icon(
                                        painter = painterResource(R.drawable.ic_circle),
                                        contentDescription = stringResource(R.string.voiceover_task_incomplete),
                                        modifier = Modifier
                                            .width(24.dp)
                                            .height(24.dp)
                                    )
                                }
                            } else {
                                // Matching is exact and case-sensitive. Any other value, such as
                                // "completed" or "Not Completed", falls to the empty else branch
                                // and draws no icon, so that task's name starts at the row's left
                                // edge.
                                when (status) {
                                    "COMPLETED" -> {
                                        Icon(
                                            painter = painterResource(R.drawable.ic_check),
                                            contentDescription = stringResource(R.string.voiceover_task_completed),
                                            modifier = Modifier
                                                .width(24.dp)
                                                .height(24.dp),
                                            tint = greenColor
                                        )
                                    }
                                    "REFUSED" -> {
                                        Icon(
                                            painter = painterResource(R.drawable.ic_close_instruction),
                                            contentDescription = stringResource(R.string.voiceover_task_refused),
                                            modifier = Modifier
                                                .width(24.dp)
                                                .height(24.dp),
                                            tint = redColor
                                        )

                                    }
                                    "NOT COMPLETED" -> {
                                        // With the flag set, a NOT COMPLETED task shows a solid
                                        // minus, which sets it apart from tasks that have no
                                        // status. Without the flag it shows the same circle as an
                                        // unmarked task, but tinted light gray, while the
                                        // null-status circle is left untinted.
                                        if (requiresAllTaskToBeMarked) {
                                            Icon(
                                                painter = painterResource(R.drawable.circle_minus_solid),
                                                contentDescription = stringResource(R.string.voiceover_task_incomplete),
                                                modifier = Modifier
                                                    .width(24.dp)
                                                    .height(24.dp),
                                                tint = textColorLightGray
                                            )
                                        } else {
                                            Icon(
                                                painter = painterResource(R.drawable.ic_circle),
                                                contentDescription = stringResource(R.string.voiceover_task_incomplete),
                                                modifier = Modifier
                                                    .width(24.dp)
                                                    .height(24.dp),
                                                tint = textColorLightGray
                                            )
                                        }

                                    }
                                    else -> {}
                                }
                            }
                            // Unlike the open-visit list, the name has no bullet, because the icon
                            // before it serves as the marker.
                            Text(text = task.name, modifier = Modifier
                                .padding(4.dp)
                                .weight(1f)
                            )
                        }

                    }

                }

            }

        }
    }

}
