package com.renvator.evv.managers

internal class LogoutResponseHeaders(private val token: String) : (MutableList<Pair<String, String>>) -> Unit {
    override fun invoke(thisHeaders: MutableList<Pair<String, String>>) {
        with(thisHeaders) {
            // The Bearer scheme is prefixed here, so pass the token without it.
            add(Pair("AUTHORIZATION", "Bearer $token"))
        }
    }
}
