/*
 * Fills a ParameterHelper for a password change that names the user explicitly, sending the old
 * password as actualPassword. Nothing is validated here, so empty or unchanged passwords go
 * through as given.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class ChangePasswordForRequiredActionsParams(
        private val username: String,
        private val oldPassword: String,
        private val password: String
) : (ParameterHelper) -> Unit {

    /**
     * Like ChangePasswordParams but also sends the username; confirmation always equals the new
     * password.
     */
    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("username", username)
        it.add("actualPassword", oldPassword)
        it.add("newPassword", password)
        it.add("newPasswordConfirmation", password)
    }

}
