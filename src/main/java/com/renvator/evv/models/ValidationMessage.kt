/*
 * Pairs an overall valid flag with its Validation entries. PARSER reads the "messages" list with
 * Validation.PARSER.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class ValidationMessage(
        val valid: Boolean,
        var messages: List<Validation>
) {

    var haveMessages:Boolean = false
        get() {
            return messages.isNotEmpty()
        }

    /**
     * Recomputed from messages on every read, so it follows any reassignment. It is false for an
     * empty list and true once any entry is an error.
     */
    var haveError: Boolean = false
        get() {
            for (message in messages) {
                if (message.isError) {
                    return true
                }
            }
            return false
        }

    companion object {
        val PARSER: (JsonHelper) -> ValidationMessage = { helper ->
            ValidationMessage(
                    helper.readBoolean("valid"),
                    helper.readList(Validation.PARSER, "messages")
            )
        }
    }
}
