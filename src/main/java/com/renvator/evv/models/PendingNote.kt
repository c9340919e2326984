/*
 * Holds a note waiting to be sent, which can be turned into request parameters through toParameter
 * or saved in a Parcel with CREATOR. The Parcel form also keeps lastTried, which toParameter never
 * sends.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

open class PendingNote(
    val recipientId: String,
    var content: String,
    val type: String,
    val visitId: String?,
    val providerId: String?,
    var lastTried: Date? = null
) : Parameter, Parcelable {
    /**
     * priority is always sent as "NORMAL", and no field holds it. visitId and providerId may be
     * null and are passed as they are.
     */
    override fun toParameter(properties: ParameterHelper) {
        properties.add("recipientId", recipientId)
        properties.add("content", content)
        properties.add("type", type)
        properties.add("visitId", visitId)
        properties.add("providerId", providerId)
        properties.add("priority", "NORMAL")
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recipientId)
        parcel.writeString(content)
        parcel.writeString(type)
        parcel.writeString(visitId)
        parcel.writeString(providerId)
        // lastTried goes through writeSerializable so a null Date can be written, and
        // createFromParcel casts it back to Date?.
        parcel.writeSerializable(lastTried)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PendingNote> {
            override fun createFromParcel(parcel: Parcel): PendingNote {
                // The first three strings use !!, so a Parcel with a null recipientId, content or
                // type throws here.
                return PendingNote(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readSerializable() as Date?
                )
            }

            override fun newArray(size: Int): Array<PendingNote?> {
                return arrayOfNulls(size)
            }
        }
    }
}
