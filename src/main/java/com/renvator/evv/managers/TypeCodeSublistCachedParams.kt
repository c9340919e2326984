/*
 * Adds a type-code lookup to a ParameterHelper, with the provider, a fixed "Provider" uiType and
 * the payer as the sublist.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class TypeCodeSublistCachedParams(private val id: String, private val providerId: String, private val payerId: String) : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("typeCode", id)
        add("providerId", providerId)
        add("uiType", "Provider")
        // Here payerId is non-null, unlike in TypeCodeSublistParams.
        add("sublist", payerId)
    }
}
