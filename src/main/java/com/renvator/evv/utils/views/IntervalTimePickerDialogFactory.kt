/*
 * The factory works in minutes since midnight: it rounds the minimum up and the opening time down
 * to the step. It then builds a dialog whose minute wheel holds step indexes. The dialog converts
 * between index and minutes through minutesOf, pulls the picker back to the minimum on each
 * change, and gives the listener real minutes on the positive button.
 */
package com.renvator.evv.utils.views

import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.res.Resources
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.NumberPicker
import android.widget.TimePicker

/**
 * Time pickers whose minutes move in fixed steps (the activity screen uses 5 minutes) and which
 * can refuse times before a minimum.
 */
object IntervalTimePickerDialogFactory {

    /**
     * [intervalInMinutes] is the minute step. A [minHour] or [minMinute] of -1 means no minimum;
     * otherwise a time before minHour:minMinute (rounded up to the step) moves back up to it. The
     * listener gets the picked hour of day and minute.
     */
    fun getIntervalTimePickerDialog(
        context: Context,
        hourOfDay: Int,
        minute: Int,
        is24HourView: Boolean,
        intervalInMinutes: Int,
        minHour: Int,
        minMinute: Int,
        listener: (TimePicker, Int, Int) -> Unit
    ): TimePickerDialog {
        // With step 5, 9:07 is 547 minutes, which rounds up to 550 (9:10).
        val minimum = if (minHour == -1 || minMinute == -1) null
            else roundUp(minHour * 60 + minMinute, intervalInMinutes)
        // The picker opens on the step at or before the given time, and never before the minimum.
        var start = minOf(hourOfDay * 60 + minute, LAST_MINUTE_OF_DAY)
        // Steps down to the step: with step 5, 14:23 (863) becomes 860 (14:20). A step of 0 throws
        // ArithmeticException here.
        start -= start % intervalInMinutes
        if (minimum != null && start < minimum) start = minimum
        return IntervalTimePickerDialog(context, start / 60, start % 60, is24HourView,
            intervalInMinutes, minimum, listener)
    }

    private const val LAST_MINUTE_OF_DAY = 23 * 60 + 59

    /** Rounds up to the step, staying within the day. */
    private fun roundUp(minutes: Int, step: Int): Int {
        val rounded = (minutes + step - 1) / step * step
        // Past the end of the day it takes the last whole step instead. With step 5, 23:58 (1438)
        // rounds up to 1440, so the result is 1435 (23:55).
        return if (rounded > LAST_MINUTE_OF_DAY) LAST_MINUTE_OF_DAY / step * step else rounded
    }

    /**
     * The base class gets a null time-set listener; picks are delivered from onClick instead.
     */
    private class IntervalTimePickerDialog(
        context: Context,
        private val hourOfDay: Int,
        private val minute: Int,
        is24HourView: Boolean,
        private val interval: Int,
        private val minimum: Int?,
        private val listener: (TimePicker, Int, Int) -> Unit
    ) : TimePickerDialog(context, android.R.style.Theme_Holo_Light_Dialog_NoActionBar, null,
        hourOfDay, minute, is24HourView) {

        /**
         * Stays null if onCreate finds no TimePicker, which turns off the minimum check and the
         * positive-button handling below.
         */
        private var timePicker: TimePicker? = null
        /** The minute step the picker shows: [interval], or 1 if its minute wheel isn't found. */
        private var step = 1

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // super.onCreate builds the views first, so the search can run over the window's decor
            // view.
            val picker = window?.decorView?.let { findTimePicker(it) } ?: return
            timePicker = picker
            val minuteId = Resources.getSystem().getIdentifier("minute", "id", "android")
            val minuteWheel = picker.findViewById<NumberPicker>(minuteId) ?: return
            // The wheel holds step indexes (0, 1, 2...) shown as 00, 05, 10...
            minuteWheel.displayedValues = null
            // The old labels are dropped before the range shrinks and set again afterwards, so
            // labels and range never disagree.
            minuteWheel.minValue = 0
            // With step 5 the indexes run from 0 to 11, labelled 00 to 55.
            minuteWheel.maxValue = 60 / interval - 1
            minuteWheel.displayedValues =
                Array(60 / interval) { String.format("%02d", it * interval) }
            step = interval
            picker.hour = hourOfDay
            // The base dialog set real minutes, but the wheel needs an index, so 20 becomes 4 with
            // step 5.
            picker.minute = minute / interval
        }

        private fun findTimePicker(view: View): TimePicker? {
            if (view is TimePicker) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) {
                findTimePicker(view.getChildAt(i))?.let { return it }
            }
            return null
        }

        /**
         * Hour 9 with index 2 and step 5 gives 540 + 10 = 550.
         */
        private fun minutesOf(picker: TimePicker) = picker.hour * 60 + picker.minute * step

        override fun onTimeChanged(view: TimePicker, hourOfDay: Int, minute: Int) {
            // The minute argument is an index, so the time is read through minutesOf. With a 9:10
            // minimum, 9:05 is set back to hour 9, index 2; the change this triggers passes the
            // check and stops.
            val min = minimum ?: return
            if (timePicker == null || minutesOf(view) >= min) return
            view.hour = min / 60
            view.minute = min % 60 / step
        }

        override fun onClick(dialog: DialogInterface, which: Int) {
            val picker = timePicker
            if (which == DialogInterface.BUTTON_POSITIVE && picker != null) {
                // Clearing focus commits any value typed into a wheel before it is read.
                picker.clearFocus()
                val minutes = minutesOf(picker)
                listener(picker, minutes / 60, minutes % 60)
            } else {
                // Other buttons, and all buttons when no picker was found, take the base dialog's
                // handling.
                super.onClick(dialog, which)
            }
        }
    }
}
