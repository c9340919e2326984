/*
 * Stores a latitude and longitude pair that can pass through an Android Parcel or be built from
 * JSON by PARSER.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class Coordinate(val latitude: Double, val longitude: Double) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeDouble(latitude)
        parcel.writeDouble(longitude)
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<Coordinate> {

            override fun createFromParcel(parcel: Parcel): Coordinate {
                // Kotlin evaluates arguments left to right, so latitude is read first, which
                // matches the write order in writeToParcel.
                return Coordinate(parcel.readDouble(), parcel.readDouble())
            }

            override fun newArray(size: Int): Array<Coordinate?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * A missing latitude or longitude becomes 0.0 instead of failing, so a JSON object with
         * neither field yields the point (0.0, 0.0).
         */
        val PARSER: (JsonHelper) -> Coordinate = {
            Coordinate(it.readDouble("latitude") ?: 0.0, it.readDouble("longitude") ?: 0.0)
        }
    }
}
