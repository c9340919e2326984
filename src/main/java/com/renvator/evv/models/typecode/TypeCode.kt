/*
 * Holds a named, identified list of type-code details that can be built from JSON via PARSER or
 * restored from an Android Parcel via CREATOR. The parcel layout is the detail count, then each
 * detail in its own layout, then name, then id, and writeToParcel and createFromParcel must keep
 * that same order.
 */
package com.renvator.evv.models.typecode

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class TypeCode(
        val typeCodeLists: List<TypeCodeDetail>,
        val name: String,
        val id: String
) : Parcelable {

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<TypeCode> {
            // The count read first drives repeat, so a count of 0 gives an empty list, and every
            // read after it depends on the details having been consumed in full.
            override fun createFromParcel(parcel: Parcel) = TypeCode(
                    mutableListOf<TypeCodeDetail>().apply { repeat (parcel.readInt()) {  add(TypeCodeDetail.CREATOR.createFromParcel(parcel)) } },
                    parcel.readString()!!,
                    parcel.readString()!!
            )
            override fun newArray(size: Int): Array<TypeCode?> = arrayOfNulls(size)
        }

        val PARSER: (JsonHelper) -> TypeCode = { json -> TypeCode(
                json.readList(TypeCodeDetail.PARSER, "typeCodeLists"),
                json.readString("name"),
                json.readString("id"))
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(typeCodeLists.size)
        typeCodeLists.forEach { it.writeToParcel(parcel, flags) }
        parcel.writeString(name)
        parcel.writeString(id)
    }
}
