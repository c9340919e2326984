/*
 * Models one note attached to a care plan task. PARSER reads it from JSON, and it is parcelled
 * either on its own or inline inside a CarePlanTask parcel. Like the task, it uses id as its only
 * identity for equals and hashCode, and toParameter sends all four fields.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper

data class CarePlanTaskNotes(
    override val id: String,
    val type: String,
    val content: String,
    val priority: String
) : Entity, Parcelable, Parameter {

    /**
     * toString gives priority, not content, so a note rendered through toString shows its priority
     * text.
     */
    override fun toString(): String {
        return priority.toString()
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    /**
     * Notes with the same id are equal even when their type, content or priority differ.
     */
    override fun equals(other: Any?): Boolean {
        return (other is CarePlanTaskNotes && this.id == other.id)
    }

    override fun toParameter(properties: ParameterHelper) {
        properties
            .add("id", id)
            .add("type", type)
            .add("content", content)
            .add("priority", priority)
    }

    companion object {

        /**
         * Values are read by key and then passed in constructor order (id, type, content,
         * priority), which differs from the order they are read.
         */
        val PARSER = { json: JsonHelper ->

            val id = json.readString("id")
            val content = json.readString("content")
            val priority = json.readString("priority")
            val type = json.readString("type")

            CarePlanTaskNotes(id, type, content, priority)
        }

        @JvmField
        val CREATOR: Parcelable.Creator<CarePlanTaskNotes> = Creator()
    }

    /**
     * Reads the four strings in writeToParcel's order. CarePlanTask.Creator calls this mid-stream,
     * so reading a different number of strings would shift everything written after the notes.
     */
    class Creator : Parcelable.Creator<CarePlanTaskNotes> {
        override fun createFromParcel(parcel: Parcel): CarePlanTaskNotes {
            // Each !! throws NullPointerException when a null string was written at that position.
            val id = parcel.readString()!!
            val type = parcel.readString()!!
            val content = parcel.readString()!!
            val priority = parcel.readString()!!

            return CarePlanTaskNotes(
                id,
                type,
                content,
                priority
            )
        }

        override fun newArray(size: Int): Array<CarePlanTaskNotes?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(type)
        dest.writeString(content)
        dest.writeString(priority)
    }
}
