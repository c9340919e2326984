/*
 * Carries a procedure code in three forms: PARSER reads it from JSON, toParameter writes it into
 * request parameters, and the Parcelable methods pass it between Android components. writeToParcel
 * and Creator.createFromParcel must keep the same field order: id, shortDescription,
 * longDescription.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper

class ProcedureCode(val id: String, val shortDescription: String, val longDescription: String) : Parcelable, Parameter {


    override fun toParameter(properties: ParameterHelper) {
        properties
                .add("id", id)
                .add("shortDescription", shortDescription)
                .add("longDescription", longDescription)
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(shortDescription)
        parcel.writeString(longDescription)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProcedureCode> = Creator()

        val PARSER = { it: JsonHelper ->
            val shortDescription = it.readString("shortDescription")
            val longDescription = it.readString("longDescription")
            val id = it.readString("id")

            ProcedureCode(id, shortDescription, longDescription)
        }
    }

    class Creator : Parcelable.Creator<ProcedureCode> {
        override fun createFromParcel(parcel: Parcel): ProcedureCode {
            // The reads follow the order that writeToParcel writes in; !! throws if the parcel
            // holds a null string.
            return ProcedureCode(parcel.readString()!!, parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<ProcedureCode?> {
            return arrayOfNulls(size)
        }
    }
}
