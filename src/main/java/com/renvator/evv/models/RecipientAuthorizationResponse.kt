/*
 * Carries the result of a recipient authorization lookup, a reported count plus the parsed
 * Authorization list, and can be passed between components as a Parcelable. The parcel holds
 * authorizationCount, then the list size, then each Authorization in sequence, and
 * createFromParcel reads them back in exactly that order. As a plain class rather than a data
 * class, instances compare by identity.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import kotlinx.parcelize.parcelableCreator

class RecipientAuthorizationResponse(

    val authorizationCount: Int,

    val authorizations: List<Authorization>

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // authorizationCount comes from the JSON field and is kept apart from authorizations.size,
        // which is written next and drives the read loop.
        dest.writeInt(authorizationCount)
        dest.writeInt(authorizations.size)

        for (value in authorizations) {
            value.writeToParcel(dest, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<RecipientAuthorizationResponse> = object : Parcelable.Creator<RecipientAuthorizationResponse> {
            override fun createFromParcel(source: Parcel): RecipientAuthorizationResponse {
                val authorizationCount = source.readInt()

                val authorizationsCount = source.readInt()

                val authorizations = ArrayList<Authorization>(authorizationsCount)

                for (index in 0 until authorizationsCount) {
                    // parcelableCreator finds the Authorization CREATOR, matching the
                    // writeToParcel call made for each element on the write side.
                    authorizations.add(parcelableCreator<Authorization>().createFromParcel(source))
                }

                return RecipientAuthorizationResponse(authorizationCount, authorizations)
            }

            override fun newArray(size: Int): Array<RecipientAuthorizationResponse?> {
                return arrayOfNulls(size)
            }
        }

        val PARSER: JsonHelper.() -> RecipientAuthorizationResponse = {
            RecipientAuthorizationResponse(
                authorizationCount = readInteger("authorizationCount"),
                authorizations = readList(Authorization.PARSER, "authorizations"))
        }
    }
}
