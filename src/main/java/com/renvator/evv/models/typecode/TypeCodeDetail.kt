/*
 * Carries one type-code entry, a numeric xmlTypeCode alongside five string fields, and can be
 * built from JSON via PARSER or restored from a Parcel via CREATOR. TypeCode embeds these entries
 * in its own parcel by calling writeToParcel and CREATOR.createFromParcel directly, so the field
 * order here is also part of TypeCode's parcel layout. Changing it on one side only would shift
 * every later read in the enclosing TypeCode.
 */
package com.renvator.evv.models.typecode

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class TypeCodeDetail(
        val category: String,
        val xmlTypeCode: Int,
        val description: String,
        val sublist: String,
        val csvTypeCode: String,
        val id: String
) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<TypeCodeDetail> {
            // Reads are positional and mirror writeToParcel: category, then xmlTypeCode via
            // readInt, then description, sublist, csvTypeCode and id as strings.
            override fun createFromParcel(parcel: Parcel) = TypeCodeDetail(
                    parcel.readString()!!,
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
            override fun newArray(size: Int): Array<TypeCodeDetail?> = arrayOfNulls(size)
        }

        val PARSER: (JsonHelper) -> TypeCodeDetail = { json -> TypeCodeDetail(
                json.readString("category"),
                json.readInteger("xmlTypeCode"),
                json.readString("description"),
                json.readString("sublist"),
                json.readString("csvTypeCode"),
                json.readString("id"))
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(category)
        parcel.writeInt(xmlTypeCode)
        parcel.writeString(description)
        parcel.writeString(sublist)
        parcel.writeString(csvTypeCode)
        parcel.writeString(id)
    }
}
