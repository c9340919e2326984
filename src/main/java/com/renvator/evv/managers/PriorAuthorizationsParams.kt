/*
 * Adds the prior-authorization search for one provider and recipient to a ParameterHelper when
 * invoked, narrowed by a keyword and a minimum end date.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class PriorAuthorizationsParams(
        private val providerId: String,
        private val recipientId: String,
        private val keyword: String,
        private val date: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("providerId", providerId)
        it.add("recipientId", recipientId)
        // Only authorizations that are NEW, USED or PARTIALLY_USED are requested.
        it.add("authorizationStatuses", arrayOf("NEW", "USED", "PARTIALLY_USED"))
        // keyword goes under pattern, the same key the physician search uses.
        it.add("pattern", keyword)
        // date is passed as a preformatted string, not a Date.
        it.add("minimumEndDate", date)
    }

}
