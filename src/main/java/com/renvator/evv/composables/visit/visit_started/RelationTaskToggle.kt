package com.renvator.evv.composables.visit.visit_started

import androidx.compose.runtime.MutableState
import com.renvator.evv.models.SavedTask

internal class RelationTaskToggle(
    private val relationTasksChecked: Map<String, MutableState<List<MutableState<Boolean>>>>,
    private val idSelected: MutableState<String>,
    private val taskIndex: Int,
    private val newTask: SavedTask,
    private val relationTasksToAdd: MutableMap<String, MutableList<SavedTask>>
) : Function0<Unit> {
    override fun invoke() {
        // Flips the checkbox at taskIndex for the selected plan; a plan with no entry fails at the
        // !! reads instead of being skipped.
        relationTasksChecked[idSelected.value]?.value?.get(taskIndex)?.value =
            !relationTasksChecked[idSelected.value]?.value?.get(taskIndex)!!.value
        // The task's flag mirrors the new checkbox state.
        newTask.isCheckedToAdd = relationTasksChecked[idSelected.value]?.value?.get(taskIndex)!!.value
        // The pending list for the selected care plan is updated in place and stored back.
        val list = relationTasksToAdd[idSelected.value]!!
        // Both branches keep the task visible; unchecking removes only the first matching entry.
        if (newTask.isCheckedToAdd) {
            newTask.shouldBeVisible = true
            list.add(newTask)
            relationTasksToAdd[idSelected.value] = list
        } else {
            newTask.shouldBeVisible = true
            list.remove(newTask)
            relationTasksToAdd[idSelected.value] = list
        }
    }
}
