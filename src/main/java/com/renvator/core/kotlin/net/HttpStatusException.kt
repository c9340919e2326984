/*
 * Carries a failed HTTP response to the caller. HttpUploadClient throws it with the body text and
 * the status code. Its helpers classify the failure by status or by body content, and
 * statusCodeDescription gives readable text for messages.
 */
package com.renvator.core.kotlin.net

import org.json.JSONException
import org.json.JSONObject
import java.net.HttpURLConnection

/**
 * A response whose status is not 2xx. [content] is the response body, and it is also the message,
 * so toString() shows it.
 */
class HttpStatusException(val content: String, val statusCode: Int) : Exception(content) {

    val isUnauthorized: Boolean
        /**
         * The property's getter would compile to isUnauthorized(), the same JVM name as the
         * function below, so the getter is renamed.
         */
        @JvmName("isUnauthorizedStatus") get() = statusCode == HttpURLConnection.HTTP_UNAUTHORIZED

    fun isUnauthorized(): Boolean = isUnauthorized

    fun isNotModified(): Boolean = statusCode == HttpURLConnection.HTTP_NOT_MODIFIED

    /**
     * The server's RESTEasy layer failed rather than the request itself, so the same request may
     * succeed when sent again.
     */
    val isRESTEASYError: Boolean
        get() = content.contains("RESTEASY")

    /**
     * The "exception" field of a JSON body, or null when the body has none.
     */
    val exceptionName: String?
        get() = try {
            // A JSON body that lacks the field, or holds it as an empty string, gives null. A body
            // that is not a JSON object throws JSONException and also gives null.
            JSONObject(content).optString("exception").takeIf { it.isNotEmpty() }
        } catch (e: JSONException) {
            null
        }

    /**
     * Codes not listed fall to the last branch, so 422 reads "HTTP status 422".
     */
    val statusCodeDescription: String
        get() = when (statusCode) {
            HttpURLConnection.HTTP_NOT_MODIFIED -> "Not Modified"
            HttpURLConnection.HTTP_BAD_REQUEST -> "Bad Request"
            HttpURLConnection.HTTP_UNAUTHORIZED -> "Unauthorized"
            HttpURLConnection.HTTP_FORBIDDEN -> "Forbidden"
            HttpURLConnection.HTTP_NOT_FOUND -> "Not Found"
            HttpURLConnection.HTTP_CONFLICT -> "Conflict"
            HttpURLConnection.HTTP_INTERNAL_ERROR -> "Internal Server Error"
            HttpURLConnection.HTTP_BAD_GATEWAY -> "Bad Gateway"
            HttpURLConnection.HTTP_UNAVAILABLE -> "Service Unavailable"
            HttpURLConnection.HTTP_GATEWAY_TIMEOUT -> "Gateway Timeout"
            else -> "HTTP status $statusCode"
        }
}
