/*
 * Predicate that is true when a SavedTask's taskId equals the stored id; VisitStartedRemoveTask
 * uses it with removeAll.
 */
package com.renvator.evv.composables.visit.visit_started

import com.renvator.evv.models.SavedTask

internal class VisitStartedTaskIdFilter(
    private val taskId: String
) : Function1<SavedTask, Boolean> {
    override fun invoke(it: SavedTask): Boolean {
        return it.taskId == taskId
    }
}
