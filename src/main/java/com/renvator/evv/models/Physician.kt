package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Physician : Patient {
    lateinit var recipientId: String
    lateinit var npi: String
    var isPrimary: Boolean = false
    var activeLink: Boolean = false

    /**
     * The base Patient gets empty strings and nulls. The JSON constructor fills these later
     * through update.
     */
    constructor() : super("", "", "", null, Sex.UNSPECIFIED, null, null, null, null, null, null)

    constructor(json: JsonHelper) : this() {
        recipientId = json.readString("recipientId")

        val jectPhysician = json.readJsonObject("refPhysician")
        if (jectPhysician != null) {
            val jphysician = JsonHelper(jectPhysician)
            npi = jphysician.readString("npi")
            activeLink = jphysician.readBoolean("activeLink")
            // isPrimary is only read when refPhysician is present. Otherwise it stays false.
            update(jphysician)
            isPrimary = json.readBoolean("isPrimary")
        } else {
            npi = ""
            activeLink = false
        }
    }

    /**
     * Only a single int is written. createFromParcel reads it and returns a default Physician, so
     * both sides must stay in step.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(1)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<Physician> {
            override fun createFromParcel(parcel: Parcel): Physician {
                parcel.readInt()
                return Physician()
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
