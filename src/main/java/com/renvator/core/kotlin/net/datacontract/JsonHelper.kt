/*
 * Reads typed values from a JSONObject by field name, turning absent or null fields into defaults
 * instead of exceptions. readObject and readList wrap nested objects in new helpers and hand them
 * to a parser function, so parsing recurses down the JSON tree. readDate accepts numbers, a
 * caller's format, epoch strings and a subset of ISO 8601 through parseIsoDate.
 */
package com.renvator.core.kotlin.net.datacontract

import org.json.JSONArray
import org.json.JSONObject
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reads the fields of one JSON object. A missing field and a JSON null read alike: "" for
 * readString, null for the nullable readers, 0 or the default for numbers and booleans, an empty
 * list for the list readers.
 */
class JsonHelper(private val json: JSONObject) {

    /**
     * isNull is true for both a missing field and a JSON null. Without this check, optString would
     * return the text "null" for a JSON null.
     */
    fun readString(name: String): String = if (json.isNull(name)) "" else json.optString(name, "")

    fun readNullableString(name: String): String? = if (json.isNull(name)) null else json.optString(name)

    /**
     * A numeric string such as "12" reads as 12; any other unreadable value gives 0.
     */
    fun readInteger(name: String): Int = json.optInt(name, 0)

    fun readLong(name: String): Long = json.optLong(name, 0L)

    /**
     * optDouble gives NaN for a value that is not a number, such as "abc", and the NaN becomes
     * null.
     */
    fun readDouble(name: String): Double? =
        if (json.isNull(name)) null else json.optDouble(name).takeUnless { it.isNaN() }

    fun readBoolean(name: String, defaultValue: Boolean = false): Boolean =
        if (json.isNull(name)) defaultValue else json.optBoolean(name, defaultValue)

    /**
     * A number is read as epoch milliseconds. A string is parsed with [format] when given,
     * otherwise as epoch milliseconds or ISO 8601 ("2024-05-01T09:30:00Z", with or without
     * fraction and offset, or a plain "2024-05-01"). A string that does not parse gives null.
     */
    fun readDate(name: String, format: DateFormat? = null): Date? {
        if (json.isNull(name)) return null
        val value = json.opt(name)
        if (value is Number) return Date(value.toLong())
        val text = value.toString().trim()
        if (text.isEmpty()) return null
        return try {
            if (format != null) {
                // DateFormat objects are not thread-safe, so a format shared between callers is
                // locked while it parses.
                synchronized(format) { format.parse(text) }
            } else {
                text.toLongOrNull()?.let { Date(it) } ?: parseIsoDate(text)
            }
        } catch (e: ParseException) {
            null
        }
    }

    fun <T> readObject(parser: (JsonHelper) -> T, name: String): T? =
        json.optJSONObject(name)?.let { parser(JsonHelper(it)) }

    /**
     * Every element must be a JSON object.
     */
    fun <T> readList(parser: (JsonHelper) -> T, name: String): List<T> {
        val array = json.optJSONArray(name) ?: return emptyList()
        // getJSONObject throws JSONException for an element that is not an object, and the
        // exception propagates out of readList.
        return (0 until array.length()).map { parser(JsonHelper(array.getJSONObject(it))) }
    }

    fun readStringList(name: String): List<String> {
        val array = json.optJSONArray(name) ?: return emptyList()
        // An element that is not a string reads as its text, so 5 gives "5".
        return (0 until array.length()).map { array.optString(it) }
    }

    fun readJsonArray(name: String): JSONArray? = json.optJSONArray(name)

    fun readJsonObject(name: String): JSONObject? = json.optJSONObject(name)

    companion object {
        private val isoDate = Regex("""(\d{4}-\d{2}-\d{2})(?:[T ](\d{2}:\d{2})(:\d{2})?(?:\.(\d+))?(Z|[+-]\d{2}:?\d{2})?)?""")

        private fun parseIsoDate(text: String): Date? {
            val match = isoDate.matchEntire(text) ?: return null
            val (date, time, seconds, fraction, zone) = match.destructured
            // A date with no time parses as midnight in the device's default time zone.
            if (time.isEmpty()) return SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(date)
            // SimpleDateFormat reads the fraction as a count of milliseconds, so it is cut or
            // padded to three digits; Z and +hh:mm become the +hhmm form it reads.
            val millis = fraction.take(3).padEnd(3, '0')
            // Take "2024-05-01T09:30Z": the seconds are missing, so ":00" is added, and the empty
            // fraction pads to "000", giving "2024-05-01T09:30:00.000". A fraction of "5" would
            // become "500", and "123456" would become "123".
            val normalized = "${date}T$time${seconds.ifEmpty { ":00" }}.$millis"
            return if (zone.isEmpty()) {
                // Without a zone, the time is read in the device's default time zone.
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US).parse(normalized)
            } else {
                val offset = if (zone == "Z") "+0000" else zone.replace(":", "")
                SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(normalized + offset)
            }
        }
    }
}
