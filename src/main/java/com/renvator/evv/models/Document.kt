/*
 * Represents a document reference with an id, name, extension and file name. It is read from JSON
 * via PARSER, or as a list through LIST_PARSER, and from a Parcel via CREATOR.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Document(
        override val id: String,
        val name: String,
        val extension: String,
        val fileName: String
) : Entity, Parcelable {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<Document> {
            override fun createFromParcel(parcel: Parcel): Document {
                // Reads the four strings in the order writeToParcel writes them, and each !!
                // throws if its slot holds a null string.
                return Document(
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!,
                        parcel.readString()!!)
            }

            override fun newArray(size: Int) = arrayOfNulls<Document>(size)
        }

        val PARSER = { helper: JsonHelper -> Document(
                helper.readString("id"),
                helper.readString("name"),
                helper.readString("extension"),
                helper.readString("fileName")) }

        /**
         * Pairs PARSER with the "documents" key through ListResult.createParser.
         */
        val LIST_PARSER = ListResult.createParser(PARSER, "documents")
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(extension)
        parcel.writeString(fileName)
    }
}
