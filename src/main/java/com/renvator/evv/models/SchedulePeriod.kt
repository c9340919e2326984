/*
 * Names the date windows a schedule can be filtered by. format turns each window into a localized
 * label, and toRange turns it into a Date range whose bounds EvvDateUtils computes relative to
 * today.
 */
package com.renvator.evv.models

import android.content.Context
import android.util.Range
import com.renvator.evv.R
import com.renvator.evv.utils.EvvDateUtils
import java.util.Date

enum class SchedulePeriod() {
    TODAY, LAST_WEEK, THIS_WEEK, NEXT_WEEK, RANGE_30_DAYS, LAST_45_DAYS;

    fun format(context: Context): String {
        val resourceId = when (this) {
            TODAY -> R.string.text_today
            LAST_WEEK -> R.string.text_last_week
            THIS_WEEK -> R.string.text_this_week
            NEXT_WEEK -> R.string.text_next_week
            // This period has no label resource, so format returns an empty string for it.
            RANGE_30_DAYS -> null
            LAST_45_DAYS -> R.string.last_45_days
        }
        return resourceId?.let { context.getString(it) } ?: ""
    }

    fun toRange(): Range<Date> {
        val today = EvvDateUtils.today()
        return when (this) {
            // The end is tomorrow's start pulled back through removeSeconds, so the range stops
            // short of the next day.
            TODAY -> Range(today, EvvDateUtils.removeSeconds(EvvDateUtils.addDays(today, 1), 1))
            LAST_WEEK -> {
                // The current week's start comes from firstDayOfWeek(1); last week begins 7 days
                // before it and, like THIS_WEEK and NEXT_WEEK, spans 7 days.
                val startOfWeek = EvvDateUtils.firstDayOfWeek(1)
                val start = EvvDateUtils.addDays(startOfWeek, -7)
                Range(start, EvvDateUtils.removeSeconds(EvvDateUtils.addDays(start, 7), 1))
            }
            THIS_WEEK -> {
                val startOfWeek = EvvDateUtils.firstDayOfWeek(1)
                Range(startOfWeek, EvvDateUtils.removeSeconds(EvvDateUtils.addDays(startOfWeek, 7), 1))
            }
            NEXT_WEEK -> {
                val nextWeek = EvvDateUtils.firstDayOfWeek(1)
                val start = EvvDateUtils.addDays(nextWeek, 7)
                Range(start, EvvDateUtils.removeSeconds(EvvDateUtils.addDays(start, 7), 1))
            }
            RANGE_30_DAYS -> {
                // Unlike the week periods, this window reaches 30 days back and 30 days forward
                // from today, making it 60 days wide.
                Range(EvvDateUtils.addDays(today, -30), EvvDateUtils.addDays(today, 30))
            }
            LAST_45_DAYS -> {
                // Starts 45 days back and ends one day past today after removeSeconds has been
                // applied.
                Range(EvvDateUtils.addDays(today, -45), EvvDateUtils.addDays(EvvDateUtils.removeSeconds(today, 1), 1))
            }
        }
    }
}
