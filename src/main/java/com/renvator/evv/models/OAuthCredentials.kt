package com.renvator.evv.models

import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.HttpHeaders
import java.net.HttpURLConnection

/**
 * Represents OAuth [Credentials].
 *
 * @property tokenType The type of OAuth token, e.g. `Bearer`.
 * @property token The actual token string used to make authenticated requests.
 * @property refreshToken The refresh token used to generate a new token after the current one expires.
 * @constructor Creates an instance of OAuth [Credentials] from the given data.
 */
class OAuthCredentials(val tokenType: String, val token: String, val refreshToken: String) : Credentials {
    /**
     * Builds the header from the type and the token, e.g. tokenType "Bearer" and token "abc" give
     * "Bearer abc". refreshToken is never sent.
     */
    override fun prepareRequest(connection: HttpURLConnection) {
        connection.setRequestProperty(HttpHeaders.AUTHORIZATION, "$tokenType $token")
    }

    override fun toString(): String {
        return "OAuthCredentials(tokenType=$tokenType)"
    }
}
