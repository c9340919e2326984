/*
 * Holds the saved state of one care plan: its tasks, times, completion status and notes. It can be
 * passed between Android components through a Parcel. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order. Each list is preceded by its size and
 * each nullable number by a 0/1 presence flag. The JSON PARSER fills only the id and tasks and
 * leaves every other field blank or empty. Equality compares only the id, the done flag and the
 * two times.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.utils.isEqualTo
import kotlinx.parcelize.parcelableCreator
import java.util.Date

/**
 * Because equals and hashCode are overridden below, the data-class versions of them are replaced,
 * while copy and the component functions still cover every constructor field.
 */
data class SavedCarePlan(
    override val id: String,
    val name: String,
    val code: String,
    var done: Boolean,
    var statusDone: Int = 0,
    var startedTime: Date?,
    var endTime: Date?,
    var tasks: List<SavedTask>,
    val fullName: String,
    val modifierContainer: ModifierContainer,
    var durationInSeconds: Double? = null,
    val scheduledDurationInSeconds: Int? = null,
    var savedCarePlanNotes: MutableList<SavedCarePlanNote>
) : Parcelable, Entity {

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SavedCarePlan> = object : Parcelable.Creator<SavedCarePlan> {
            override fun createFromParcel(parcel: Parcel) = SavedCarePlan(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SavedCarePlan?>(size)
        }

        /**
         *  Parser that builds a saved care plan from JSON, reading only its id and tasks
         */
        val PARSER: (JsonHelper) -> SavedCarePlan = { parser ->
            SavedCarePlan(
                id = parser.readString("id"),
                name = "",
                code = "",
                done = false,
                statusDone = 0,
                startedTime = null,
                endTime = null,
                tasks = parser.readList(SavedTask.PARSER, "tasks"),
                fullName = "",
                modifierContainer = ModifierContainer("", "", null, null, null, null),
                durationInSeconds = null,
                scheduledDurationInSeconds = null,
                savedCarePlanNotes = emptyList<SavedCarePlanNote>().toMutableList()
            )
        }
    }

    /**
     * Returns the visit duration of this care plan in seconds, or 0 when it is unknown
     */
    fun visitDurationInSecondsNonNull(): Double {
        return durationInSeconds ?: 0.0
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; one mismatch would shift every
     * later read onto the wrong bytes.
     */
    private constructor(parcel: Parcel) : this(
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt() != 0,
        parcel.readInt(),
        parcel.readSerializable() as Date?,
        parcel.readSerializable() as Date?,
        arrayListOf<SavedTask>().apply {
            // The task count comes first; for example, a count of 2 means two SavedTask records
            // follow back to back.
            val size = parcel.readInt()

            for (i in 0 until size) {
                // parcelableCreator from kotlinx.parcelize looks up the creator generated for
                // SavedTask.
                val task = parcelableCreator<SavedTask>().createFromParcel(parcel)
                this.add(task)
            }
        },
        parcel.readString()!!,
        ModifierContainer.CREATOR.createFromParcel(parcel),
        if (parcel.readInt() == 0) null else parcel.readDouble(),
        if (parcel.readInt() == 0) null else parcel.readInt(),
        arrayListOf<SavedCarePlanNote>().apply {
            val size = parcel.readInt()

            for (i in 0 until size) {
                val savedCarePlanNote = SavedCarePlanNote.CREATOR.createFromParcel(parcel)
                this.add(savedCarePlanNote)
            }
        }
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(id)
            writeString(name)
            writeString(code)
            // Stored as 1 or 0 because the constructor turns the value back into a Boolean with !=
            // 0.
            writeInt(if (done) 1 else 0)
            writeInt(statusDone)
            writeSerializable(startedTime)
            writeSerializable(endTime)
            writeInt(tasks.size)

            tasks.forEach {
                it.writeToParcel(this, flags)
            }

            writeString(fullName)
            modifierContainer.writeToParcel(this, flags)
            // Writes the presence flag that the constructor checks before reading the value.
            durationInSeconds.let {
                if (it == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeDouble(it)
                }
            }

            scheduledDurationInSeconds.let {
                if (it == null) {
                    writeInt(0)
                } else {
                    writeInt(1)
                    writeInt(it)
                }
            }

            // Notes are written last, count first, to match the final block of the constructor.
            writeInt(savedCarePlanNotes.size)

            savedCarePlanNotes.forEach {
                it.writeToParcel(this, flags)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SavedCarePlan

        if (id != other.id) return false
        if (done != other.done) return false
        // The times are compared through isEqualTo instead of ==, and name, tasks and notes have
        // no effect on equality.
        if(!startedTime.isEqualTo(other.startedTime)) return false
        if(!endTime.isEqualTo(other.endTime)) return false
        return true
    }

    /** Only what equals compares exactly; the times match within seconds, so they are left out. */
    override fun hashCode(): Int {
        // For example, id "a" with done true gives 31 * "a".hashCode() + 1.
        var result = id.hashCode()
        result = 31 * result + (if (done) 1 else 0)
        return result
    }
}
