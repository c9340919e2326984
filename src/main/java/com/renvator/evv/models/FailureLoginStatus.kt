/*
 * Holds the outcome of a failed login, as read from JSON.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class FailureLoginStatus(
    val accountIsLocked: Boolean,
    val remainingLoginAttempts: Int,
    val errorName: String?
) {

    companion object {
        /**
         * locked defaults to false when absent, and error may come back null.
         */
        val PARSER: (JsonHelper) -> FailureLoginStatus = {
            FailureLoginStatus(
                it.readBoolean("locked", false),
                it.readInteger("remainingLoginAttempts"),
                it.readNullableString("error")
            )
        }
    }

}
