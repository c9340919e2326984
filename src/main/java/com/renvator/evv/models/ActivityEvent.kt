/*
 * Models an activity record with a provider, times, texts and an active flag, built from JSON by
 * two parsers that read different key sets. Each parser is also wrapped in a list parser for its
 * own array key. The record moves between Android components as a Parcelable, so writeToParcel and
 * createFromParcel must handle the fields in the same order. Equality and hashing cover all ten
 * fields.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException
import java.util.Date

data class ActivityEvent constructor(
    override val id: String,
    override var startTime: Date?,
    override var endTime: Date?,
    override val provider: Provider,
    var name: String,
    var code: String,
    var notes: String,
    var updatedTimestamp: Date?,
    var createdTimestamp: Date?,
    var active: Boolean
): Entity, Parcelable, EventType  {

    companion object {

        /**
         * Reads fields in exactly the order writeToParcel writes them, and reads the nested
         * provider through Provider.CREATOR, so any change on one side must be mirrored on the
         * other.
         */
        @JvmField val CREATOR = object: Parcelable.Creator<ActivityEvent> {

            override fun createFromParcel(parcel: Parcel): ActivityEvent {
                // readString can return null, and the !! used below throws NullPointerException
                // for a null id, name, code or notes.
                val id: String? = parcel.readString()
                // readSerializable gives back null where a null Date was written, so the nullable
                // cast keeps missing times as null.
                val startTime: Date? = parcel.readSerializable() as Date?
                val endTime: Date? = parcel.readSerializable() as Date?
                val provider: Provider = Provider.CREATOR.createFromParcel(parcel)
                val name: String? = parcel.readString()
                val code: String? = parcel.readString()
                val notes: String? = parcel.readString()
                val updatedTimestamp: Date? = parcel.readSerializable() as Date?
                val createdTimestamp: Date? = parcel.readSerializable() as Date?
                val active: Boolean = (parcel.readInt()) != 0

                return ActivityEvent(
                    id = id!!,
                    startTime = startTime,
                    endTime = endTime,
                    provider = provider,
                    name = name!!,
                    code = code!!,
                    notes = notes!!,
                    updatedTimestamp = updatedTimestamp,
                    createdTimestamp = createdTimestamp,
                    active = active
                )
            }

            override fun newArray(i: Int): Array<ActivityEvent?> {
                return arrayOfNulls<ActivityEvent>(i)
            }

        }

        /**
         * This is one shared instance whose name, code, notes, times and flag are vars, so a
         * change made through any reference is seen by every user.
         */
        val EMPTY_ACTIVITY = ActivityEvent(
            id =  "",
            startTime = null,
            endTime = null,
            provider = Provider.EMPTY_PROVIDER,
            name = "",
            code = "",
            notes = "",
            updatedTimestamp = null,
            createdTimestamp = null,
            active = true
        )

        /**
         * Reads the activity-prefixed keys and the startDatetime and endDatetime times. A missing
         * provider object throws RequiredFieldException naming "provider" rather than building an
         * event without one.
         */
        val PARSER: (JsonHelper) -> ActivityEvent = {
            ActivityEvent(
                id = it.readString("id"),
                startTime = it.readDate("startDatetime"),
                endTime = it.readDate("endDatetime"),
                provider = it.readObject(Provider.IN_VISIT_PARSER, "provider")
                    ?: throw RequiredFieldException("provider"),
                code = it.readString("activityCode"),
                name = it.readString("activityName"),
                notes = it.readString("activityNotes"),
                updatedTimestamp = it.readDate("updatedTimestamp"),
                createdTimestamp = it.readDate("createdTimestamp"),
                active = it.readBoolean("active")
            )
        }

        /**
         * Unlike PARSER, this reads the plain "code" and "name" keys. It is private and only
         * reached through LIST_IN_ACTIVITY_PARSER.
         */
        private val IN_ACTIVITY_PARSER: (JsonHelper) -> ActivityEvent = {
            ActivityEvent(
                id = it.readString("id"),
                startTime = it.readDate("updatedTimestamp"),
                endTime = it.readDate("createdTimestamp"),
                provider = it.readObject(Provider.IN_VISIT_PARSER, "provider")
                    ?: throw RequiredFieldException("provider"),
                code = it.readString("code"),
                name = it.readString("name"),
                notes = it.readString("activityNotes"),
                updatedTimestamp = it.readDate("updatedTimestamp"),
                createdTimestamp = it.readDate("createdTimestamp"),
                active = it.readBoolean("active")
            )
        }

        /**
         * Applies PARSER to each element of the "userActivities" array.
         */
        val LIST_PARSER: (JsonHelper) -> ListResult<ActivityEvent> =
            ListResult.createParser(PARSER, "userActivities")

        /**
         * Applies IN_ACTIVITY_PARSER to each element of the "providerActivities" array.
         */
        val LIST_IN_ACTIVITY_PARSER: (JsonHelper) -> ListResult<ActivityEvent> =
            ListResult.createParser(IN_ACTIVITY_PARSER, "providerActivities")
    }

    /**
     * Yields only the name, so an event named "Bathing" prints as "Bathing" regardless of its
     * other fields.
     */
    override fun toString(): String {
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // The !is branch returns early, which lets other be smart-cast to ActivityEvent in the
        // assignment below.
        when (other) {
            !is ActivityEvent -> return false
        }

        val event: ActivityEvent = other
        // All ten fields must match; Date fields compare by their millisecond value through
        // Date.equals.
        if (id != event.id) return false
        if (startTime != event.startTime) return false
        if (endTime != event.endTime) return false
        if (provider != event.provider) return false
        if (name != event.name) return false
        if (code != event.code) return false
        if (notes != event.notes) return false
        if (updatedTimestamp != event.updatedTimestamp) return false
        if (createdTimestamp != event.createdTimestamp) return false
        if (active != event.active) return false

        return true
    }

    /**
     * Combines the same fields as equals with a multiplier of 31, so equal events always hash
     * equally. For example, two fields with hashes 2 and 3 give 31*2+3 = 65.
     */
    override fun hashCode(): Int {
        var result: Int = id.hashCode()
        // A null date contributes 0 to the hash.
        result = 31 * result + (startTime?.hashCode() ?: 0)
        result = 31 * result + (endTime?.hashCode() ?: 0)
        result = 31 * result + provider.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + code.hashCode()
        result = 31 * result + notes.hashCode()
        result = 31 * result + (updatedTimestamp?.hashCode() ?: 0)
        result = 31 * result + (createdTimestamp?.hashCode() ?: 0)
        result = 31 * result + (if (active) 1 else 0)

        return result
    }

    /**
     * Field order here must stay in step with createFromParcel, and flags are passed on unchanged
     * to the nested provider.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)
        out.writeSerializable(startTime)
        out.writeSerializable(endTime)
        provider.writeToParcel(out, flags)
        out.writeString(name)
        out.writeString(code)
        out.writeString(notes)
        out.writeSerializable(updatedTimestamp)
        out.writeSerializable(createdTimestamp)
        out.writeInt(if (active) 1 else 0)
    }
}
