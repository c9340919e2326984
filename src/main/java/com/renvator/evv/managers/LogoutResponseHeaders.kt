/*
 * Adds one Bearer authorization header, built from the token, to a list of header name-value
 * pairs.
 */
package com.renvator.evv.managers

internal class LogoutResponseHeaders(private val token: String) : (MutableList<Pair<String, String>>) -> Unit {
    override fun invoke(headers: MutableList<Pair<String, String>>) {
        with(headers) {
            add(Pair("AUTHORIZATION", "Bearer $token"))
        }
    }
}
