/*
 * Builds the screen for a visit in progress: a timer, then a scrolling list with a header, an undo
 * row, a task help row, an add-task row shown only when the payer allows it, and one entry per
 * care plan service, followed for caregivers by an end-visit button. Most user actions are handed
 * to VisitStartedViewModel through its events and fields rather than handled here. Two remembered
 * flags tie the list to a full-screen dialog: showDialog opens it, and servicesAreVisible hides
 * the service entries. Both flags are passed to AddTaskRow, and servicesAreVisible also goes to
 * the dialog content. SeeRecipientDetails is a tappable row that hands a patient list to the view
 * model.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.AnimatedTransitionDialog
import com.renvator.evv.composables.common.CustomButton
import com.renvator.evv.composables.theme.backgroundGreyColor
import com.renvator.evv.composables.theme.bluePrimaryColor
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.composables.visit.visit_summary.insetDividerItem
import com.renvator.evv.extensions.context
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.Visit
import com.renvator.evv.models.enums.Role
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel

@Composable
fun VisitStarted(
    visit: Visit,
    services: List<SavedCarePlan>,
    visitStartedViewModel: VisitStartedViewModel,
    visitServiceViewModel: VisitServiceViewModel,
    patientNoteViewModel: PatientNoteViewModel,
    context: Context,
    hasEnterpriseVersion: Boolean,
    requiresAllTaskToBeMarked: Boolean,
) {
    // Role.valueOf throws IllegalArgumentException when the stored role string matches no Role
    // constant, so this screen needs a valid stored role.
    val role = Role.valueOf(UiTypeHelper.getCurrentRole(LocalContext.current))
    val activityContext = LocalContext.current.context
    // recipientTerminology can be null, and then the plain resource title is used; otherwise
    // Terminology.apply rewrites that title with the account's term.
    val terminology = AccountManager.shared(context).recipientTerminology()
    val recipientDetails = if (terminology != null) {
        val title = LocalContext.current.getString(R.string.title_recipient_details)
        Terminology.apply(terminology, title)
    } else {
        LocalContext.current.getString(R.string.title_recipient_details)
    }
    // remember keeps both flags across recompositions; the dialog starts closed and the service
    // list starts shown.
    val showDialog = remember { mutableStateOf(false) }
    val servicesAreVisible = remember { mutableStateOf(true) }

    Column(
        Modifier
            .fillMaxHeight()
            .background(backgroundGreyColor), Arrangement.Top, Alignment.Start
    ) {
        // The timer sits outside the LazyColumn, so it stays fixed while the list scrolls.
        VisitTimer(visitStartedViewModel)
        // weight(1f) gives the list only the height left after the timer and the caregiver footer,
        // which keeps the end-visit button pinned at the bottom.
        LazyColumn(
            modifier = Modifier
                .weight(1f)
        ) {
            // VisitStartedHeaderItem returns a composable lambda, and the trailing () invokes it
            // right away.
            item { VisitStartedHeaderItem(visit, hasEnterpriseVersion, visitStartedViewModel, recipientDetails)() }
            item(content = insetDividerItem)

            item { VisitStartedUndoItem(visit, role, visitStartedViewModel)() }
            item { with(CompleteTasksHelpRow(visitStartedViewModel)) { Content() } }

            // Comparing with true treats a null payer or a null flag as not allowed.
            if (visit.payer?.allowToAddTasksDuringVisit == true) {
                item { with(AddTaskRow(visitStartedViewModel, context, showDialog, servicesAreVisible)) { Content() } }
            }

            // The builder reads servicesAreVisible.value, so changing it rebuilds the list with or
            // without the service entries.
            if (servicesAreVisible.value) {
                // Each entry receives the whole list and its index, and the element parameter is
                // ignored.
                itemsIndexed(services) { index, _ ->
                    VisitStartedItemContent(
                        items = services,
                        index = index,
                        visitServiceViewModel = visitServiceViewModel,
                        patientNoteViewModel = patientNoteViewModel,
                        visit = visit,
                        requiresAllTaskToBeMarked = requiresAllTaskToBeMarked,
                        context = context,
                        activityContext = activityContext,
                        visitStartedViewModel = visitStartedViewModel,
                    )
                }

            }

        }

        // This 4dp grey strip and the button below appear only for caregivers; other roles get no
        // end-visit control on this screen.
        if (role == Role.Caregiver) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(backgroundGreyColor)
                    .height(4.dp)
            )
        }

        // The click only fires confirmEndVisitAction; confirming and ending the visit happen
        // wherever that event is observed.
        if (role == Role.Caregiver) {
            Box(Modifier.background(Color.White)) {
                CustomButton(
                    title = stringResource(id = R.string.title_end_visit),
                    onClick = { visitStartedViewModel.confirmEndVisitAction.call() },
                    color = bluePrimaryColor,
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                )
            }
        }
    }

    if (showDialog.value){
        // The map is created anew on each recomposition of this block, so every service code
        // starts with an empty list, and duplicate codes collapse into one key.
        val relationCarePlanTask = mutableMapOf<String, MutableList<SavedTask>>()
        services.forEach {
           relationCarePlanTask[it.code] = mutableListOf()
        }
        // The checkbox states start from task.isCheckedToAdd and are remembered by call position,
        // so they last across recompositions while allCarePlan keeps the same order and size. For
        // example, plans with 3 tasks and 1 task give two ids, mapped to lists of 3 states and 1
        // state. When two plans share an id, associate keeps the last.
        val relationTasksChecked = visitStartedViewModel.allCarePlan.associate { carePlan ->
            carePlan.id to remember {
                mutableStateOf(carePlan.tasks.map { task -> mutableStateOf(task.isCheckedToAdd) })
            }
        }
        // itemSelected starts at -1, which lies outside every list index.
        val itemSelected = remember { mutableStateOf(-1) }
        val idSelected = remember { mutableStateOf("") }

        // Content
        AnimatedTransitionDialog(onDismissRequest = {showDialog.value = false}) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                shape = RectangleShape,
                color = Color.White
            ) {
                // VisitStartedContent returns a function that takes the Scaffold padding; it is
                // the helper that AnimatedTransitionDialog passes to its content.
                Scaffold { padding ->
                    VisitStartedContent(
                        helper = it,
                        servicesAreVisible = servicesAreVisible,
                        relationTasksToAdd =  relationCarePlanTask,
                        model = visitStartedViewModel,
                        context = context,
                        visit = visit,
                        services = services,
                        visitServiceViewModel = visitServiceViewModel,
                        itemSelected = itemSelected,
                        idSelected = idSelected,
                        relationTasksChecked = relationTasksChecked
                    )(padding)
                }
            }
        }
    }

}

/**
 * Tapping anywhere on the row assigns patients to goToRecipientDetails for its observer, and the
 * label shows the terminology string passed in.
 */
@Composable
internal fun SeeRecipientDetails(model: VisitStartedViewModel, patients: List<Patient>, terminology: String){
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier
            .clickable { model.goToRecipientDetails.value = patients }
            .padding(start = 16.dp, end = 16.dp, bottom = 16.dp)
            .fillMaxWidth(1f)
    ) {
        Icon(
            painter = painterResource(id = R.drawable.ic_tab_recipients),
            contentDescription = "",
            tint = bluePrimaryColor,
            modifier = Modifier.padding(end = 4.dp)
        )

        // weight(1f) lets the label fill the remaining width, which pushes the chevron to the
        // right edge. The explicit color argument overrides the slateColor set in the style, so
        // the text renders in bluePrimaryColor.
        Text(
            modifier = Modifier.weight(1f),
            text = terminology, style = MaterialTheme.typography.subtitle1.copy(
            textDecoration = TextDecoration.Underline,
            color = slateColor),
            color = bluePrimaryColor
        )

        Icon(
            painter = painterResource(id = R.drawable.ic_chevron_right),
            contentDescription = "", tint = bluePrimaryColor,
            modifier = Modifier.padding(end = 4.dp)
        )

    }

}
