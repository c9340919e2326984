/*
 * Links a provider id to a list of SavedCarePlan entries, read from JSON or passed as a
 * Parcelable. The parcel holds the id, then a count, then each plan written by its own
 * writeToParcel, and Creator reads them back in that order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class ProviderRelation(override val id: String, val procedureCodes: List<SavedCarePlan>) : Entity, Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // The count tells createFromParcel how many plans to read back; a count of zero gives an
        // empty list.
        parcel.writeInt(procedureCodes.size)
        procedureCodes.forEach {
            it.writeToParcel(parcel, flags)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<ProviderRelation> = Creator()

        val PARSER = { it: JsonHelper ->
            ProviderRelation(it.readString("id"), it.readList(SavedCarePlan.PARSER, "procedureCodes"))
        }
    }

    class Creator : Parcelable.Creator<ProviderRelation> {
        override fun createFromParcel(parcel: Parcel): ProviderRelation {
            val id = parcel.readString()!!
            val procedureCodeCount = parcel.readInt()
            val procedureCodes = ArrayList<SavedCarePlan>(procedureCodeCount)

            for (i in 0 until procedureCodeCount) {
                // Each read must use exactly what the matching SavedCarePlan.writeToParcel wrote,
                // or every later plan is read out of line.
                procedureCodes.add(SavedCarePlan.CREATOR.createFromParcel(parcel))
            }

            return ProviderRelation(id, procedureCodes)
        }

        override fun newArray(size: Int): Array<ProviderRelation?> {
            return arrayOfNulls(size)
        }
    }
}
