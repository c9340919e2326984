/*
 * Formats and parses dates of birth. Output can use the current locale's medium style, a fixed US
 * month/day/year form, or year-month-day for registration, and each passes through one private
 * helper that maps a null date to null. Parsing accepts either month/day/year or year-month-day.
 */
package com.renvator.evv.utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object UserUtils {

    private val DATE_OF_BIRTHS_FORMAT_LOCALE = arrayOf<DateFormat>(
        SimpleDateFormat("MM/dd/yyyy", Locale.US),
        SimpleDateFormat("yyyy-MM-dd", Locale.US)
    )

    private val DATE_OF_BIRTH_DEFAULT_LOCALE = SimpleDateFormat("MM/dd/yyyy", Locale.US)
    private val DOB_REGISTRATION_FORMAT = SimpleDateFormat("yyyy-MM-dd", Locale.US)

    /**
     * A new formatter is built on each read, so output follows Utils.currentLocale when it
     * changes.
     */
    private val dateOfBirthFormat: DateFormat
        get() = DateFormat.getDateInstance(DateFormat.MEDIUM, Utils.currentLocale)

    fun formatDateOfBirth(value: Date?): String? {
        val formatter: DateFormat = dateOfBirthFormat
        return formatDateOfBirth(value, formatter)
    }

    fun formatDateOfBirthWithDefaultLocale(value: Date?): String? {
        return formatDateOfBirth(value, DATE_OF_BIRTH_DEFAULT_LOCALE)
    }

    fun formatDOBRegistration(value: Date?): String? {
        return formatDateOfBirth(value, DOB_REGISTRATION_FORMAT)
    }

    private fun formatDateOfBirth(value: Date?, dateFormat: DateFormat): String? {
        return if (value != null) dateFormat.format(value) else null
    }

    fun parseDateOfBirth(value: String?): Date? {
        if (value == null) {
            return null
        }
        // Order matters: "03/04/2000" parses with the first format, while "2000-03-04" fails it at
        // the dash and succeeds with the second.
        for (format in DATE_OF_BIRTHS_FORMAT_LOCALE) {
            try {
                return format.parse(value)
            } catch (e: ParseException) {
                // try the next format
            }
        }
        // Reached only when neither format can parse the text.
        return null
    }

}
