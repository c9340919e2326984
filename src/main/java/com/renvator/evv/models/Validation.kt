/*
 * A server validation entry. PARSER builds it from four JSON string fields. isError is true only
 * when messageType is exactly "ERROR", so the match is case-sensitive.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Validation(
        val id: String,
        val name: String,
        val message: String,
        val messageType: String
) {

    val isError: Boolean
        get() = messageType == "ERROR"

    companion object {
        val PARSER = {helper: JsonHelper ->
            Validation(
                    helper.readString("id"),
                    helper.readString("name"),
                    helper.readString("message"),
                    helper.readString("messageType")
            )
        }
    }
}
