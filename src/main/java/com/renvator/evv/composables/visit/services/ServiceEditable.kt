/*
 * Renders one care-plan service for editing during a visit: a checkbox row for the service code, a
 * note button, an optional service-time panel and one editable row per task. ServiceEditable keeps
 * several lists of Compose state, each parallel to the sorted task list and addressed by the same
 * index, and pushes every change out through the caller's callbacks. Checking the service cascades
 * to all task states, and marking any task with a status other than "NOT COMPLETED" checks the
 * service. ServiceDurationEditable shows the duration and, when the service is checked, opens
 * editServiceDurationOnDialog, which suspends until the picker dialog returns a result.
 */
package com.renvator.evv.composables.visit.services

import android.app.Activity
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.DropdownMenu
import androidx.compose.material.DropdownMenuItem
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import com.renvator.evv.R
import com.renvator.evv.composables.common.CustomCheckBox
import com.renvator.evv.composables.common.StyledCheckBox
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.bluePrimaryLightColor
import com.renvator.evv.composables.theme.redColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.theme.textColorLightGray
import com.renvator.evv.extensions.awaitResult
import com.renvator.evv.extensions.getActivity
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * Shows one service with its tasks and keeps per-task checked, status, touched and visibility
 * states in lists whose positions match the alphabetical task order; callers receive every change
 * through the callback parameters.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ServiceEditable(
    savedCarePlan: SavedCarePlan,
    onServiceCodeCheckedChange: (Boolean) -> Unit,
    onTaskStatusChange: (String, String) -> Unit,
    onTaskDelete: (String) -> Unit,
    onSelectAllTasks: () -> Unit,
    modifier: Modifier = Modifier.semantics { testTagsAsResourceId = true },
    showServiceDuration: Boolean = false,
    onServiceDurationEdited: ((ServiceDuration, SavedCarePlan) -> Unit)? = null,
    visitServiceViewModel: VisitServiceViewModel,
    patientNoteViewModel: PatientNoteViewModel,
    allowCreateServiceNotes: Boolean,
    index: Int,
    canDeleteTask: Boolean = false,
    identifier: String = "",
    recipients: List<Patient>,
    requiresAllTaskToBeMarked: Boolean
) {

    // Local copy of the service's done flag, seeded once from savedCarePlan and then driven by the
    // checkbox and by task status changes.
    val serviceCodeIsChecked = remember { mutableStateOf(savedCarePlan.done) }
    val tasks = remember { mutableStateOf(savedCarePlan.tasks) }
    // Sorting runs before the remember blocks below build their lists, so on the first composition
    // every parallel state list is built in this same order and index i means the same task
    // everywhere; the key is lowercased so "bath" and "Bath" sort together.
    tasks.value = tasks.value.sortedBy {
        it.name.lowercase(Locale.ROOT)
    }

    val tasksCheckStates = remember {
        mutableStateOf(tasks.value.map { mutableStateOf(it.done) })
    }
    // Besides building the state list, this writes "NOT COMPLETED" into each SavedTask whose
    // status is empty, so the model itself never keeps an empty status after the first
    // composition.
    val tasksStatuses = remember {
        mutableStateOf(tasks.value.map {
            if (it.status.isEmpty()) {
                it.status = "NOT COMPLETED"
            }
            mutableStateOf(it.status)
        })
    }

    // Tracks whether each task's status has been set in this session; with
    // requiresAllTaskToBeMarked it selects the checkbox's alternate look.
    val tasksStatusesTouched = remember {
        mutableStateOf(tasks.value.map { mutableStateOf(it.isDirty) })
    }

    // A deleted task is only hidden here, so its slot stays in every list and later indexes stay
    // aligned.
    val tasksVisibilities = remember {
        mutableStateOf(tasks.value.map { mutableStateOf(it.shouldBeVisible) })
    }

    val savedCarePlanNotesState =
        patientNoteViewModel.savedCarePlanNotes.collectAsState()
    val savedCarePlanNotes = savedCarePlanNotesState.value
    // Filled note icon when any note collected from patientNoteViewModel carries this plan's id.
    val hasSavedCarePlanNotes =
        savedCarePlanNotes.any { it.savedCarePlanId == savedCarePlan.id }

    // The panel needs all three: the caller's flag, a stored duration and a callback to report
    // edits to.
    val shouldShowServiceDuration =
        showServiceDuration && savedCarePlan.durationInSeconds != null && onServiceDurationEdited != null
    // These remember blocks have no keys, so they are computed once. serviceDuration is created
    // the first time the duration is shown and kept after that.
    val serviceDurationHolder = remember { arrayOfNulls<MutableState<ServiceDuration>>(1) }
    // Built from durationInSeconds only the first time the panel is shown, so later recompositions
    // keep any edited value.
    if (shouldShowServiceDuration && serviceDurationHolder[0] == null) {
        serviceDurationHolder[0] =
            mutableStateOf(ServiceDuration.fromTimeInSeconds(savedCarePlan.durationInSeconds!!))
    }
    // Stays null while the panel has never been shown; the non-null assertions below only run
    // after the panel has been shown once.
    val serviceDuration = serviceDurationHolder[0]
    val dropDownIsVisible = remember { mutableStateOf(false) }
    val context = LocalContext.current

    Column(modifier = modifier) {
        // The content is composed only after shouldShowServiceDuration has been true, which has
        // already filled serviceDurationHolder.
        AnimatedVisibility(visible = shouldShowServiceDuration) {
            ServiceDurationEditable(
                savedCarePlan,
                serviceDuration!!,
                onServiceDurationEdited!!,
                visitServiceViewModel,
                index,
                serviceCodeIsChecked
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .semantics {
                    testTagsAsResourceId = true
                    testTag = identifier
                },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                modifier = Modifier
                    .padding(8.dp)
                    .semantics {
                        testTagsAsResourceId = true
                        testTag = "${identifier}_checkbox"
                    }
            ) {
                StyledCheckBox(
                    checked = serviceCodeIsChecked
                ) {
                    // The callback receives the new value before local state flips, e.g. when the
                    // box is unchecked it gets true, then serviceCodeIsChecked becomes true.
                    onServiceCodeCheckedChange(!serviceCodeIsChecked.value)
                    serviceCodeIsChecked.value = !serviceCodeIsChecked.value

                    // Cascades the new service value to every task, hidden ones included.
                    tasksCheckStates.value.forEach { mutableState ->
                        mutableState.value = serviceCodeIsChecked.value

                    }

                    onSelectAllTasks()
                    // Checking the service marks every task "COMPLETED"; unchecking marks every
                    // task "NOT COMPLETED", and all of them count as touched afterward.
                    tasksStatuses.value.forEach { mutableState ->
                        mutableState.value = if(serviceCodeIsChecked.value){"COMPLETED"}else{
                            "NOT COMPLETED"
                        }
                    }
                    tasksStatusesTouched.value.forEach { mutableState ->
                        mutableState.value = true
                    }


                    // Checking or unchecking resets the shown duration to the service's stored
                    // duration; first expects visitServiceViewModel.services to contain an entry
                    // with this plan's id, and that entry must have durationInSeconds set.
                    if (shouldShowServiceDuration) {
                        val theServiceCode = visitServiceViewModel.services
                            .first { it.id == savedCarePlan.id }
                        serviceDuration!!.value =
              ServiceDuration.fromTimeInSeconds(theServiceCode.durationInSeconds!!)
                    }
                }
            }

            // The spoken description adds the localized service-code label in front of the visible
            // text, which reads like "code modifiers (name)".
            val contentDescriptionText = context.getString(R.string.text_service_code) + " " +
                    savedCarePlan.code + " " + savedCarePlan.modifierContainer.generateModifiers() + " (${savedCarePlan.name})"

            val textLabelContent = savedCarePlan.code + " " +
                    savedCarePlan.modifierContainer.generateModifiers() + " (${savedCarePlan.name})"

            Text(
                text = textLabelContent,
                modifier = Modifier
                    .weight(1f)
                    .semantics {
                        testTagsAsResourceId = true
                        testTag = "${identifier}_label"
                        contentDescription =
                            contentDescriptionText
                    },
                style = MaterialTheme.typography.subtitle1
            )


            if (allowCreateServiceNotes) {
                IconButton(
                    onClick = {
                        if (recipients.size == 1){
                            patientNoteViewModel.showAddNoteForServiceDialog(
                                savedCarePlan,
                                index,
                                true,
                                recipients.first().id)
                        } else {
                            dropDownIsVisible.value = true
                        }
                    }
                ) {
                    val image = if (hasSavedCarePlanNotes) {
                        painterResource(R.drawable.ic_note_filled)
                    } else {
                        painterResource(R.drawable.ic_note_outlined)
                    }
                    val description = if (hasSavedCarePlanNotes) {
                        stringResource(R.string.voiceover_edit_service_note_label)
                    } else {
                        stringResource(R.string.voiceover_add_service_note_label)
                    }
                    Icon(image, description, tint = bluePrimaryColor)
                }
                Box(
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // Wrapped in a Box aligned to the end so the menu anchors near the note
                    // button; each item opens the note dialog for its recipient and closes the
                    // menu.
                    DropdownMenu(
                        expanded = dropDownIsVisible.value,
                        onDismissRequest = { dropDownIsVisible.value = false },
                        modifier = Modifier.background(Color.White)
                    ) {
                        recipients.forEach { recipient ->
                            DropdownMenuItem(
                                onClick = {
                                    patientNoteViewModel.showAddNoteForServiceDialog(
                                        savedCarePlan,
                                        index,
                                        true,
                                        recipient.id
                                    )
                                    dropDownIsVisible.value = false
                                },
                                modifier = Modifier.background(Color.White)
                            ) {
                                Text(text = recipient.fullName)
                            }
                        }
                    }
                }
            }
        }



        // Walks the sorted tasks and uses i to reach each task's state in the parallel lists;
        // tasks hidden by delete are skipped but keep their index.
        tasks.value.forEachIndexed { i, selectableTask ->
            val shouldShowTaskAsEdit = tasksVisibilities.value[i].value
            if (shouldShowTaskAsEdit) {
                val checkedStateOfTask: MutableState<String> = tasksStatuses.value[i]
                // Status text from the checkbox is mapped through SavedTask.TASK_STATUS, and the
                // assertion requires every emitted status to be a key there. Any mapped value
                // other than "NOT COMPLETED" checks the service and resets the duration as above,
                // but setting a task back never unchecks the service. The new status is stored,
                // marked touched and then reported with the task's id.
                TaskEditable(
                    task = selectableTask,
                    checkedValue = checkedStateOfTask,
                    onTaskStatusChange = { status, taskId ->
                        val statusToValue = SavedTask.TASK_STATUS[status]!!
                        if (statusToValue != "NOT COMPLETED") {
                            serviceCodeIsChecked.value = true

                            if (shouldShowServiceDuration) {
                                val theServiceCode = visitServiceViewModel.services
                                    .first { it.id == savedCarePlan.id }
                                serviceDuration!!.value =
                                    ServiceDuration.fromTimeInSeconds(theServiceCode.durationInSeconds!!)
                            }
                        }
                        tasksStatuses.value[i].value = statusToValue
                        tasksStatusesTouched.value[i].value = true
                        onTaskStatusChange(statusToValue, taskId)
                   },
                    onTaskDelete = { taskId ->
                        tasksVisibilities.value[i].value = false
                        onTaskDelete(taskId)
                    },
                    canDeleteTask = canDeleteTask,
                    identifier = "${identifier}_task${i}",
                    canUseAlternateVersion = requiresAllTaskToBeMarked,
                    touchedStatus = tasksStatusesTouched.value[i].value
                )
            }
        }
    }
}


