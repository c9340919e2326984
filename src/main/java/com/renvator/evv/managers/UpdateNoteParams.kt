/*
 * Adds a note update to a ParameterHelper when invoked: the recipient, the content and type as
 * given, and a fixed priority.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class UpdateNoteParams(
        private val recipientId: String,
        private val content: String,
        private val type: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("recipientId", recipientId)
        it.add("content", content)
        it.add("type", type)
        // Priority is always sent as NORMAL on update; callers cannot change it.
        it.add("priority", "NORMAL")
    }

}
