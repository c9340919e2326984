/*
 * Runs a GET through ServiceBuilder and sorts the body by its JSON shape. Call authorize before
 * recognizeMixedResponse, since it changes the builder the request uses; it returns the same
 * instance so the two calls can be chained.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.Credentials
import com.renvator.core.kotlin.net.datacontract.ServiceBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * A GET whose answer may be a JSON array, a JSON object or plain text (Cloud2.Auth).
 */
class GetNetworkRequest<T>(url: String) {
    private val builder = ServiceBuilder(url)

    fun authorize(credentials: Credentials) = apply { builder.authorize(credentials) }

    /**
     * A JSON array gives an Array<String> of its items, a JSON object a JSONObject, anything else
     * the text as it came.
     */
    suspend fun recognizeMixedResponse(): Any? {
        val text = builder.getResponseAsync()
        // Only the first JSON value is read, and text that fails to parse is kept as text. A bare
        // number or quoted string is neither JSONArray nor JSONObject, so the raw text comes back:
        // 42 stays the String "42", while [1,2] gives an array of "1" and "2".
        return when (val value = try { JSONTokener(text).nextValue() } catch (e: JSONException) { text }) {
            is JSONArray -> Array(value.length()) { value.optString(it) }
            is JSONObject -> value
            else -> text
        }
    }
}
