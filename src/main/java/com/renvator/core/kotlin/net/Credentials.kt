/*
 * HttpUploadClient calls prepareRequest after setting its own headers and before writing the body.
 */
package com.renvator.core.kotlin.net

import java.net.HttpURLConnection

/**
 * Authorizes a request, typically by setting a header, before it is sent.
 */
interface Credentials {
    fun prepareRequest(connection: HttpURLConnection)
}
