/*
 * Models an address that moves between JSON, request parameters and Android parcels. PARSER builds
 * one from a JSON object. toParameter writes most of its fields back out. writeToParcel and
 * Creator must agree on field order. Companion helpers create placeholder entries that carry
 * marker ids. The is* properties recognise those entries by their id, and in two cases by
 * internalType too.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import android.text.TextUtils
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.core.kotlin.or

/**
 * internalType is not read by PARSER or sent by toParameter. Only the parcel round trip carries
 * it, and it defaults to "".
 */
data class Address(override val id: String,
                   val coordinate: Coordinate?,
                   val address: String,
                   val address2: String?,
                   val city: String,
                   val state: String,
                   val zip: String,
                   val phoneNumber: String,
                   val phoneNumber2: String?,
                   val formattedPhoneNumber: String,
                   val primary: Boolean,
                   val addressType: String,
                   var internalType: String = "") : Entity, Parcelable, Parameter {


    companion object {
        val EMPTY_ADDRESS_TYPE = "EMPTY_ADDRESS"
        val UNKNOWN_ADDRESS_TYPE = "UNKNOWN_ADDRESS"
        val NEW_ADDRESS_TYPE = "NEW_ADDRESS"
        val NEW_START_ADDRESS_TYPE = "NEW_START_ADDRESS"
        val NEW_END_ADDRESS_TYPE = "NEW_END_ADDRESS"

        /**
         * The shared empty placeholder uses EMPTY_ADDRESS_TYPE as its id, so isEmpty is true for
         * it. Its internalType stays "".
         */
        val EMPTY_ADDRESS = Address(EMPTY_ADDRESS_TYPE, null, "EMPTY", null, "", "", "", "", "", "", false, "")

        fun getAddNewAddressOption(name: String): Address {
            return Address(NEW_ADDRESS_TYPE, null, name, null, "", "", "", "", "", "", false, "")
        }
        fun getUnknownAddressOption(name: String): Address {
            // The marker is set as both id and internalType. A copy made with a different id
            // therefore still reports isUnknown.
            return Address(UNKNOWN_ADDRESS_TYPE, null, name, null, "", "", "", "", "", "", false, "", UNKNOWN_ADDRESS_TYPE)
        }

        val PARSER: ((JsonHelper) -> Address) = { json ->
            val id = json.readString("id")
            val address = json.readString("address1")
            val address2 = json.readString("address2")
            val city = json.readString("city")
            val state = json.readObject(State.PARSER, "state")?.code ?: ""
            val zip = json.readString("zip")
            val phone1 = json.readString("phone1")
            val phone2 = json.readString("phone2")
            val formattedPhone = json.readString("formattedPhoneNumber")
            val latitude = json.readDouble("latitude")
            val longitude = json.readDouble("longitude")
            val primary = json.readBoolean("primary")
            val type = json.readString("addressType")
            var coordinate: Coordinate? = null
            if (latitude != null && longitude != null) {
                coordinate = Coordinate(latitude, longitude)
            }
            Address(id, coordinate, address, address2, city, state, zip, phone1, phone2, formattedPhone, primary, type)
        }

        /**
         * Built from PARSER with the key "addresses".
         */
        val LIST_PARSER = ListResult.createParser(PARSER, "addresses")

        @JvmField
        val CREATOR: Parcelable.Creator<Address> = Creator()

    }

    class State(val name: String, val code: String) {
        companion object {
            val PARSER: ((JsonHelper) -> State) = { json ->
                val name = json.readString("name")
                val code = json.readString("code")
                State(name, code)
            }
        }
    }

    class Creator : Parcelable.Creator<Address> {
        override fun createFromParcel(parcel: Parcel): Address {
            // Reads must follow writeToParcel exactly. The order is id, then a coordinate flag and
            // the coordinate, the text fields, primary as an int, addressType, then internalType.
            // The `!!` reads throw if a non-null field was written as null.
            return Address(
                parcel.readString()!!,
                if(parcel.readInt() == 0) null else Coordinate.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<Address?> {
            return arrayOfNulls(size)
        }

    }

    /**
     * Null or empty parts are skipped, and ", " is inserted only between parts that are kept. For
     * example, "12 Main St", null, "Springfield", state "IL" and zip "" give the region "IL" after
     * trim, and the result "12 Main St, Springfield, IL".
     */
    val description: String get() {
        val region = "$state $zip".trim()
        val parts = listOf(address, address2, city, region)

        return buildString {
            for (part in parts) {
                if (TextUtils.isEmpty(part)) continue
                if(this.isNotEmpty()) this.append(", ");
                this.append(part)
            }
        }
    }

    fun getFormattedPhone(): String {
        return or(formattedPhoneNumber, phoneNumber)
    }

    /**
     * isNew and isUnknown match on id or internalType. The start, end and empty checks look only
     * at id.
     */
    val isNew: Boolean get() = id == NEW_ADDRESS_TYPE || internalType == NEW_ADDRESS_TYPE
    val isUnknown: Boolean get() = id == UNKNOWN_ADDRESS_TYPE || internalType == UNKNOWN_ADDRESS_TYPE
    val isNewStartAddress: Boolean get() =  id == NEW_START_ADDRESS_TYPE
    val isNewEndAddress: Boolean get() =  id == NEW_END_ADDRESS_TYPE
    val isEmpty: Boolean get() = id == EMPTY_ADDRESS_TYPE

    /**
     * Either axis being exactly 0.0 counts as empty. So (0.0, 10.0) is empty, and so is a missing
     * coordinate.
     */
    fun coordinatesAreEmpty(): Boolean {
        if(coordinate == null) { return true }
        return (coordinate.longitude == 0.0 || coordinate.latitude == 0.0)
    }

    /**
     * Logs and any UI that calls toString show the formatted address rather than the data class
     * fields.
     */
    override fun toString(): String {
        return description
    }

    /**
     * id, formattedPhoneNumber, primary and internalType are not sent. Latitude and longitude are
     * passed as null when there is no coordinate.
     */
    override fun toParameter(properties: ParameterHelper) {
        properties.add("address1", address)
            .add("address2", address2)
            .add("city", city)
            .add("state", state)
            .add("zip", zip)
            .add("phone1", phoneNumber)
            .add("phone2", phoneNumber2)
            .add("latitude", coordinate?.latitude)
            .add("longitude", coordinate?.longitude)
            .add("addressType", addressType)
    }

    override fun describeContents(): Int {
        return 0;
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        // The 0/1 flag tells Creator whether coordinate bytes follow.
        if(coordinate == null) { dest.writeInt(0) }
        else {
            dest.writeInt(1)
            coordinate.writeToParcel(dest, flags)
        }

        dest.writeString(address)
        dest.writeString(address2)
        dest.writeString(city)
        dest.writeString(state)
        dest.writeString(zip)
        dest.writeString(phoneNumber)
        dest.writeString(phoneNumber2)
        dest.writeString(formattedPhoneNumber)

        // Creator reads any nonzero value as true.
        dest.writeInt(if(primary) 1 else 0)

        dest.writeString(addressType)
        dest.writeString(internalType)
    }
}
