/*
 * Fills a ParameterHelper for a visit query over a date range, optionally narrowed to one
 * recipient. The bounds are added as given, with no check that fromDate precedes toDate.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

internal class AllVisitsParams(
        private val fromDate: Date,
        private val toDate: Date,
        private val recipientId: String?
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("start", fromDate)
        it.add("end", toDate)
        // A null recipientId passes null rather than an array with one id.
        it.add("recipientIds", recipientId?.let { id -> arrayOf(id) })
        // UNABLE_TO_COMPLETE visits are always excluded.
        it.add("excludeStatuses", arrayOf("UNABLE_TO_COMPLETE"))
    }

}
