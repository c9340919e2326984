/*
 * Draws the screen body for a visit that has started: a grey top bar, then a white panel with
 * rounded top corners that holds a service-code dropdown and the task list for the chosen care
 * plan. The class keeps no state of its own. It passes the caller's Compose states and maps on to
 * VisitStartedTopAppBarContent, DropDownSelectionHandler and CarePlanTasksList, so those pieces
 * share one selection and one set of task data. On each recomposition, idSelected is looked up in
 * model.allCarePlan, and itemSelected decides whether a message, a task list or nothing appears
 * below the dropdown.
 */
package com.renvator.evv.composables.visit.visit_started

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.PaddingValues
import com.renvator.evv.composables.common.AnimatedTransitionDialogHelper
import com.renvator.evv.composables.common.DropDownButton
import com.renvator.evv.composables.common.DropDownItem
import com.renvator.evv.composables.theme.BackgroundGreyColor
import com.renvator.evv.composables.theme.SlateColor
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitDetailsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel

/**
 * Every constructor value belongs to the caller and is only held here. Changes made through the
 * MutableState and map parameters are therefore seen by the caller and by the other composables
 * that receive them.
 */
internal class VisitStartedContent(
    private val helper: AnimatedTransitionDialogHelper,
    private val servicesAreVisible: MutableState<Boolean>,
    private val relationTasksToAdd: MutableMap<String, MutableList<SavedTask>>,
    private val model: VisitStartedViewModel,
    private val context: Context,
    private val visit: Visit,
    private val services: List<SavedCarePlan>,
    private val visitServiceViewModel: VisitServiceViewModel,
    private val itemSelected: MutableState<Int>,
    private val idSelected: MutableState<String>,
    private val relationTasksChecked: Map<String, MutableState<List<MutableState<Boolean>>>>,
) {
    /**
     * The Compose function is called as content(padding). It reads itemSelected and idSelected, so
     * a change to either one recomposes the panel below the top bar.
     */
    @Composable
    operator fun invoke(it: PaddingValues) {
        Column(
            modifier = Modifier
                .background(BackgroundGreyColor)
        ) {
            TopAppBar(
                backgroundColor = BackgroundGreyColor,
                elevation = 0.dp,
            ) {
                // A fresh top bar object is built on each recomposition. The with block makes
                // Content() resolve against it. It receives the same relationTasksToAdd map as the
                // task list further down.
                with(VisitStartedTopAppBarContent(
                    dialogHelper = helper,
                    servicesAreVisible = servicesAreVisible,
                    relationTasksToAdd = relationTasksToAdd,
                    visitStartedViewModel = model,
                    context = context,
                    visit = visit,
                    services = services,
                    visitServiceViewModel = visitServiceViewModel
                )) { Content() }
            }
            Column(
                modifier = Modifier
                    .background(
                        color = Color.White,
                        shape = RoundedCornerShape(20.dp, 20.dp, 0.dp, 0.dp)
                    ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Each item's index is its position in services. For example, services [A, B] give
                // indices 0 and 1, and labels shown as "code (name)".
                val items = services.mapIndexed { index, savedCarePlan ->
                    DropDownItem(
                        item = savedCarePlan,
                        text = savedCarePlan.code + " (" + savedCarePlan.name + ")",
                        index = index,
                    )
                }
                // With a single service the button starts on index 0 and is disabled, so the user
                // cannot change it. Otherwise it starts at DEFAULT_TO_EMPTY (-2), a value outside the index range, so
                // no entry is shown as chosen.
                DropDownButton(
                    title = stringResource(id = com.renvator.evv.R.string.text_service_code),
                    dropDownItems = items,
                    onItemSelected = DropDownSelectionHandler(itemSelected, idSelected),
                    false,
                    modifier = Modifier.padding(start = 0.dp, end = 0.dp),
                    indexSelected = if (items.size == 1) 0 else VisitDetailsViewModel.DEFAULT_TO_EMPTY,
                    isEnabled = items.size != 1,
                )

                Text(
                    text = stringResource(id = com.renvator.evv.R.string.text_tasks),
                    style = MaterialTheme.typography.caption,
                    modifier = Modifier
                        .padding(start = 16.dp, top = 16.dp, end = 16.dp)
                        .align(Alignment.Start)
                )

                // The plan is matched by id against model.allCarePlan, not taken from services by
                // index. If no id matches, selectedCarePlan is null and the no-tasks branch runs.
                val selectedCarePlan: SavedCarePlan? = model.allCarePlan.firstOrNull { savedCarePlan ->
                    savedCarePlan.id == idSelected.value
                }

                val todoTasks = selectedCarePlan?.tasks
                // isNullOrEmpty covers two cases: no plan matched idSelected, or a plan matched
                // but has an empty task list.
                if (todoTasks.isNullOrEmpty()) {
                    // A negative itemSelected, such as DEFAULT_TO_EMPTY (-2), means no entry is
                    // chosen. In that case the no-tasks message stays hidden and the area below
                    // the label is blank.
                    if (itemSelected.value >= 0) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(top = 16.dp)
                            ,
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = stringResource(id = com.renvator.evv.R.string.text_no_tasks_available),
                                color = SlateColor,
                                style = MaterialTheme.typography.body1
                            )
                        }
                    }
                } else {
                    // For an Int, > -1 is the same test as the >= 0 check above. So with no entry
                    // chosen, neither the message nor the list is drawn.
                    if (itemSelected.value > -1) {
                        // weight(1f) gives the list the height left over in the panel. The list
                        // then scrolls inside that space instead of growing past it.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                        ) {
                            // The tasks come from the plan found by idSelected, not from an index
                            // into services. relationTasksChecked and relationTasksToAdd are
                            // passed by reference, so any changes made inside the list stay in the
                            // caller's maps.
                            CarePlanTasksList(
                                visitStartedViewModel = model,
                                idSelected = idSelected,
                                relationTasksChecked = relationTasksChecked,
                                relationTasksToAdd = relationTasksToAdd
                            )
                        }
                    }
                }
            }
        }
    }
}
