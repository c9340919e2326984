/*
 * Date helpers that work in the device's default time zone and locale: they truncate the current
 * moment to midnight, find the start of the current week for a chosen weekday, shift dates by
 * fixed millisecond amounts and compare calendar fields. firstDayOfWeek relies on addDays for its
 * step back of a week.
 */
package com.renvator.evv.utils

import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object EvvDateUtils {
    const val DAYS_PER_WEEK = 7
    /**
     * Pattern yields four-digit year, two-digit month and day, joined by dashes.
     */
    val BIRTH_DAY_FORMATTER: DateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    /**
     * Despite the name, this pattern uses slashes in month/day/year order.
     */
    val BIRTH_DAY_FORMATTER_DASH: DateFormat = SimpleDateFormat("MM/dd/yyyy", Locale.US)

    val DATE_TIME_FORMATTER: DateFormat =
            SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Truncates the current moment to local midnight by zeroing all fields below the day.
     */
    fun today(): Date {
        val timeZone = TimeZone.getDefault()
        TimeZone.setDefault(timeZone)
        val currentCalendar = Calendar.getInstance(timeZone)
        currentCalendar[Calendar.HOUR_OF_DAY] = 0
        currentCalendar[Calendar.MINUTE] = 0
        currentCalendar[Calendar.SECOND] = 0
        currentCalendar[Calendar.MILLISECOND] = 0
        return currentCalendar.time
    }

    /**
     * Expects a Calendar weekday constant; e.g. if today is Wednesday and the locale week starts
     * Monday, passing Calendar.SUNDAY first resolves to the coming Sunday, which is later than
     * now, so seven days are subtracted.
     */
    fun firstDayOfWeek(firstDayOfWeek: Int): Date {
        val date = Calendar.getInstance()
        date[Calendar.HOUR_OF_DAY] = 0
        date.clear(Calendar.MINUTE)
        date.clear(Calendar.SECOND)
        date.clear(Calendar.MILLISECOND)

        val now = date.time

        // Setting DAY_OF_WEEK moves within the calendar's current week, which is defined by the
        // locale's first day of week, so the result can lie after today.
        date[Calendar.DAY_OF_WEEK] = firstDayOfWeek
        var startOfWeek = date.time

        // The requested weekday lies ahead of today, so step back into the current week
        if (now.time < startOfWeek.time) {
            startOfWeek = addDays(startOfWeek, -DAYS_PER_WEEK.toLong())
        }

        return startOfWeek
    }

    fun addDays(date: Date, days: Long): Date {
        // Adds a fixed 86,400,000 ms per day, e.g. days = 2 adds 172,800,000 ms; negative values
        // move backwards.
        return Date(date.time + days * 24 * 60 * 60 * 1000)
    }

    fun removeSeconds(date: Date, seconds: Long): Date {
        return Date(date.time - seconds * 1000)
    }

    fun removeMinutes(date: Date, minutes: Long): Date {
        return Date(date.time - minutes * 60 * 1000)
    }

    /**
     * Compares weekday, day of month and month as seen in the default time zone.
     */
    fun datesHaveSameDay(date1: Date, date2: Date): Boolean {
        val appCal = Calendar.getInstance()
        appCal.time = date1
        val currentCal = Calendar.getInstance()
        currentCal.time = date2
        return appCal[Calendar.DAY_OF_WEEK] == currentCal[Calendar.DAY_OF_WEEK] &&
                appCal[Calendar.DATE] == currentCal[Calendar.DATE] &&
                appCal[Calendar.MONTH] == currentCal[Calendar.MONTH]
    }
}
