/*
 * Adds the whole JSONArray to a ParameterHelper as the single value "configurationParameters", not
 * element by element.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

import org.json.JSONArray

internal class SetPreferredLanguageParams(private val arr: JSONArray) : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("configurationParameters", arr)
    }
}
