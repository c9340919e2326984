/*
 * Note is an immutable record of a note tied to a recipient, and it can be built in two ways:
 * PARSER reads it from JSON, and Creator rebuilds it from an Android Parcel. writeToParcel and
 * createFromParcel must stay in step, writing and reading the same fields in the same order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import java.util.Date

data class Note(val providerId: String?,
                val visitId: String?,
                val recipientId: String,
                val recipientFullName: String,
                val createdTimestamp: Date?,
                val priority: String,
                val id: String,
                val type: String,
                val content: String,
                val userFullName: String,
                val userId: String,
                val username: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Parcel reads are positional, so this write order must match the read order in
     * createFromParcel field for field; swapping two lines on one side shifts values into the
     * wrong properties.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(providerId)
        out.writeString(visitId)
        out.writeString(recipientId)
        out.writeString(recipientFullName)
        // The Date is written as a Serializable, so a null timestamp comes back as null on the
        // read side.
        out.writeSerializable(createdTimestamp)
        out.writeString(priority)
        out.writeString(id)
        out.writeString(type)
        out.writeString(content)
        out.writeString(userFullName)
        out.writeString(userId)
        out.writeString(username)
    }

    class Creator : Parcelable.Creator<Note> {
        override fun createFromParcel(parcel: Parcel): Note {
            // Only the first two reads accept null; each later string read uses !!, so a null at
            // any of those positions throws NullPointerException.
            return Note(parcel.readString(),
                    parcel.readString(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readSerializable() as Date?,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Note?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        const val TYPE_ALERT = "Alert"

        @JvmField val CREATOR: Parcelable.Creator<Note> = Creator()

        /**
         * createdTimestamp is nullable on Note, yet a null from readDate here throws
         * NullPointerException because of the !!.
         */
        val PARSER: (JsonHelper) -> Note = { json ->
            Note(json.readString("providerId"), json.readString("visitId"),
                    json.readString("recipientId"), json.readString("recipientFullName"),
                    json.readDate("createdTimestamp")!!, json.readString("priority"),
                    json.readString("id"), json.readString("type"),
                    json.readString("content"), json.readString("userFullName"),
                    json.readString("userId"), json.readString("username"))
        }

        /**
         * Passes PARSER and the key "notes" to ListResult.createParser.
         */
        val LIST_PARSER = ListResult.createParser(PARSER, "notes")
    }
}
