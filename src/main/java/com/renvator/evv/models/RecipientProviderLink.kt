/*
 * A recipient's link to a provider: primary-care name and phone, an optional care team list, care
 * record identifiers and a note. It is built in two ways: from JSON through PARSER, or from a
 * Parcel through CREATOR. writeToParcel writes the fields in exactly the order CREATOR reads them
 * back. The care team list is framed as a presence flag, then a count, then each entry.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class RecipientProviderLink(val providerId: String,
                            val pcpPhone: String?,
                            val pcpName: String?,
                            val careTeam: List<CareTeam>?,
                            val careRecordChartNumber: String?,
                            val careRecordClientId: String?,
                            val recipientNote: String?): Parcelable {

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<RecipientProviderLink> {
            override fun createFromParcel(source: Parcel): RecipientProviderLink {
                // providerId is read with !!, so a null string in that slot throws. Every read
                // must stay in the same order as writeToParcel.
                return RecipientProviderLink(source.readString()!!,
                source.readString(),
                source.readString(),
                // a zero flag marks a missing care team list
                if (source.readInt() == 0) null else {
                    // Each of the count entries is decoded by CareTeam.CREATOR. For example, two
                    // members arrive as flag 1, count 2, then two entries.
                    val count = source.readInt()
                    val list = ArrayList<CareTeam>(count)
                    for (i in 0..count-1) {
                        list.add(CareTeam.CREATOR.createFromParcel(source))
                    }

                    list
                },
                source.readString(),
                source.readString(),
                source.readString())
            }

            override fun newArray(size: Int): Array<RecipientProviderLink?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The chart number and client id JSON keys are spelled "carerecord..." with a lowercase r,
         * unlike the property names.
         */
        val PARSER = { json: JsonHelper ->
            RecipientProviderLink(json.readString("providerId"),
                    json.readString("pcpPhone"),
                    json.readString("pcpName"),
                    json.readList(CareTeam.PARSER, "careTeam"),
                    json.readString("carerecordChartNumber"),
                    json.readString("carerecordClientId"),
                    json.readString("recipientNote"))
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.let {
            it.writeString(providerId)
            it.writeString(pcpPhone)
            it.writeString(pcpName)

            // A non-null list writes 1, its size, then each entry. A null list writes only 0. An
            // empty list writes 1 and 0, so it reads back as an empty list rather than null.
            careTeam?.let { _ ->
                it.writeInt(1)
                it.writeInt(careTeam.count())
                careTeam.forEach { t ->
                    t.writeToParcel(it, flags)
                }
            } ?: run {
                it.writeInt(0)
            }

            // These three strings follow the care team block, matching the reader's final three
            // reads.
            it.writeString(careRecordChartNumber)
            it.writeString(careRecordClientId)
            it.writeString(recipientNote)
        }
    }
}
