/*
 * Wraps a list of address suggestions. In a Parcel they are stored as a count followed by each
 * suggestion's own payload, and rebuilt the same way. PARSER builds each element of the
 * "suggestions" JSON array with AddressSuggestion.PARSER.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException

public data class AddressLookUpResponse(
    val suggestions: List<AddressSuggestion>
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // The count comes first so createFromParcel knows how many suggestions to read back. For
        // two suggestions the Parcel holds the int 2, then two suggestion payloads back to back,
        // with no marker per element.
        parcel.writeInt(this.suggestions.size)
        this.suggestions.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    public companion object {

        @JvmField
        public val CREATOR: Creator<AddressLookUpResponse> = object : Creator<AddressLookUpResponse> {
            override fun createFromParcel(parcel: Parcel): AddressLookUpResponse {
                val size = parcel.readInt()
                val suggestions = ArrayList<AddressSuggestion>(size)
                repeat(size) {
                    suggestions.add(AddressSuggestion.CREATOR.createFromParcel(parcel))
                }
                return AddressLookUpResponse(
                    suggestions
                )
            }

            override fun newArray(size: Int): Array<AddressLookUpResponse?> {
                return kotlin.arrayOfNulls(
                    size
                )
            }
        }
        /**
         * If readList gives null, PARSER throws RequiredFieldException instead of producing an
         * empty list.
         */
        public val PARSER:  (JsonHelper) -> AddressLookUpResponse = { json ->
            AddressLookUpResponse(
               suggestions =  json.readList(AddressSuggestion.PARSER, "suggestions") ?: throw RequiredFieldException("sugestions")
            )

        }
    }
}
