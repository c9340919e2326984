/*
 * Builds the form fields for a KeyCloak password login by adding the configured client id and the
 * given user name and password to a ParameterHelper.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.Configuration

internal class LoginParams(private val config: Configuration.KeyCloak, private val userName: String, private val password: String)
    : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("client_id", config.clientId)
        add("username", userName)
        add("password", password)
        // The grant type is fixed at "password", whatever the credentials.
        add("grant_type", "password")
    }
}
