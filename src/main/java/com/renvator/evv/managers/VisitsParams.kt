/*
 * Adds the visit query for a date range to a ParameterHelper when invoked, optionally limited to
 * one recipient. The dates go in as Date objects, not as preformatted strings.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

internal class VisitsParams(
        private val fromDate: Date,
        private val toDate: Date,
        private val recipientId: String?
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("start", fromDate)
        it.add("end", toDate)
        // Without a recipientId, null is passed in place of a single-id array.
        it.add("recipientIds", recipientId?.let { id -> arrayOf(id) })
        // UNABLE_TO_COMPLETE visits are always excluded from results.
        it.add("excludeStatuses", arrayOf("UNABLE_TO_COMPLETE"))
    }

}
