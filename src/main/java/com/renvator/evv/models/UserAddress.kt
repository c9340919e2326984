/*
 * Holds a postal address that can be sent as request parameters, passed between Android components
 * in a Parcel, and built from a user-details JSON object. toParameter writes each field under its
 * own key. writeToParcel and Creator.createFromParcel must keep the same five-string order. The
 * JSON parser takes the state from the code of a nested "stateBean" object rather than from a
 * plain string.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper

class UserAddress(val city: String?,
                  val state: String?,
                  val zip: String?,
                  val address1: String?,
                  val address2: String?) : Parcelable, Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("city", city)
        properties.add("state", state)
        properties.add("zip", zip)
        properties.add("address1", address1)
        // A null or empty address2 is sent through addNull, so "" and null produce the same
        // parameter.
        if(!address2.isNullOrEmpty()){
            properties.add("address2", address2)
        } else {
            properties.addNull("address2")
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * The order city, state, zip, address1, address2 must match the read order in
     * Creator.createFromParcel; a swap here would silently shuffle the fields.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(city)
        dest.writeString(state)
        dest.writeString(zip)
        dest.writeString(address1)
        dest.writeString(address2)
    }


    companion object {
        @JvmField
        val CREATOR = Creator()

        /**
         * The state is the code of the nested "stateBean" object parsed by Address.State.PARSER;
         * if that object is absent, the state is null.
         */
        val IN_USER_DETAILS_PARSER: (JsonHelper) -> UserAddress = {
            UserAddress(it.readString("city"),
                        it.readObject(Address.State.PARSER, "stateBean")?.code,
                        it.readString("zip"),
                        it.readString("address1"),
                        it.readString("address2"))
        }
    }

    class Creator : Parcelable.Creator<UserAddress> {
        override fun createFromParcel(parcel: Parcel): UserAddress {
            return UserAddress(parcel.readString(),
                               parcel.readString(),
                               parcel.readString(),
                               parcel.readString(),
                               parcel.readString())
        }

        override fun newArray(size: Int): Array<UserAddress?> {
            return arrayOfNulls(size)
        }

    }
}
