/*
 * Holds a provider role's id and name, built either from the roleId and roleName JSON fields
 * through ROLES_PARSER or from a Parcel holding the two strings that writeToParcel writes.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class ProviderRole(
    override val id: String,
    val name: String
) : Parcelable, Entity {

    companion object {
        val ROLES_PARSER: (JsonHelper) -> ProviderRole = { json ->
            ProviderRole(
                json.readString("roleId"),
                json.readString("roleName")
            )
        }

        @JvmField
        val CREATOR: Parcelable.Creator<ProviderRole> = object : Parcelable.Creator<ProviderRole> {
            override fun createFromParcel(source: Parcel): ProviderRole? = ProviderRole(source)
            override fun newArray(size: Int): Array<ProviderRole?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads id then name, matching the write order; a null string in the Parcel throws at the
     * not-null assertion.
     */
    constructor(source: Parcel) : this(
        source.readString()!!,
        source.readString()!!
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(id)
        writeString(name)
    }
}