/**
 * Draws one task row with its status checkbox, name, an optional delete button and, below it, the
 * task's note when one exists.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun TaskEditable(
    task: SavedTask,
    checkedValue: MutableState<String>,
    onTaskStatusChange: (String, String) -> Unit,
    onTaskDelete: (String) -> Unit,
    modifier: Modifier = Modifier,
    canDeleteTask: Boolean,
    identifier: String = "",
    canUseAlternateVersion: Boolean,
    touchedStatus: Boolean
) {
    Row(
        modifier = modifier
            .semantics {
                testTagsAsResourceId = true
                testTag = identifier
            },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            modifier = Modifier
                .padding(8.dp)
                .semantics {
                    testTagsAsResourceId = true
                    testTag = "${identifier}_checkbox"
                }
        ) {
            // The alternate checkbox look is used only when this task was touched and the service
            // requires every task to be marked. The click passes the current checkedValue text
            // together with task.id.
            CustomCheckBox(checkedValue, shouldUseAlternateVersion = touchedStatus && canUseAlternateVersion){
                onTaskStatusChange(checkedValue.value, task.id)
            }
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .semantics {
                    testTagsAsResourceId = true
                    testTag = "${identifier}_label"
                }
        ) {

            Row(verticalAlignment = Alignment.Top) {
                val context = LocalContext.current
                val contentDescriptionText = context.getString(R.string.voiceover_task_label) +
                        " ${task.name}"
                Text(
                    text = task.name,
                    modifier = Modifier
                        .semantics { contentDescription = contentDescriptionText },
                    color = slateColor,
                    style = MaterialTheme.typography.body1
                )
            }
        }
        // Delete appears only when the task allows it and the caller enabled deletion; the delete
        // callback gets task.taskId, not task.id.
        if (task.canBeDeleted && canDeleteTask) {
            Column(modifier = Modifier.padding(0.dp)) {
                IconButton(
                    onClick = { onTaskDelete(task.taskId) },
                    content = {
                        Icon(
                            painter = painterResource(R.drawable.ic_delete_red),
                            contentDescription = stringResource(R.string.voiceover_delete_label),
                            tint = redColor
                        )
                    }
                )
            }
        }
    }
    // Drawn as a separate Row after the task row, so the note sits beneath it rather than beside
    // it.
    if (task.notes_2.isNotEmpty()) {
        Row(
            modifier = modifier,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same 8dp padding as the checkbox column, so the note text lines up under the task
            // name.
            Column(modifier = Modifier
                .padding(8.dp)
                .width(26.dp)) {
                /* This is an empty space for layout alignment purposes. Do not remove it*/
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Text(
                        text = "${stringResource(id = R.string.text_note)}: ",
                        color = textColorLightGray,
                        style = MaterialTheme.typography.subtitle2,
                    )
                    Text(
                        text = task.notes_2,
                        color = textColorLightGray,
                        style = MaterialTheme.typography.body2
                    )
                }
            }
        }
    }
}


