/*
 * Represents an identified list of payer relations, parsed from JSON by handing each entry of the
 * payers array to PayerRelation.PARSER, and parcelled as the id, then a count, then each relation
 * in turn.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class PayerList(override val id: String, val payers: List<PayerRelation>) : Entity, Parcelable {
    companion object {
        val PARSER = { json: JsonHelper ->
            PayerList(json.readString("id"), json.readList(PayerRelation.PARSER, "payers"))
        }

        @JvmField val CREATOR: Parcelable.Creator<PayerList> = object : Parcelable.Creator<PayerList> {
            override fun createFromParcel(source: Parcel): PayerList {
                val id = source.readString()!!
                // The count written by writeToParcel says how many relations to read; each one is
                // restored by PayerRelation.CREATOR, which must consume exactly what
                // PayerRelation.writeToParcel wrote, or every later entry is read from the wrong
                // position.
                val size = source.readInt()
                val payers = ArrayList<PayerRelation>(size)
                for (i in 0 until size) {
                    payers.add(PayerRelation.CREATOR.createFromParcel(source))
                }
                return PayerList(id, payers)
            }

            override fun newArray(size: Int): Array<PayerList?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // Writing the size first lets CREATOR size the list up front and know where the relations
        // end.
        dest.writeInt(payers.size)
        for (relation in payers) {
            relation.writeToParcel(dest, flags)
        }
    }
}
