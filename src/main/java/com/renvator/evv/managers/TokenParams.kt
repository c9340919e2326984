/*
 * Builds KeyCloak token-request fields from the configured client id, client secret and redirect
 * URI, plus a grant type that the caller supplies.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.Configuration

internal class TokenParams(private val config: Configuration.KeyCloak, private val grantType: String, private val name: String, private val value: String)
    : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("client_id", config.clientId)
        add("client_secret", config.clientSecret)
        add("grant_type", grantType)
        // Both the key and the value of this field come from the constructor, so each instance can
        // send a differently named field.
        add(name, value)
        add("redirect_uri", config.redirectUri)
    }
}
