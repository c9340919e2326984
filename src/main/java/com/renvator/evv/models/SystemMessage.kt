/*
 * Holds a message id and url that can be built from JSON by PARSER or passed between Android
 * components as a Parcelable, so writeToParcel and CREATOR must keep the same field order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class SystemMessage(val id: Int, val url: String) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(id)
        out.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SystemMessage> = object : Parcelable.Creator<SystemMessage> {
            override fun createFromParcel(parcel: Parcel): SystemMessage {
                // Reads the int id first and then the url string, the same order writeToParcel
                // wrote them.
                return SystemMessage(parcel.readInt(), parcel.readString()!!)
            }

            override fun newArray(size: Int): Array<SystemMessage?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER = { json: JsonHelper -> SystemMessage(json.readInteger("id"), json.readString("url")) }
    }
}
