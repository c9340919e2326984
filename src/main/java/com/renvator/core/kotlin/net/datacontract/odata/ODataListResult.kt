/*
 * Holds a parsed list; createCreator turns an item parser into one that reads the JSON "value"
 * field.
 */
package com.renvator.core.kotlin.net.datacontract.odata

import com.renvator.core.kotlin.net.datacontract.JsonHelper

data class ODataListResult<T>(val items: List<T>) {
    companion object {
        fun <T> createCreator(parser: (JsonHelper) -> T): (JsonHelper) -> ODataListResult<T> {
            return { ODataListResult(it.readList(parser, "value")) }
        }
    }
}
