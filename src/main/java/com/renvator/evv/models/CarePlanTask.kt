/*
 * Models one care plan task. PARSER builds it from JSON, toParameter writes it into a
 * ParameterHelper, and the Parcelable methods carry it between Android components. PARSER reads
 * each nested note with CarePlanTaskNotes.PARSER. writeToParcel writes each note inline with the
 * note's own writeToParcel, so the task's parcel layout contains the note layout. Identity rests
 * on id alone: equals and hashCode ignore every other field, so the mutable completed and status
 * can change without moving a task inside a HashSet or HashMap.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper

data class CarePlanTask(
    override val id: String,
    val taskId: String,
    val code: String?,
    val name: String,
    val description: String,
    var completed: Boolean,
    var status: String,
    val active: Boolean,
    val notes: List<CarePlanTaskNotes>
) : Entity, Parcelable, Parameter {

    /**
     * Anything that renders the task through toString shows its name, which PARSER may have filled
     * from description.
     */
    override fun toString(): String {
        return name.toString()
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Replaces the generated data-class equality, so two tasks with the same id but different
     * completed, status or notes are equal.
     */
    override fun equals(other: Any?): Boolean {
        return (other is CarePlanTask && this.id == other.id)
    }

    /**
     * Only these six fields are added; status, active and notes are not written to the parameters.
     */
    override fun toParameter(properties: ParameterHelper) {
        properties
            .add("id", id)
            .add("taskId", taskId)
            .add("code", code)
            .add("name", name)
            .add("description", description)
            .add("completed", completed)
    }

    /**
     * PARSER keeps description in its own field even when it also becomes the name: JSON with name
     * "" and description "Bathe" yields name "Bathe" and description "Bathe".
     */
    companion object {

        /**
         * A missing active flag defaults to true. Each note is read with CarePlanTaskNotes.PARSER.
         */
        val PARSER = { json: JsonHelper ->
            val name = json.readString("name")
            val description = json.readString("description")
            val taskStatus = json.readString("taskStatus")

            val id = json.readString("id")
            val taskId = json.readString("taskId")
            val code = json.readString("code")
            // An empty name falls back to the description
            val displayName = if (name.isNotEmpty()) name else description
            val completed = json.readBoolean("completed")
            val active = json.readBoolean("active", true)

            val status = if (taskStatus.isNotEmpty()) {
                // A non-empty taskStatus is kept as is; an empty one gives an empty status.
                taskStatus
            } else {
                ""
            }
            val notes: List<CarePlanTaskNotes> =
                json.readList(CarePlanTaskNotes.PARSER, "notes")

            CarePlanTask(
                id,
                taskId,
                code,
                displayName,
                description,
                completed,
                status,
                active,
                notes
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanTask> = Creator()
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing only one side shifts
     * and misreads every field that follows.
     */
    class Creator : Parcelable.Creator<CarePlanTask> {
        override fun createFromParcel(parcel: Parcel): CarePlanTask {
            // Each !! throws NullPointerException if a null string was written at that position;
            // only code is read as nullable.
            val id = parcel.readString()!!
            val taskId = parcel.readString()!!
            val code = parcel.readString()
            val name = parcel.readString()!!
            val description = parcel.readString()!!
            // Booleans travel as ints, and any nonzero value reads back as true.
            val completed = (parcel.readInt() != 0)
            val status = parcel.readString()!!
            val active = (parcel.readInt() != 0)
            // The count written before the notes tells how many note records follow, and it also
            // presizes the list.
            val noteLength = parcel.readInt()
            val notes: MutableList<CarePlanTaskNotes> = ArrayList(noteLength)
            for (index in 0 until noteLength) {
                notes.add(CarePlanTaskNotes.CREATOR.createFromParcel(parcel))
            }

            return CarePlanTask(
                id,
                taskId,
                code,
                name,
                description,
                completed,
                status,
                active,
                notes
            )
        }

        override fun newArray(size: Int): Array<CarePlanTask?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * Zero declares that the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(taskId)
        dest.writeString(code)
        dest.writeString(name)
        dest.writeString(description)
        dest.writeInt(if (completed) 1 else 0)
        dest.writeString(status)
        dest.writeInt(if (active) 1 else 0)
        // The count goes first so createFromParcel knows how many notes to read back.
        dest.writeInt(notes.size)
        for (note in notes) {
            note.writeToParcel(dest, flags)
        }
    }
}
