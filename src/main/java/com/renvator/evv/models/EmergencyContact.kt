/*
 * Holds an emergency contact's name, phone number and relationship, read from JSON through PARSER
 * and written to and read from a Parcel.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class EmergencyContact(val name: String, val phoneNumber: String, val relationship: String) : Parcelable {
    companion object {
        val PARSER = { helper: JsonHelper -> EmergencyContact(helper.readString("name"), helper.readString("phoneNumber"), helper.readString("relationship")) }
        @JvmField
        val CREATOR = object : Parcelable.Creator<EmergencyContact> {
            override fun newArray(size: Int) = arrayOfNulls<EmergencyContact>(size)
            // Reads name, phone number and relationship in the same order writeToParcel writes
            // them, and each !! throws if that value was stored as null.
            override fun createFromParcel(parcel: Parcel) = EmergencyContact(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }
    }

    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(phoneNumber)
        parcel.writeString(relationship)
    }
}
