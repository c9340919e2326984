/*
 * Holds one place record that is built from JSON by PARSER and passed between Android components
 * as a Parcelable. The address getters each pick, from addressComponents, the first entry whose
 * types include all the wanted tags, and return an empty string when none matches. writeToParcel
 * and Creator.createFromParcel must use the same field order: name, id, component count, each
 * component, location, then the two address strings. Nested AddressComponent and Location values
 * go through their own parcel methods and CREATORs.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException

data class PlaceDetails(
    val name: String,
    val id: String,
    val addressComponents: List<AddressComponent>,
    val location: Location,
    val adrFormatAddress: String,
    val shortFormattedAddress: String,
) : Parcelable {
    fun getAddressFromComponents() : String {
        // With streetNumber "12" and route "Main St" this gives "12 Main St". When both are
        // missing the result is a single space, not an empty string.
        return "$streetNumber $route"
    }

    fun getCoordinate() : Coordinate = Coordinate(location.latitude, location.longitude)

    fun getCity() : String {
        // containsAll lets a component typed ["locality", "political", "x"] still match. The first
        // match in list order wins.
        return addressComponents.find { it.types.containsAll(listOf("locality", "political")) }?.longText ?: ""
    }

    fun getState() : String {
        return addressComponents.find { it.types.containsAll(listOf("administrative_area_level_1", "political")) }?.longText ?: ""
    }

    private val streetNumber : String
        get() {
            return addressComponents.find { it.types.containsAll(listOf("street_number")) }?.longText ?: ""
        }

    private val route : String
        get() {
            // Unlike the other getters, route reads shortText rather than longText.
            return addressComponents.find { it.types.containsAll(listOf("route")) }?.shortText ?: ""
        }

    val zip : String
        get() {
            return addressComponents.find { it.types.containsAll(listOf("postal_code")) }?.longText ?: ""
        }

    /////////////////////////////////////////////////////////////////////////
    // Parcelable
    /////////////////////////////////////////////////////////////////////////

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(this.name)
        out.writeString(this.id)
        // Writing the count first is what tells createFromParcel how many components to read back
        // before location.
        out.writeInt(this.addressComponents.count())
        this.addressComponents.forEach { it.writeToParcel(out,flags) }
        this.location.writeToParcel(out, flags)
        out.writeString(this.adrFormatAddress)
        out.writeString(this.shortFormattedAddress)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PlaceDetails> = Creator()

        /**
         * Only location is checked here: a null from readObject raises RequiredFieldException. The
         * string and list fields take whatever readString and readList return.
         */
        val PARSER: (helper: JsonHelper) -> PlaceDetails = { helper ->
            PlaceDetails(
                name = helper.readString(JSON_KEY_NAME),
                id = helper.readString(JSON_KEY_ID),
                addressComponents = helper.readList(AddressComponent.PARSER, JSON_KEY_ADDRESS_COMPONENTS),
                location = helper.readObject(Location.PARSER, JSON_KEY_LOCATION)
                    ?: throw RequiredFieldException(JSON_KEY_LOCATION),
                adrFormatAddress = helper.readString(JSON_KEY_ADR_ADDRESS),
                shortFormattedAddress = helper.readString(JSON_KEY_SHORT_FORMATTED_ADDRESS),
            )
        }
    }

    class Creator : Parcelable.Creator<PlaceDetails> {
        override fun createFromParcel(parcel: Parcel): PlaceDetails {
            val name = parcel.readString()
            val id = parcel.readString()
            val componentCount = parcel.readInt()
            val addressComponents = ArrayList<AddressComponent>(componentCount)

            var componentsLeft = componentCount

            // Reads exactly componentCount components, so a count of zero or below leaves the list
            // empty. A count larger than what was written would misread the following location
            // bytes.
            while(componentsLeft > 0) {
                addressComponents.add(AddressComponent.CREATOR.createFromParcel(parcel))
                componentsLeft--
            }

            val location = Location.CREATOR.createFromParcel(parcel)
            val adrFormatAddress = parcel.readString()
            val shortFormattedAddress = parcel.readString()

            return PlaceDetails(
                name = name!!,
                id = id!!,
                addressComponents = addressComponents,
                location = location,
                adrFormatAddress = adrFormatAddress!!,
                shortFormattedAddress = shortFormattedAddress!!
            )
        }

        override fun newArray(size: Int): Array<PlaceDetails?> {
            return arrayOfNulls(size)
        }
    }
}

private const val JSON_KEY_ADDRESS_COMPONENTS = "addressComponents"
private const val JSON_KEY_ADR_ADDRESS = "adrFormatAddress"
private const val JSON_KEY_SHORT_FORMATTED_ADDRESS = "shortFormattedAddress"
private const val JSON_KEY_NAME = "name"
private const val JSON_KEY_ID = "id"
private const val JSON_KEY_LOCATION = "location"
