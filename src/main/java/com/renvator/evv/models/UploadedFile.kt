/*
 * Holds the URL of an uploaded file, which can be built in two ways: from JSON through PARSER,
 * which reads the "url" key, or from a Parcel through Creator, which reads back the single string
 * that writeToParcel wrote.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class UploadedFile (
    val url: String
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) {
        parcel.writeString(url)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UploadedFile> = Creator()

        val PARSER = { it: JsonHelper ->
            UploadedFile(url = it.readString("url"))
        }
    }

    class Creator : Parcelable.Creator<UploadedFile> {
        override fun createFromParcel(parcel: android.os.Parcel) =
            UploadedFile(
                url = parcel.readString()!!
            )

        override fun newArray(count: Int) = arrayOfNulls<UploadedFile>(count)
    }
}
