package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

/**
 * Wraps the single integer that PARSER reads from the JSON field "count".
 */
class MessageCounter(val count: Int) {

    companion object {
        val PARSER: (helper : JsonHelper) -> MessageCounter = { MessageCounter(it.readInteger("count")) }
    }
}
