/*
 * Carries one note's text together with the ids of its saved care plan and its recipient. It is
 * parceled as three strings, written and read in the same order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable

/**
 * This is not a data class, so equals compares identity and two notes with the same text are still
 * different objects.
 */
class SavedCarePlanNote(
    val savedCarePlanId: String,
    val recipientId: String,
    var content: String
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SavedCarePlanNote> = object : Parcelable.Creator<SavedCarePlanNote> {
            override fun createFromParcel(parcel: Parcel) = SavedCarePlanNote(parcel)
            override fun newArray(size: Int) = arrayOfNulls<SavedCarePlanNote?>(size)
        }
    }

    /**
     * Reads in the same order writeToParcel writes; a null string read here fails on the !!.
     */
    private constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readString()!!,
            parcel.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(savedCarePlanId)
            writeString(recipientId)
            writeString(content)
        }
    }
}
