package com.renvator.evv.models.typecode

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

/**
 * A reason.
 *
 * @param id The id of this object
 * @param text The reason
 */
class Reason(var id: String,
             var text: String,
             var category: String? = "",
             var requireComment:Boolean? = false) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Reason> {
            override fun createFromParcel(parcel: Parcel)
                = Reason(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString(),
                        if (parcel.readInt() == 0) null else parcel.readInt() != 0
                )
            override fun newArray(size: Int): Array<Reason?> = arrayOfNulls(size)
        }

        /**
         * Keeps the defaults: category "" and requireComment false.
         */
        val EMPTY_REASON = Reason("", "")

        /**
         * The JSON key description fills text.
         */
        val PARSER = { json: JsonHelper -> Reason(json.readString("id"),
                json.readString("description"),
                json.readString("category"),
                json.readBoolean("requireComment")) }
    }

    /**
     * Overrides the generic equals in order to compare two reasons by their id
     */
    override fun equals(other: Any?): Boolean {
        // Only id is compared; text, category and requireComment are ignored.
        if (other != null && other is Reason) {
            return other.id == id
        }

        return false
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeString(category)
        // A leading 1 marks a present value followed by the value itself; a single 0 marks null
        parcel.writeInt(requireComment?.let {
            parcel.writeInt(1)
            if (it) 1 else 0
        } ?: 0)
    }
}
