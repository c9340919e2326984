/*
 * Holds terms-of-use text and its effective and expiration dates, built from JSON by PARSER.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class TermsOfUse(
    val body: String,
    val effectiveDate: String,
    val expirationDate: String
) {
    companion object {
        /**
         * Reads all three fields as non-null strings under camelCase keys.
         */
        val PARSER: (JsonHelper) -> TermsOfUse = { jsonHelper ->
            TermsOfUse(
                body = jsonHelper.readString("body"),
                effectiveDate = jsonHelper.readString("effectiveDate"),
                expirationDate = jsonHelper.readString("expirationDate")
            )
        }
    }
}
