/*
 * Holds the token fields that PARSER reads from the JSON keys access_token, token_type and
 * refresh_token.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class AccessToken constructor(
    val token: String, // "access_token"
    val tokenType: String, // "token_type"
    val refreshToken: String // "refresh_token"
) {

    companion object {

        val PARSER: (JsonHelper) -> AccessToken = {
            AccessToken(
                token = it.readString("access_token"),
                tokenType = it.readString("token_type"),
                refreshToken = it.readString("refresh_token")
            )
        }

    }

    /**
     * Builds a new OAuthCredentials on every read, passing the token type first, then the token
     * and the refresh token.
     */
    val credentials: OAuthCredentials
        get() = OAuthCredentials(tokenType, token, refreshToken)

}
