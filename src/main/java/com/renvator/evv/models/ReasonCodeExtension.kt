/*
 * Holds one name, value and id triple attached to a ReasonCode, with Parcelable support and a JSON
 * PARSER. ReasonCode writes and reads these records inline within its own parcel, with no
 * per-record marker. The three strings must be written and read in the same order, because a
 * mismatch here would also misread every later field of the enclosing ReasonCode.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class ReasonCodeExtension(

    val name: String,

    val value: String,

    val id: String

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(value)
        dest.writeString(id)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ReasonCodeExtension> = object : Parcelable.Creator<ReasonCodeExtension> {
            override fun createFromParcel(source: Parcel): ReasonCodeExtension {
                val name = source.readString()!!

                val value = source.readString()!!

                val id = source.readString()!!

                return ReasonCodeExtension(name, value, id)
            }

            override fun newArray(size: Int): Array<ReasonCodeExtension?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER: JsonHelper.() -> ReasonCodeExtension = {
            ReasonCodeExtension(
                name = readString("name"),
                value = readString("value"),
                id = readString("id"))
        }
    }
}
