/*
 * Collects named request values and serializes them. Both outputs go through toJsonValue, which
 * maps each supported value to an org.json value. toUrlEncoded then turns the mapped value into
 * text. hasObject reports whether any value is nested.
 */
package com.renvator.core.kotlin.net.datacontract

import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.Date

/**
 * The named values of a request, kept in the order they were added, sent either as a JSON object
 * (toJson) or as a form/query string (toUrlEncoded).
 *
 * Values: strings, numbers, booleans, dates (as epoch milliseconds), enums (by name), Parameter
 * and ParameterHelper (as nested objects), JSONObject, JSONArray, maps, and lists or arrays of
 * any of these.
 */
class ParameterHelper {
    /**
     * Insertion order is the output order. Adding a name again replaces its value but keeps its
     * first position.
     */
    private val values = LinkedHashMap<String, Any?>()

    /**
     * A null value is kept and sent as JSON null.
     */
    fun add(name: String, value: Any?): ParameterHelper {
        values[name] = value
        return this
    }

    fun put(name: String, value: Any?): ParameterHelper = add(name, value)

    /**
     * A null value is left out.
     */
    fun addNullable(name: String, value: Any?): ParameterHelper {
        // A null value here also leaves any earlier value under the same name in place.
        if (value != null) values[name] = value
        return this
    }

    fun addNull(name: String): ParameterHelper = add(name, null)

    fun isEmpty(): Boolean = values.isEmpty()

    /**
     * True when a value is nested (object, map, list or array), which a form string cannot carry
     * as such.
     */
    fun hasObject(): Boolean = values.values.any {
        // Dates and enums do not count as nested, since each becomes a single number or name.
        it is Parameter || it is ParameterHelper || it is JSONObject || it is JSONArray ||
                it is Map<*, *> || it is Iterable<*> || it is Array<*>
    }

    fun toJson(): JSONObject = JSONObject().apply {
        // JSONObject.NULL is stored so the key stays in the output, because putting a plain null
        // would remove it.
        values.forEach { (name, value) -> put(name, toJsonValue(value)) }
    }

    /**
     * name=value pairs joined by &, both sides URL-encoded (UTF-8). Null values are left out, a
     * list gives one pair per element, and a nested object is sent as its JSON text.
     */
    fun toUrlEncoded(): String {
        val pairs = mutableListOf<String>()
        // For example, ids = listOf(1, 2) gives "ids=1&ids=2".
        values.forEach { (name, value) ->
            val elements = when (value) {
                is Iterable<*> -> value.toList()
                is Array<*> -> value.toList()
                else -> listOf(value)
            }
            elements.filterNotNull().forEach {
                // URLEncoder writes a space as +, so q = "a b" gives "q=a+b".
                pairs.add(encode(name) + "=" + encode(toUrlValue(it)))
            }
        }
        return pairs.joinToString("&")
    }

    companion object {
        private fun encode(text: String): String = URLEncoder.encode(text, "UTF-8")

        /**
         * Strings are sent unquoted. Anything else uses its JSON text, so true gives "true" and a
         * date gives its milliseconds as digits.
         */
        private fun toUrlValue(value: Any): String = when (val json = toJsonValue(value)) {
            is String -> json
            else -> json.toString()
        }

        /**
         * Enum is tested before the generic branches, so an enum sends its name. A Parameter fills
         * a fresh helper through toParameter, map keys become text, and anything not listed falls
         * back to toString.
         */
        private fun toJsonValue(value: Any?): Any = when (value) {
            null -> JSONObject.NULL
            is String, is Boolean, is Number, is JSONObject, is JSONArray -> value
            is Date -> value.time
            is Enum<*> -> value.name
            is ParameterHelper -> value.toJson()
            is Parameter -> ParameterHelper().also { value.toParameter(it) }.toJson()
            is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJsonValue(v)) } }
            is Iterable<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
            is Array<*> -> JSONArray().apply { value.forEach { put(toJsonValue(it)) } }
            else -> value.toString()
        }
    }
}
