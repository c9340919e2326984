/*
 * Fills a ParameterHelper for a password change without a username, mapping the old password to
 * actualPassword and the new one to newPassword. No value is checked here.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class ChangePasswordParams(
        private val oldPassword: String,
        private val password: String
) : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("actualPassword", oldPassword)
        it.add("newPassword", password)
        // The confirmation reuses the new password, so the two always match.
        it.add("newPasswordConfirmation", password)
    }

}
