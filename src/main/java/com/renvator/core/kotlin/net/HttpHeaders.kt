/*
 * Standard request header names, so every request spells them the same way.
 */
package com.renvator.core.kotlin.net

object HttpHeaders {
    const val AUTHORIZATION = "Authorization"
    const val ACCEPT = "Accept"
    const val ACCEPT_CHARSET = "Accept-Charset"
}
