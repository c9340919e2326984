/*
 * Adds a type-code lookup to a ParameterHelper, with the provider, a fixed "Provider" uiType and
 * an optional payer as the sublist.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class TypeCodeSublistParams(private val id: String, private val providerId: String, private val payerId: String?)  : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("typeCode", id)
        add("providerId", providerId)
        add("uiType", "Provider")
        // payerId can be null and is passed straight to add, not through addNull as in
        // SearchRecipientsBuilder.
        add("sublist", payerId)
    }
}
