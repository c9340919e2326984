/*
 * Carries one recipient's signature image, signer, optional unable-to-sign reason and timestamp
 * through Android Parcels. writeToParcel and CREATOR.createFromParcel must agree on field order:
 * the byte array, then three strings, then a serializable Date.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import java.util.Date

class SignatureRecipientData(
    val signatureBitmap: ByteArray?,
    val recipientId: String,
    val signer: String,
    val unableToSignReason: String?,
    val timeStamp: Date?
) : Parcelable {

    /**
     * Returns zero because no field holds a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        // A null bitmap is written as a null array, and createByteArray reads it back as null.
        parcel.writeByteArray(signatureBitmap)
        parcel.writeString(recipientId)
        parcel.writeString(signer)
        parcel.writeString(unableToSignReason)
        parcel.writeSerializable(timeStamp)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<SignatureRecipientData> =
            object : Parcelable.Creator<SignatureRecipientData> {
                override fun createFromParcel(parcel: Parcel): SignatureRecipientData {
                    // Reads fields in the order they were written. The casts on recipientId and
                    // signer throw if the parcel holds null there. The reason and timestamp stay
                    // nullable.
                    return SignatureRecipientData(
                        parcel.createByteArray(),
                        parcel.readString() as String,
                        parcel.readString() as String,
                        parcel.readString(),
                        parcel.readSerializable() as Date?
                    )
                }

                override fun newArray(size: Int): Array<SignatureRecipientData?> {
                    return arrayOfNulls(size)
                }
            }
    }
}
