/*
 * Carries a modifier's id and its short and long descriptions. PARSER builds it from JSON, and
 * Parcelable passes it between Android components. writeToParcel and CREATOR must keep the same
 * field order of id, shortDescription, then longDescription, because parcels are read back by
 * position.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Modifier(val id: String, val shortDescription: String, val longDescription: String) : Parcelable {


    override fun writeToParcel(dest: Parcel, flags: Int) {

        // This order must match createFromParcel, which reads the three strings by position.
        dest.writeString(id)
        dest.writeString(shortDescription)
        dest.writeString(longDescription)

    }

    override fun describeContents(): Int {

        return 0
    }


    companion object {


        /**
         * Each field is read as a string from the JSON key of the same name.
         */
        val PARSER: (helper : JsonHelper) -> Modifier = { helper ->
            helper.run {
                Modifier(
                    id = readString("id"),
                    shortDescription = readString("shortDescription"),
                    longDescription = readString("longDescription")
                )
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Modifier> = object : Parcelable.Creator<Modifier> {
            override fun createFromParcel(parcel: Parcel) =
                    Modifier(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<Modifier>(size)

        }

    }
}
