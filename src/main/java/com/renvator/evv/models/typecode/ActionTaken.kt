package com.renvator.evv.models.typecode

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

/**
 * An action taken.
 *
 * @param id The id of this object
 * @param text The action taken
 */
class ActionTaken(var id: String, var text: String) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ActionTaken> {
            // Reads id then text, the same order writeToParcel writes them.
            override fun createFromParcel(parcel: Parcel) = ActionTaken(parcel.readString()!!, parcel.readString()!!)
            override fun newArray(size: Int): Array<ActionTaken?> = arrayOfNulls(size)
        }

        val EMPTY_ACTION_TAKEN = ActionTaken("", "")

        val PARSER = { json: JsonHelper -> ActionTaken(json.readString("id"),
                                                json.readString("description")) }
    }

    /**
     * Overrides the generic equals in order to compare two actions taken by their id
     */
    override fun equals(other: Any?): Boolean {
        // Equality uses only id, so two actions with the same id but different text are equal.
        if (other != null && other is ActionTaken) {
            return other.id == id
        }

        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
    }
}
