/*
 * Adds the payer query to a ParameterHelper when invoked. The recipient ids go in as a list, and
 * the adds chain onto each other's results.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class PayersParams(
        private val recipientIds: List<String>
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        // Recipient ids go under ids, with showAll off and active only.
        it.add("ids", recipientIds)
                .add("showAll", false)
                .add("active", true)
    }

}
