/*
 * Represents a signature option with an id, display text and optional payer; it can be parceled
 * and parsed from JSON. The id also works as a code. NO_SIGNATURE_GATHERED, STAMP and
 * UNABLE_TO_SIGN each need no signature. Of these, only NO_SIGNATURE_GATHERED is left out of
 * doesNotRequireReason. The parcel methods and CREATOR must keep the same id, text, payer order.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Signer(var id: String, var text: String, var payer: String? = "") : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(text)
        parcel.writeString(payer)
    }

    val isNoSignatureGathered: Boolean
        get() = id == "NO_SIGNATURE_GATHERED"

    fun doesNotRequireSignature(): Boolean =
        listOf("NO_SIGNATURE_GATHERED", "STAMP", "UNABLE_TO_SIGN").contains(id)

    fun doesNotRequireReason(): Boolean =
        listOf("STAMP", "UNABLE_TO_SIGN").contains(id)

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Signer> = object : Parcelable.Creator<Signer> {

            override fun createFromParcel(parcel: Parcel): Signer {
                // Mirrors writeToParcel's order. A null id or text throws on the cast, while payer
                // may come back null.
                return Signer(parcel.readString() as String, parcel.readString() as String, parcel.readString())
            }

            override fun newArray(size: Int): Array<Signer?> {
                return arrayOfNulls(size)
            }
        }

        // Leaves payer at its default empty string; PARSER_SIGNERS also reads the payer field.
        val PARSER: (helper: JsonHelper) -> Signer = { helper ->
            Signer(
                helper.readString("id"),
                helper.readString("description")
            )
        }

        val PARSER_SIGNERS: (helper: JsonHelper) -> Signer = { helper ->
            Signer(
                helper.readString("id"),
                helper.readString("description"),
                helper.readString("payer")
            )
        }

        // Shared single instance whose fields are var, so any change to it is seen by every
        // holder.
        val EMPTY_SIGNER = Signer("", "")
    }
}
