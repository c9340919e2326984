/*
 * Fills a ParameterHelper for a request of one provider's activities, adding the provider id and a
 * fixed active filter.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class ActivitiesOfProviderParams(
        private val providerId: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("providerId", providerId)
        // Only active activities are requested; no caller can turn this filter off.
        it.add("active", true)
    }

}