/**
 * Shows the service time in a tinted box. A zero duration on a checked service is shown in red
 * with a spoken warning, and the edit icon, shown only while the service is checked, writes the
 * dialog result into serviceDuration and reports it.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun ServiceDurationEditable(
    savedCarePlan: SavedCarePlan,
    serviceDuration: MutableState<ServiceDuration>,
    onServiceDurationEdited: (ServiceDuration, SavedCarePlan) -> Unit,
    visitServiceViewModel: VisitServiceViewModel,
    index: Int,
    checkedState: State<Boolean>
) {
    val coroutineScope = rememberCoroutineScope()
    val context = LocalContext.current
    // Requires the Compose context to lead to a FragmentActivity; the cast throws otherwise.
    val contextActivity = context.getActivity() as FragmentActivity
    Box(
        modifier = Modifier
            .padding(start = 6.dp, top = 8.dp, end = 6.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(bluePrimaryLightColor)
            .fillMaxWidth(),
        contentAlignment = Alignment.TopStart
    ){
        Row(
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Spoken form built with localized hour and minute words; the visible text below uses
            // fixed "h" and "m", e.g. hours 1.0 and minutes 5.0 display as "01h : 05m".
            val timeFormat = "%02d" + stringResource(id = R.string.text_hours) + " : %02d" + stringResource(id = R.string.text_minute)
            // toLong drops any fractional part of hours and minutes before formatting, and the
            // result is lowercased in the default locale.
            var serviceTimeValues = String.format(Utils.currentLocale, timeFormat,
                serviceDuration.value.hours.toLong(), serviceDuration.value.minutes.toLong()).lowercase(Locale.getDefault())

            val timeLabelHint = stringResource(R.string.voiceover_service_time_warning_hint)
            var textColor = bluePrimaryColor
            // The warning needs both parts to be zero and the service to be checked; an unchecked
            // service with 0h 0m stays blue with no hint.
            if (serviceDuration.value.hours.toInt() == 0 &&
                serviceDuration.value.minutes.toInt() == 0 &&
                checkedState.value) {
                textColor = redColor
                serviceTimeValues = serviceTimeValues + ". " + timeLabelHint
            } else {
                textColor = bluePrimaryColor
            }
            // mergeDescendants makes a screen reader read the label and the time as one element.
            Row(
                modifier = Modifier.semantics(mergeDescendants = true) {},
                verticalAlignment = Alignment.CenterVertically
                ) {
                Text(
                    text = "${stringResource(id = R.string.text_service_time)}: ",
                    modifier = Modifier.padding(
                        start = 16.dp, top = 16.dp, bottom = 16.dp
                    ),
                    style = MaterialTheme.typography.subtitle1
                )
                val formattedTimeString = String.format(
                    Utils.currentLocale,
                    "%02dh : %02dm",
                    serviceDuration.value.hours.toLong(),
                    serviceDuration.value.minutes.toLong()
                ).lowercase(Locale.getDefault())
                Text(
                    text = formattedTimeString,
                    modifier = Modifier
                        .semantics{contentDescription = serviceTimeValues},
                    color = textColor,
                    style = MaterialTheme.typography.subtitle1
                )
            }
            AnimatedVisibility(visible = checkedState.value) {
                Icon(
                    painter = painterResource(id = R.drawable.ic_edit_service_time),
                    contentDescription = stringResource(id = R.string.voiceover_edit_service_time_label),
                    modifier = Modifier
                        .padding(start = 4.dp, end = 16.dp)
                        .semantics { testTagsAsResourceId = true }
                        .clickable {
                            // The dialog suspends inside the composition's coroutine scope; a null
                            // result returns early and leaves both the state and the caller
                            // untouched.
                            coroutineScope.launch {
                                val editedDuration =
                                    editServiceDurationOnDialog(serviceDuration.value, contextActivity) ?: return@launch
                                serviceDuration.value = editedDuration
                                onServiceDurationEdited(editedDuration, savedCarePlan)
                            }
                        },
                    tint = bluePrimaryColor
                )
            }

        }
    }
}

/**
 * Shows a two-picker dialog seeded from the current duration and suspends until awaitResult
 * finishes. A positive click yields a new ServiceDuration with the picked hours and minutes and
 * the original seconds kept.
 */
suspend fun editServiceDurationOnDialog(
    serviceDuration: ServiceDuration,
    context: Activity
): ServiceDuration? {
    val inflater = context.layoutInflater
    // Inflated without a parent because the AlertDialog becomes the view's container through
    // setView.
    val dialogLayout = inflater.inflate(R.layout.fragment_duration_picker, null)
    val hourPicker = dialogLayout.findViewById<NumberPicker>(R.id.number_picker_hour)!!.apply {
        // The range is set before value so the starting value is applied against the final 0–23
        // bounds; minutes below use 0–59.
        this.minValue = 0
        this.maxValue = 23
        this.value = serviceDuration.hours.toInt()
    }

    val minutePicker = dialogLayout.findViewById<NumberPicker>(R.id.number_picker_minute)!!.apply {
        this.minValue = 0
        this.maxValue = 59
        this.value = serviceDuration.minutes.toInt()
    }

    return AlertDialog.Builder(context)
        .setTitle(R.string.set_duration)
        .setView(dialogLayout)
        .create()
        .awaitResult(onPositiveClick = {
            ServiceDuration(
                hourPicker.value.toDouble(),
                minutePicker.value.toDouble(),
                serviceDuration.seconds
            )
        })
}
