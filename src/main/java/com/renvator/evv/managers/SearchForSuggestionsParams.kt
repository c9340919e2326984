/*
 * Adds a suggestion search to a ParameterHelper when invoked: the input text, a latitude and
 * longitude as Double values, and a fixed radius.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class SearchForSuggestionsParams(
        private val input: String,
        private val latitude: Double,
        private val longitude: Double
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("input", input)
        it.add("latitude", latitude)
        it.add("longitude", longitude)
        // The search radius is always 40000 around the given latitude and longitude.
        it.add("radius", 40000)
    }

}
