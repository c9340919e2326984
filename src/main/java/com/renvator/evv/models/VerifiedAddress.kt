/*
 * Holds five address parts privately, and toParameter is their only way out. It writes each part
 * under a key of the same name. No part is nullable, so none is sent as null.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper

class VerifiedAddress(
        private val city: String,
        private val state: String,
        private val zip: String,
        private val address1: String,
        private val address2: String
): Parameter {

    override fun toParameter(properties: ParameterHelper) {
        properties.add("city", city)
        properties.add("state", state)
        properties.add("zip", zip)
        properties.add("address1", address1)
        properties.add("address2", address2)
    }
}
