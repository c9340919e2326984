/*
 * Holds one part of an address (long and short text, its type tags and a language code) and moves
 * it through an Android Parcel or builds it from JSON via a JsonHelper. Parcel values carry no
 * names, so writeToParcel and CREATOR must handle the fields one for one in the same order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.renvator.core.kotlin.net.datacontract.JsonHelper

public data class AddressComponent(
    val longText: String,
    val shortText: String,
    val types: List<String>,
    val languageCode: String
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The write order is longText, shortText, types, languageCode, and createFromParcel reads
        // them back in exactly that order.
        parcel.writeString(this.longText)
        parcel.writeString(this.shortText)
        parcel.writeStringList(this.types)
        parcel.writeString(this.languageCode)
    }

    public companion object {

        @JvmField
        public val CREATOR: Creator<AddressComponent> = object : Creator<AddressComponent> {
            override fun createFromParcel(parcel: Parcel): AddressComponent {
                // Each !! throws if a null was read at that spot; writeToParcel writes no nulls
                // here because all four fields are non-null.
                return AddressComponent(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.createStringArrayList()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<AddressComponent?> {
                return kotlin.arrayOfNulls(
                    size
                )
            }
        }
        public val PARSER:  (JsonHelper) -> AddressComponent = { json ->
            AddressComponent(
                json.readString("longText"),
                json.readString("shortText"),
                json.readStringList("types"),
                json.readString("languageCode")
            )

        }
    }
}
