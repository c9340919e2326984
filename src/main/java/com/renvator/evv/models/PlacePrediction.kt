/*
 * Pairs a place string with an AddressTextMatch. A PlacePrediction is built from JSON by PARSER,
 * or rebuilt from a Parcel by Creator. writeToParcel writes place first and then hands text to
 * AddressTextMatch.writeToParcel. createFromParcel must read the data back in that same order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException

data class PlacePrediction(
    val place: String,
    val text: AddressTextMatch
) : Parcelable {

    /////////////////////////////////////////////////////////////////////////
    // Parcelable
    /////////////////////////////////////////////////////////////////////////

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.place)
        this.text.writeToParcel(out, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlacePrediction> = Creator()

        /**
         * text is required: if readObject returns null, RequiredFieldException names the "text"
         * key. place is taken as readString returns it.
         */
        val PARSER: (helper: JsonHelper) -> PlacePrediction = { helper ->
            PlacePrediction(
                place = helper.readString(JSON_KEY_PLACE_NAME),
                text = helper.readObject(AddressTextMatch.PARSER, JSON_KEY_PLACE_TEXT)
                    ?: throw RequiredFieldException(JSON_KEY_PLACE_TEXT)
            )
        }
    }

    class Creator : Parcelable.Creator<PlacePrediction> {
        override fun createFromParcel(parcel: Parcel): PlacePrediction {
            val place = parcel.readString()
            val text = AddressTextMatch.CREATOR.createFromParcel(parcel)

            // place!! throws NullPointerException when the parcel held a null string.
            return PlacePrediction(
                place = place!!,
                text = text
            )
        }

        override fun newArray(size: Int): Array<PlacePrediction?> {
            return arrayOfNulls(size)
        }
    }
}

private const val JSON_KEY_PLACE_NAME = "place"
private const val JSON_KEY_PLACE_TEXT = "text"
