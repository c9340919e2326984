/*
 * Adds the given message id to a ParameterHelper as an Int under the name "lastMessageRead".
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class SetLastMessageReadIdParams(private val id: Int) : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper) {
        with(params) {
            add("lastMessageRead", id)
        }
    }
}
