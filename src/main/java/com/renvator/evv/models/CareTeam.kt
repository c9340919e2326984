/*
 * Holds one care team member's name, attribute name, role and phone. PARSER reads them from JSON,
 * and the Parcelable methods write and read them field by field. Every field is nullable and is
 * read back from the parcel without null checks, so null values survive a round trip.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

/**
 * This is a plain class rather than a data class, with no equals or hashCode override, so two
 * instances compare by reference even when all fields match.
 */
class CareTeam(
    val memberName: String?,
    val attributeName: String?,
    val role: String?,
    val phone: String?
) : Parcelable {

    companion object {

        val PARSER = { json: JsonHelper ->
            val memberName = json.readString("memberName")
            val attributeName = json.readString("attributeName")
            val role = json.readString("role")
            val phone = json.readString("phone")

            CareTeam(
                memberName,
                attributeName,
                role,
                phone
            )

        }

        @JvmField
        val CREATOR: Parcelable.Creator<CareTeam> = Creator()
    }

    class Creator : Parcelable.Creator<CareTeam> {
        /**
         * The strings are read in the order writeToParcel writes them; all four are strings, so a
         * reordering on only one side would silently swap values, such as role and phone, rather
         * than fail.
         */
        override fun createFromParcel(source: Parcel): CareTeam {
            val memberName = source.readString()
            val attributeName = source.readString()
            val role = source.readString()
            val phone = source.readString()
            return CareTeam(
                memberName,
                attributeName,
                role,
                phone
            )
        }

        override fun newArray(size: Int): Array<CareTeam?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(memberName)
        dest.writeString(attributeName)
        dest.writeString(role)
        dest.writeString(phone)
    }
}
