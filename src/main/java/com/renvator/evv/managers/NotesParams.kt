/*
 * A parameter builder used where a (ParameterHelper) -> Unit is expected; invoking it adds
 * recipientId to the helper under the same name.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

/**
 * Builds the note query, filtered only by recipientId.
 */
internal class NotesParams(
        private val recipientId: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("recipientId", recipientId)
    }

}
