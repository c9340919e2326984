package com.renvator.evv.composables.visit.visit_started

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.common.StyledCheckBox
import com.renvator.evv.composables.theme.slateColor
import com.renvator.evv.models.SavedTask
import com.renvator.evv.viewmodels.VisitStartedViewModel

/**
 * The tasks that can be added to the service picked in the add-task dialog (the plan in
 * allCarePlan whose id is idSelected), one row each: a check box and the task's name. Ticking a
 * row puts the task in relationTasksToAdd for that service (RelationTaskToggle). The check states
 * live in relationTasksChecked, in the plan's own task order.
 */
fun LazyListScope.CarePlanTasksList(
    visitStartedViewModel: VisitStartedViewModel,
    idSelected: MutableState<String>,
    relationTasksChecked: Map<String, MutableState<List<MutableState<Boolean>>>>,
    relationTasksToAdd: MutableMap<String, MutableList<SavedTask>>,
) {
    // The plan's own order keeps each index pointing at its check state. With no matching plan the
    // list is empty and no rows are drawn.
    val tasks = visitStartedViewModel.allCarePlan
        .find { it.id == idSelected.value }
        ?.tasks
        ?: emptyList()

    items(
        count = tasks.size
    ) { index ->
        val task = tasks[index]
        val checkedMutableState = relationTasksChecked[idSelected.value]?.value?.getOrNull(index)

        if (checkedMutableState != null) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 8.dp, end = 16.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The add-task label makes the box use the CHECKED / NOT_CHECKED icons.
                StyledCheckBox(
                    checked = checkedMutableState,
                    type = R.string.action_add_task,
                    onCheckedChange = RelationTaskToggle(
                        relationTasksChecked,
                        idSelected,
                        index,
                        task,
                        relationTasksToAdd
                    )
                )
                Text(
                    modifier = Modifier
                        .padding(start = 8.dp)
                        .fillMaxWidth(0.95f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    text = task.name,
                    color = slateColor,
                    style = MaterialTheme.typography.body1
                )
            }
        }
    }
}
