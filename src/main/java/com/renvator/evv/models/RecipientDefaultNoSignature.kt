/*
 * Tells whether a recipient may default to having no signature, and with what reason. PARSER reads
 * it from JSON, and it is passed between components as a Parcelable. The parcel holds the flag as
 * an int, followed by the reason string.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

class RecipientDefaultNoSignature(

    val allowDefaultNoSignature: Boolean,

    val defaultNoSignatureReason: String?

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (allowDefaultNoSignature) 1 else 0)
        // The reason may be null; writeString accepts null, and createFromParcel reads it back
        // without a non-null assertion, so null survives the round trip.
        dest.writeString(defaultNoSignatureReason)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecipientDefaultNoSignature> = object : Parcelable.Creator<RecipientDefaultNoSignature> {
            override fun createFromParcel(source: Parcel): RecipientDefaultNoSignature {
                val allowDefaultNoSignature = source.readInt() != 0

                val defaultNoSignatureReason = source.readString()

                return RecipientDefaultNoSignature(allowDefaultNoSignature, defaultNoSignatureReason)
            }

            override fun newArray(size: Int): Array<RecipientDefaultNoSignature?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Any value other than exactly "1", such as "0" or "true", yields false.
         */
        val PARSER: JsonHelper.() -> RecipientDefaultNoSignature = {
            RecipientDefaultNoSignature(
                // the "allow" flag arrives as a string; only "1" means allowed
                allowDefaultNoSignature = readString("allow") == "1",
                defaultNoSignatureReason = readString("defaultNoSignatureReason"))
        }
    }
}
