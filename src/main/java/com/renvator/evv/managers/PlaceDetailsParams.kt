/*
 * Adds a place-details query to a ParameterHelper when invoked: the place id and the mask list,
 * each under its own key.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class PlaceDetailsParams(
        private val placeId: String,
        private val maskList: List<String>
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("placeId", placeId)
        // maskList is sent under fieldMaskList as given, with no defaulting.
        it.add("fieldMaskList", maskList)
    }

}
