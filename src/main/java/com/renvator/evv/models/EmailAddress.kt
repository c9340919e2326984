/*
 * Models an email address with a display name, parsed from JSON or written to and read from a
 * Parcel, and its text form prefers the display name.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class EmailAddress(val displayName: String, val email: String) : Parcelable {
    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<EmailAddress> {
            override fun createFromParcel(parcel: Parcel): EmailAddress {
                return EmailAddress(parcel.readString()!!, parcel.readString()!!)
            }

            override fun newArray(size: Int) = arrayOfNulls<EmailAddress>(size)
        }

        val PARSER = { helper: JsonHelper -> EmailAddress(helper.readString("displayName"), helper.readString("email")) }
    }

    override fun toString(): String {
        // An empty display name falls back to the email, while any non-empty one, even whitespace,
        // is returned as is.
        return if (TextUtils.isEmpty(displayName)) email else displayName
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // This write order must match the two reads in createFromParcel.
        parcel.writeString(displayName)
        parcel.writeString(email)
    }
}
