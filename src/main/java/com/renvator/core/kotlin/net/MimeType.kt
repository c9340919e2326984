/*
 * Wraps a content type string, with a shared instance for JSON.
 */
package com.renvator.core.kotlin.net

class MimeType(val contentType: String) {
    companion object {
        val json = MimeType("application/json")
    }
}
