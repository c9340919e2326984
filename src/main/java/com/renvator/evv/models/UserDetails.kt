/*
 * Builds a UserDetails from JSON. The required "additionalInfo" object becomes the user, alongside
 * the providers and uiTypes lists, and the language is pulled from the "configurations" array.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException
import org.json.JSONArray
import org.json.JSONObject

class UserDetails(val user: User, val providers: List<Provider>, val uiTypes: List<String>, val language: String?) {
    companion object {
        /**
         * A missing additionalInfo throws RequiredFieldException. A missing configurations array
         * is treated as empty, which leaves the language null.
         */
        val PARSER: (JsonHelper) -> UserDetails = {
            var language: String? = null
            val jsonArray = (it.readJsonArray("configurations") ?: JSONArray())
            if (jsonArray.length() > 0) {
                (0 until jsonArray.length())
                        .map { jsonArray.get(it) as JSONObject }
                        .mapNotNull { JsonHelper(it) }
                        .forEach {
                            // Only the LANGUAGE entry is used and other names are ignored; if
                            // LANGUAGE appears more than once, the last value wins.
                            when (it.readString("name")) {
                                "LANGUAGE" -> {
                                    language = it.readString("value")
                                }
                            }
                        }
            }
            UserDetails(
                    it.readObject(User.IN_USER_DETAILS_PARSER, "additionalInfo") ?: throw RequiredFieldException("additionalInfo"),
                    it.readList(Provider.IN_USER_PARSER, "providers"),
                    it.readStringList("uiTypes"),
                    language)
        }
    }
}
