/*
 * Fills a ParameterHelper with a user id and a date range, as a parameter callback for a request
 * of that user's activities; the dates go in unchanged and their order is not checked.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

internal class ActivitiesParams(
        private val userId: String,
        private val fromDate: Date,
        private val toDate: Date
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("userId", userId)
        // Keys here are startDatetime and endDatetime, not start and end as in the visit builders.
        it.add("startDatetime", fromDate)
        it.add("endDatetime", toDate)
    }

}
