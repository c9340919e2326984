/*
 * Represents a hypermedia link holding an href and a templated flag. PARSER builds it from JSON,
 * and Parcelable carries it between Android components. writeToParcel writes href and then the
 * flag, and CREATOR reads them back in the same order, so the two must change together.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class Link(val href: String, private val templated: Boolean) : Parcelable {


    override fun writeToParcel(dest: Parcel, flags: Int) {

        dest.writeString(href)
        // The flag is stored as 1 or 0, and CREATOR reads any nonzero value as true.
        dest.writeInt(if (templated) 1 else 0)

    }

    override fun describeContents(): Int {

        return 0
    }


    companion object {


        const val SELF = "self"


        val PARSER: (helper: JsonHelper) -> Link = { helper ->
            helper.run {
                Link(href = readString("href"), templated = readBoolean("templated"))
            }
        }

        @JvmField
        val CREATOR: Parcelable.Creator<Link> = object : Parcelable.Creator<Link> {
            override fun createFromParcel(parcel: Parcel) =
                    Link(parcel.readString()!!,parcel.readInt() != 0)

            override fun newArray(size: Int) = arrayOfNulls<Link>(size)

        }

    }
}
