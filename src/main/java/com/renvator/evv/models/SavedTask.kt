/*
 * Holds one saved task that can be passed between Android components as a Parcelable, and builds
 * it from JSON through PARSER. The companion's status strings, together with TASK_STATUS, let a
 * caller step a task through a three-status cycle. notes_2 flattens the notes into one display
 * string. Equality and hashing depend on taskId together with either status or done, so some
 * mutable fields take part in identity.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import kotlinx.parcelize.Parcelize

@Parcelize
data class SavedTask(override val id: String,
                     val taskId:String,
                     val code:String?,
                     val name: String,
                     val description: String,
                     var done: Boolean = false,
                     var active: Boolean,
                     var status: String = "",
                     var notes: List<CarePlanTaskNotes>,
                     val canBeDeleted : Boolean = false,
                     var isCheckedToAdd : Boolean = false,
                     var shouldBeVisible: Boolean = true,
                     var isDirty : Boolean = false): Parcelable, Entity{

    companion object {
        const val COMPLETED = "COMPLETED"
        const val NOT_COMPLETED = "NOT COMPLETED"
        const val REFUSED = "REFUSED"
        const val CHECKED = "CHECKED"
        const val NOT_CHECKED = "NOT_CHECKED"
        // Maps each status to the one that follows it
        val TASK_STATUS = mapOf(COMPLETED to REFUSED, REFUSED to NOT_COMPLETED, NOT_COMPLETED to COMPLETED)

        /**
         * Reads "id" into both id and taskId, and "name" into both name and description. Every
         * parsed task starts NOT_COMPLETED, not done, deletable, visible, unchecked and with no
         * notes.
         */
        val PARSER: (JsonHelper) -> SavedTask = {
            SavedTask(
                id = it.readString("id"),
                taskId = it.readString("id"),
                code = it.readString("csvTypeCode"),
                name = it.readString("name"),
                description = it.readString("name"),
                done = false,
                active = it.readBoolean("active"),
                status = NOT_COMPLETED,
                notes = listOf(),
                canBeDeleted = true,
                isCheckedToAdd = false,
                shouldBeVisible = true
            )
        }

    }

    val notes_2 get() : String {
        return try {
                if(notes.isNotEmpty()){
                    // Keeps only non-empty contents and joins them with the default ", "
                    // separator; for example, contents "a", "" and "b" give "a, b".
                    notes.filter { it.content.isNotEmpty() }.map { it.content }.joinToString {it}
                } else {
                    ""
                }
            } catch(e : Exception) {
                ""
            }
        }

    /**
     * Equality rests only on taskId plus status, or on done when both statuses are empty; id, name
     * and notes are ignored.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SavedTask

        // An empty status falls back to comparing done, and it only matches another empty status,
        // so a task with a status never equals one without.
        if (status.isEmpty()) {
            if (other.status.isNotEmpty() || done != other.done) return false
        } else {
            if (status != other.status) return false
        }
        if (taskId != other.taskId) return false

        return true
    }

    /**
     * Mirrors equals by hashing done when status is empty and status otherwise, so equal tasks
     * hash alike; changing status or done on a task held in a hash-based collection changes its
     * hash.
     */
    override fun hashCode(): Int {
        return (if (status.isEmpty()) {
            done.hashCode() * 31
        } else {
            status.hashCode() * 31
        }) + taskId.hashCode()
    }

}
