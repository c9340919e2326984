/*
 * Holds a caregiver type as an id and description pair that can pass through an Android Parcel or
 * be built from JSON by PARSER. The parcel is written and read in the same order, id first and
 * description second, so changing one side means changing the other.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class CaregiverType(val id: String, val description: String) : Parcelable {

    /**
     * Returns only the description, so any display built from toString shows the text without the
     * id.
     */
    override fun toString(): String {
        return description
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(description)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<CaregiverType> = object : Parcelable.Creator<CaregiverType> {

            override fun createFromParcel(parcel: Parcel): CaregiverType {
                // The !! makes reading throw if either string comes back null from the parcel.
                return CaregiverType(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<CaregiverType?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER: (JsonHelper) -> CaregiverType = {
            CaregiverType(
                    it.readString("id"),
                    it.readString("description")
            )
        }
    }
}
