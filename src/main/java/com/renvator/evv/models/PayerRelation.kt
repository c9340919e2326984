/*
 * Pairs a payer id with its provider relations, parsed from JSON by PARSER or LIST_PARSER and
 * moved through Parcels by CREATOR. Each nested ProviderRelation is written by its own
 * writeToParcel and rebuilt by that class's CREATOR.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class PayerRelation(override val id: String, val providers: List<ProviderRelation>) : Entity,
    Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        // The count is written first so createFromParcel knows how many ProviderRelation records
        // follow; an empty list writes 0 and reads back as an empty list.
        parcel.writeInt(providers.size)
        for (relation in providers) {
            relation.writeToParcel(parcel, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PayerRelation> {
            override fun createFromParcel(parcel: Parcel): PayerRelation {
                val id = parcel.readString()!!
                return PayerRelation(
                    id,
                    MutableList(parcel.readInt()) { ProviderRelation.CREATOR.createFromParcel(parcel) }
                )
            }

            override fun newArray(size: Int): Array<PayerRelation?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER: (JsonHelper) -> PayerRelation = { j ->
            PayerRelation(
                j.readString("id"),
                j.readList(ProviderRelation.PARSER, "providers")
            )
        }

        /**
         * Reuses PARSER for each element, passing "payers" as the key to ListResult.createParser.
         */
        val LIST_PARSER = ListResult.createParser(PARSER, "payers")
    }
}
