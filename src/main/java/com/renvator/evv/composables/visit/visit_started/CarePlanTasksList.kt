package com.renvator.evv.composables.visit.visit_started

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Checkbox
import androidx.compose.material.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.viewmodels.VisitStartedViewModel

fun LazyListScope.CarePlanTasksList(
    visitStartedViewModel: VisitStartedViewModel,
    idSelected: MutableState<String>,
    relationTasksChecked: Map<String, MutableState<List<MutableState<Boolean>>>>,
    relationTasksToAdd: Map<String, List<SavedTask>>,
) {
    // Sorting by title keeps each index pointing at the same task across recompositions. With no
    // matching plan the list is empty and no rows are drawn.
    val tasks = visitStartedViewModel.allCarePlan
        .find { it.id == idSelected.value }
        ?.tasks
        ?.sortedBy { it.title }
        ?: emptyList()

    items(
        count = tasks.size
    ) { index ->
        val task = tasks[index]
        val context = LocalContext.current

        // Key stabile per lo stato del checkbox
        val taskStateKey = "${idSelected.value}_${task.title}_${index}"

        // The key combines plan id, title and index, so switching plans resets each checkbox to
        // its saved value, and tasks sharing a title keep separate states.
        val checkedMutableState = remember(taskStateKey) {
            mutableStateOf(task.checked)
        }


        // Keyed on the category only, so the resource lookup is skipped for rows of the same
        // category.
        val categoryColor = remember(task.category) {
            val categoryColorString = context.resources.getStringArray(R.array.colors_task_category)
                .find { it.startsWith(task.category.value) }
                ?.split(" - ")
                ?.lastOrNull()

            // The part after the last " - " is read as a color resource id. If no entry starts
            // with the category value, purple_700 is used.
            categoryColorString?.toInt() ?: R.color.purple_700
        }

        Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(6.dp))
                    .background(colorResource(categoryColor).copy(alpha = 0.6f)),
                verticalAlignment = Alignment.CenterVertically
            ) {
            
            // Checkbox semplificato
            Checkbox(
                checked = checkedMutableState.value,
                onCheckedChange = { newChecked ->
                    checkedMutableState.value = newChecked
                    visitStartedViewModel.updateSyncSavedCarePlanChecked(checkedMutableState, task, idSelected.value)
                },
                modifier = Modifier
                    .padding(4.dp, 0.dp)

            )
            
            // Titolo task con tonalpoint
            Text(
                modifier = Modifier
                    .padding(4.dp,0.dp)
                    .fillMaxWidth(0.95f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                text = task.title.tonalpoint().getCapitalizeFirst(),
                )
        }
        
        // Gestione relazioni tra task (non renderizza niente)
        LaunchedEffect(task.title, relationTasksChecked) {
            // The first element is a fresh state copied from task.checked. It is followed by any
            // states already registered under the oneToDue key.
            val checkedRelatedTaskList = task.category.oneToDue?.let { oneTwo ->
                listOf(mutableStateOf(task.checked)) +
                        (relationTasksChecked[oneTwo]?.value ?: emptyList())
            } ?: listOf(mutableStateOf(task.checked))

            task.category.oneToOne?.let { oneOne ->
                relationTasksToAdd[oneOne]?.forEach { taskOneOne ->
                    relationTasksChecked[oneOne]?.let { state ->
                        state.value = state.value + mutableStateOf(taskOneOne.checked)
                    }
                    // Every related task is passed each of the collected checked states.
                    checkedRelatedTaskList.forEach { checked ->
                        visitStartedViewModel.setCheckedOne(taskOneOne.anotherCheckedList, checked)
                    }
                }
            }
        }
    }
}
