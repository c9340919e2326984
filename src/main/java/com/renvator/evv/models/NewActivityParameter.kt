/*
 * Carries the fields of a new activity for a provider and user, and writes them into a
 * ParameterHelper as named request parameters.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

class NewActivityParameter(
    private val providerId: String,
    private val userId: String,
    private val activityCode: String,
    private val activityName: String,
    private val activityNotes: String,
    private val startDatetime: Date,
    private val endDatetime: Date
) : Parameter {

    /**
     * Adds each field under its key through chained add calls. The Date values are handed to add
     * without conversion.
     */
    override fun toParameter(properties: ParameterHelper) {
        properties
            .add("providerId", providerId)
            .add("userId", userId)
            .add("activityCode", activityCode)
            .add("activityName", activityName)
            .add("activityNotes", activityNotes)
            .add("activityNotes", activityNotes)
            .add("startDatetime", startDatetime)
            .add("endDatetime", endDatetime)
    }

}
