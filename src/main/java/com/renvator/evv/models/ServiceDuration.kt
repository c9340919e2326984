/*
 * Splits a count of seconds into hour, minute and second parts, and adds those parts back up to a
 * total.
 */
package com.renvator.evv.models

class ServiceDuration(val hours: Double, val minutes: Double, val seconds: Double) {
    companion object {

        private const val HOUR_IN_MINUTES = 60
        private const val MINUTE_IN_SECONDS = 60
        private const val HOUR_IN_SECONDS = MINUTE_IN_SECONDS * HOUR_IN_MINUTES

        /**
         * Hours and minutes stay fractional here. For example, 5400 gives 1.5 hours, 30.0 minutes
         * and 0.0 seconds. timeInSeconds cuts them down with toInt, giving 3600 + 1800 + 0 = 5400.
         */
        fun fromTimeInSeconds(timeInSeconds: Double): ServiceDuration {
            val hours = timeInSeconds / HOUR_IN_SECONDS
            val minutes = (timeInSeconds % HOUR_IN_SECONDS) / MINUTE_IN_SECONDS
            val seconds = timeInSeconds % MINUTE_IN_SECONDS
            return ServiceDuration(hours, minutes, seconds)
        }
    }

    fun timeInSeconds(): Double {
        val hoursInSeconds = hours.toInt() * HOUR_IN_SECONDS
        val minutesInSeconds = minutes.toInt() * MINUTE_IN_SECONDS
        return hoursInSeconds + minutesInSeconds + seconds
    }
}
