/*
 * PARSER exposes the constructor as a (JsonHelper) -> PageResult function, like Note.PARSER.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class PageResult(helper: JsonHelper) {
    companion object {
        val PARSER: (JsonHelper) -> PageResult = { json -> PageResult(json) }
    }
}
