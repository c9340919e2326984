/*
 * Fills a ParameterHelper for creating a note on a visit, copying the five constructor values
 * under keys of the same names and adding a fixed priority. All five are non-null Strings, so none
 * can be left out.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class CreateNoteParams(
        private val visitId: String,
        private val recipientId: String,
        private val providerId: String,
        private val content: String,
        private val type: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("visitId", visitId)
        it.add("recipientId", recipientId)
        it.add("providerId", providerId)
        it.add("content", content)
        it.add("type", type)
        // Priority is not a constructor argument; every note created here is sent as NORMAL.
        it.add("priority", "NORMAL")
    }

}
