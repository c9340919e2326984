/*
 * Extension helpers on VisitServiceViewModel look up and rewrite its list of saved care plans, two
 * converters map between SavedCarePlan and CarePlan field by field, and a nullable Date comparison
 * treats close timestamps as equal. resetTaskStatus never edits a plan in place: it copies the
 * tasks, builds a new services list and hands it to setServices.
 */
package com.renvator.evv.utils

import android.content.Context
import com.renvator.evv.models.CarePlan
import com.renvator.evv.models.CarePlanTask
import com.renvator.evv.models.ProcedureCode
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.VisitServiceViewModel
import java.util.Date

/**
 * Uses first, so reading this throws NoSuchElementException when no saved plan has
 * currentCarePlanId.
 */
val VisitServiceViewModel.currentCarePlan: SavedCarePlan
    get() = this.services.first { it.id == this.currentCarePlanId }

/**
 * Marks every task of one care plan as done or not done, then replaces the services list through
 * setServices so the change goes through the view model.
 */
fun VisitServiceViewModel.resetTaskStatus(carePlanId: String, done: Boolean, context: Context) {
    // Throws NoSuchElementException if carePlanId matches no plan. Only the first plan with that
    // id has its tasks copied.
    this.services.first { it.id == carePlanId }.let { carePlan ->
        val savedTasks: List<SavedTask> = carePlan.tasks.map {
            it.copy(done = done)
        }
        // Every plan with a matching id, not just the first, receives the copied tasks. All other
        // plans pass through as the same objects.
        val updatedCarePlan: List<SavedCarePlan> = services.map {
            if (it.id == carePlanId)
                it.copy(tasks = savedTasks)
            else
                it
        }
        setServices(updatedCarePlan, context)
    }
}

/**
 * The plan's name and fullName become the short and long descriptions of the ProcedureCode, and
 * its code becomes that code's id. The saved notes list is not carried over.
 */
fun convertSavedCarePlansToCarePlans(savedCarePlans: List<SavedCarePlan>): List<CarePlan> {
    return savedCarePlans.map { savedCarePlan ->
        CarePlan(
            id = savedCarePlan.id,
            tasks = savedCarePlan.tasks.map { savedTask ->
                CarePlanTask(
                    id = savedTask.id,
                    taskId = savedTask.taskId,
                    code = savedTask.code,
                    name = savedTask.name,
                    description = savedTask.description,
                    completed = savedTask.done,
                    status = savedTask.status,
                    active = savedTask.active,
                    notes = savedTask.notes
                )
            },
            actualStartTime = savedCarePlan.startedTime,
            actualEndTime = savedCarePlan.endTime,
            procedureCode = ProcedureCode(
                id = savedCarePlan.code,
                shortDescription = savedCarePlan.name,
                longDescription = savedCarePlan.fullName
            ),
            completed = savedCarePlan.done,
            modifiers = savedCarePlan.modifierContainer,
            scheduledDurationInSeconds = savedCarePlan.scheduledDurationInSeconds
        )
    }
}

/**
 * Mirrors convertSavedCarePlansToCarePlans, except that savedCarePlanNotes always starts empty, so a
 * round trip drops it.
 */
fun convertCarePlansToSavedCarePlans(carePlans: List<CarePlan>): List<SavedCarePlan> {
    return carePlans.map { carePlan ->
        SavedCarePlan(
            id = carePlan.id,
            name = carePlan.procedureCode.shortDescription,
            code = carePlan.procedureCode.id,
            done = carePlan.completed,
            startedTime = carePlan.actualStartTime,
            endTime = carePlan.actualEndTime,
            tasks = carePlan.tasks.map { task ->
                SavedTask(
                    id = task.id,
                    taskId = task.taskId,
                    code = task.code,
                    name = task.name,
                    description = task.description,
                    done = task.completed,
                    active = task.active,
                    status = task.status,
                    notes = task.notes
                )
            },
            fullName = carePlan.procedureCode.longDescription,
            modifierContainer = carePlan.modifiers,
            scheduledDurationInSeconds = carePlan.scheduledDurationInSeconds,
            savedCarePlanNotes = mutableListOf()
        )
    }
}

/**
 * Returns false when the view model has no visit, because a null result is not equal to true.
 */
fun VisitServiceViewModel.isConflictWith(visit: Visit) = this.visit?.isRemotelyChanged(visit) == true

fun Date?.isEqualTo(target: Date?): Boolean {
    if (this == null && target == null) {
        return true
    }

    // If only one of them is null, they are not equal
    if (this == null || target == null) {
        return false
    }

    // Time with buffer of 3 seconds
    val date2TimeStartCutoff = target.time - 3000
    val date2TimeStopCutoff = target.time + 3000

    // The bounds are inclusive. With a target time of 10000 ms, a value from 7000 through 13000 ms
    // counts as equal, and 13001 ms does not.
    return !((this.time < date2TimeStartCutoff || this.time > date2TimeStopCutoff))
}
