/*
 * Builds a physician record from a recipient link JSON whose physician details sit in a nested
 * "refPhysician" object, and moves it through Parcels with a reduced set of fields. The
 * no-argument constructor fills Patient with empty values. Both the JSON constructor and
 * createFromParcel start from it and then set fields.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Physician : Patient {
    lateinit var recipientId: String
    lateinit var npi: String
    var isPrimary: Boolean = false
    var activeLink: Boolean = false

    constructor() : super("", "", "", null, Sex.UNSPECIFIED, null, null, null, null, null, null)

    /**
     * Without "refPhysician" the record keeps only recipientId, with npi empty and both flags
     * false; isPrimary is read from the outer object only when the nested one exists.
     */
    constructor(json: JsonHelper) : this() {
        recipientId = json.readString("recipientId")

        val refPhysicianJson = json.readJsonObject("refPhysician")
        if (refPhysicianJson != null) {
            val jphysician = JsonHelper(refPhysicianJson)
            npi = jphysician.readString("npi")
            activeLink = jphysician.readBoolean("activeLink")
            update(jphysician)
            isPrimary = json.readBoolean("isPrimary")
        } else {
            npi = ""
            activeLink = false
        }
    }

    /**
     * A single int, the names and id, and the Physician fields are written. createFromParcel reads them back in the
     * same order, so both sides must stay in step.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
        parcel.writeString(id)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        // recipientId and npi are lateinit and unset after the no-argument constructor, so an
        // empty string is written in that case instead of throwing.
        parcel.writeString(if (::recipientId.isInitialized) recipientId else "")
        parcel.writeString(if (::npi.isInitialized) npi else "")
        parcel.writeInt(if (isPrimary) 1 else 0)
        parcel.writeInt(if (activeLink) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Physician> {
            override fun createFromParcel(parcel: Parcel): Physician {
                // Reads and discards the leading int written by writeToParcel. Patient fields
                // other than id and the names keep the no-argument constructor's empty values.
                parcel.readInt()
                val physician = Physician()
                physician.id = parcel.readString() ?: ""
                physician.firstName = parcel.readString() ?: ""
                physician.lastName = parcel.readString() ?: ""
                physician.recipientId = parcel.readString() ?: ""
                physician.npi = parcel.readString() ?: ""
                physician.isPrimary = parcel.readInt() != 0
                physician.activeLink = parcel.readInt() != 0
                return physician
            }

            override fun newArray(size: Int): Array<Physician?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER: (JsonHelper) -> Physician = { json ->
            Physician(json)
        }

        val LIST_PARSER = ListResult.createParser(PARSER, "recipientProviderRefPhysLinks")
    }
}
