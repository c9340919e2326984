/*
 * Adds the physician search for one provider and recipient to a ParameterHelper when invoked.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class PhysiciansParams(
        private val providerId: String,
        private val recipientId: String,
        private val keyword: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        // These keys use uppercase ID, unlike providerId and recipientId in other builders.
        it.add("providerID", providerId)
        it.add("recipientID", recipientId)
        // Results are sorted by first name, then last name.
        it.add("sort", "firstName,lastName")
        it.add("visitSchedule", true)
        // keyword goes under pattern as given. An empty string is sent as it is, not dropped here.
        it.add("pattern", keyword)
    }

}
