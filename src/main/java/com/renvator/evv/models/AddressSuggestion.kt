/*
 * Holds one address suggestion, which is only a PlacePrediction, and hands both Parcel writing and
 * reading to PlacePrediction, so the suggestion adds no bytes of its own. PARSER reads the nested
 * "placePrediction" object with PlacePrediction.PARSER and throws RequiredFieldException if that
 * gives null.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.os.Parcelable.Creator
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException

public data class AddressSuggestion(
    val placePrediction: PlacePrediction
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // Since nothing else is written, these bytes are exactly what PlacePrediction.CREATOR
        // reads in createFromParcel. A suggestion list in AddressLookUpResponse is therefore a run
        // of PlacePrediction payloads.
        placePrediction.writeToParcel(parcel, flags)
    }

    public companion object {

        @JvmField
        public val CREATOR: Creator<AddressSuggestion> = object : Creator<AddressSuggestion> {
            override fun createFromParcel(parcel: Parcel): AddressSuggestion {
                return AddressSuggestion(
                    PlacePrediction.CREATOR.createFromParcel(parcel)
                )
            }

            override fun newArray(size: Int): Array<AddressSuggestion?> {
                return arrayOfNulls(
                    size
                )
            }
        }

        public val PARSER:  (JsonHelper) -> AddressSuggestion = { json ->
            AddressSuggestion(
               placePrediction =  json.readObject(PlacePrediction.PARSER, "placePrediction") ?: throw RequiredFieldException("prediction")
            )

        }
    }
}
