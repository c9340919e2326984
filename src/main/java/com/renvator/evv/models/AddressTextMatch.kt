/*
 * Holds a single text string from an address match. It is written to and read from a Parcel as one
 * string and built from the "text" JSON field.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.renvator.core.kotlin.net.datacontract.JsonHelper

public data class AddressTextMatch(
    val text: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(this.text)
    }

    public companion object {

        @JvmField
        public val CREATOR: Creator<AddressTextMatch> = object : Creator<AddressTextMatch> {
            override fun createFromParcel(parcel: Parcel): AddressTextMatch {
                // The !! throws NullPointerException if the Parcel held a null string here.
                // writeToParcel never writes one, because text is non-null.
                return AddressTextMatch(
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<AddressTextMatch?> {
                return kotlin.arrayOfNulls(
                    size
                )
            }
        }
        public val PARSER:  (JsonHelper) -> AddressTextMatch = { json ->
            AddressTextMatch(
                json.readString("text")
            )

        }
    }
}
