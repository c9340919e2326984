package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

/**
 * Adds userId then recipientId as given; neither value is checked for being empty.
 */
internal class RecipientsAuthorizationsParams(private val userId: String, private val recipientId: String)
    : (ParameterHelper) -> Unit {
    override fun invoke(thisParams: ParameterHelper): Unit = with(thisParams) {
        add("userId", userId)
        add("recipientId", recipientId)
    }
}
