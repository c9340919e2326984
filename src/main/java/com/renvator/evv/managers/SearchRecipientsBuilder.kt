/*
 * Puts the search keyword into a ParameterHelper as the "pattern" parameter.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class SearchRecipientsBuilder(private val keyword: String?) : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        // A null keyword and an empty keyword both go through addNull, so "pattern" is sent as an
        // explicit null.
        if (keyword.isNullOrEmpty()) {
            addNull("pattern")
        } else {
            add("pattern", keyword)
        }
    }
}
