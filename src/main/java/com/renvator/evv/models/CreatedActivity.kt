/*
 * Carries the id of a newly created activity as an Entity that can pass through an Android Parcel
 * or be built from JSON by PARSER.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class CreatedActivity(override val id: String) : Entity, Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<CreatedActivity> {

            override fun createFromParcel(parcel: Parcel): CreatedActivity {
                // The !! throws if the parcel returns a null string, because id cannot be null.
                return CreatedActivity(parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<CreatedActivity?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Reads only the "id" field, so any other fields in the JSON are ignored.
         */
        val PARSER = { helper: JsonHelper ->
            CreatedActivity(helper.readString("id"))
        }
    }

}
