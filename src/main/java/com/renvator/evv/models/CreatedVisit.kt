/*
 * Models a created visit with an id, optional start and end addresses and an optional internal id.
 * It is built either from JSON through PARSER or from a Parcel through CREATOR. writeToParcel and
 * createFromParcel must keep the same field order (id, start flag and address, end flag and
 * address, internalId), or each read lands on the wrong value.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class CreatedVisit(override val id: String, val startAddress: Address?, val endAddress: Address?, val internalId: String?) : Entity, Parcelable {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<CreatedVisit> {
            override fun createFromParcel(parcel: Parcel): CreatedVisit {
                // Arguments are evaluated left to right, which matches the write order. A zero
                // flag skips reading an address, so a null start address goes straight on to
                // reading the end flag.
                return CreatedVisit(
                        parcel.readString()!!,
                        if (parcel.readInt() == 0) null else Address.CREATOR.createFromParcel(parcel),
                        if (parcel.readInt() == 0) null else Address.CREATOR.createFromParcel(parcel),
                        parcel.readString())
            }

            override fun newArray(size: Int): Array<CreatedVisit?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER = { from: JsonHelper -> CreatedVisit(from.readString("id"),
                from.readObject(Address.PARSER, "startAddress"),
                from.readObject(Address.PARSER, "endAddress"),
                from.readString("internalId")) }
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // Each optional address is preceded by a presence flag (0 = null, 1 = present)
        if (startAddress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            startAddress.writeToParcel(parcel, flags)
        }
        if (endAddress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            endAddress.writeToParcel(parcel, flags)
        }
        parcel.writeString(internalId)
    }
}
