/*
 * Sends a physician reference for a recipient: the recipient id at the top level, and the
 * physician's npi, id and names nested under refPhysician.
 */
package com.renvator.evv.models.parameters

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.Physician
import org.json.JSONObject

class PhysicianParameter(private val physician: Physician) : Parameter {
    override fun toParameter(properties: ParameterHelper) {
        properties.add("recipientId", physician.recipientId)
        // The nested object is built directly as a JSONObject instead of through another
        // Parameter.
        val physicianJSON = JSONObject()
        physicianJSON.put("npi", physician.npi)
        physicianJSON.put("id", physician.id)
        physicianJSON.put("firstName", physician.firstName)
        physicianJSON.put("lastName", physician.lastName)
        properties.add("refPhysician", physicianJSON)
    }
}
