/*
 * Acts as a function that adds the given user id and recipient id to a ParameterHelper, under the
 * names "userId" and "recipientId".
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class RecipientsAuthorizationsParams(private val userId: String, private val recipientId: String)
    : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("userId", userId)
        add("recipientId", recipientId)
    }
}
