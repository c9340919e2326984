/*
 * Carries whether a payer–provider link is active and whether each side may create visits. It is
 * built from JSON by PARSER or from a Parcel by CREATOR. Write and read order must match: two
 * strings, then three booleans stored as ints.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

/**
 * A thin relationship between the Payer and Provider.
 */
class PayerProviderLinkByProvider(
    val payerId: String,
    val providerId: String,
    val isActive: Boolean,
    val payerAllowedVisitCreation: Boolean,
    val providerAllowedVisitCreation: Boolean
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(payerId)
        parcel.writeString(providerId)
        // Each boolean becomes 1 or 0, and createFromParcel maps any nonzero int back to true.
        parcel.writeInt(if (isActive) 1 else 0)
        parcel.writeInt(if (payerAllowedVisitCreation) 1 else 0)
        parcel.writeInt(if (providerAllowedVisitCreation) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PayerProviderLinkByProvider> {
            override fun createFromParcel(parcel: Parcel): PayerProviderLinkByProvider {
                // Both ids go through !!, so a null string in the Parcel throws here.
                return PayerProviderLinkByProvider(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0,
                    parcel.readInt() != 0
                )
            }

            override fun newArray(size: Int): Array<PayerProviderLinkByProvider?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * Unlike "active", the visit-creation flags pass an extra argument, false for the payer
         * and true for the provider.
         */
        val PARSER: (JsonHelper) -> PayerProviderLinkByProvider = { j ->
            PayerProviderLinkByProvider(
                j.readString("payerId"),
                j.readString("providerId"),
                j.readBoolean("active"),
                j.readBoolean("payerAllowedVisitCreation", false),
                j.readBoolean("providerAllowedVisitCreation", true)
            )
        }
    }
}
