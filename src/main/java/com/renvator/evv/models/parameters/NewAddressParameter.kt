/*
 * Builds the parameters for a new address from a verified address, coordinates, state, phone
 * number and provider id, and fills every other field with a fixed default.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.VerifiedAddress

class NewAddressParameter(
    private val verifiedAddress: VerifiedAddress,
    private val latitude : Double,
    private val longitude : Double,
    private val state : String,
    private val phoneNumber : String,
    private val providerId : String
) : Parameter {
    override fun toParameter(properties: ParameterHelper) {
          properties.add("originalAddress", verifiedAddress)
          // Address type and county are sent through addNullable as empty strings and are never
          // taken from the caller.
          properties.addNullable("addressType", "")
          properties.addNullable("county", "")
          properties.add("latitude", latitude)
          properties.add("longitude", longitude)
          properties.add("state", state)
          properties.add("phone1", phoneNumber)
          properties.add("phone2", "")
          // The second phone is empty, and both IVR flags and primary are always false for
          // addresses built here.
          properties.add("phone1Ivr", false)
          properties.add("phone2Ivr", false)
          properties.add("primary", false)
          properties.add("providerId", providerId)
          properties.add("uiType", "Provider")
          properties.add("allowCoordinates", true)

    }
}
