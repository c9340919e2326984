/*
 * Fills a ParameterHelper with the ids of the messages to delete; an empty list is added as it is.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class DeleteMessagesParams(
        private val ids: List<String>
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        // All ids go in one request as a single list.
        it.add("ids", ids)
    }

}
