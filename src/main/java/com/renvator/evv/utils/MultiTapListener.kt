/*
 * Counts clicks, and a Runnable posted on the given Handler at the first click resets the count
 * when the window ends.
 */
package com.renvator.evv.utils

import android.os.Handler
import android.view.View

/**
 * Runs [action] once the view has been clicked [taps] times within [interval] milliseconds of
 * the first click of the series. A series that does not reach the count in time starts over.
 */
class MultiTapListener(
    private val handler: Handler,
    private val taps: Int,
    private val interval: Int,
    private val action: () -> Unit
) : View.OnClickListener {

    private var count = 0
    private val resetCount = Runnable { count = 0 }

    override fun onClick(view: View?) {
        if (count == 0) {
            handler.postDelayed(resetCount, interval.toLong())
        }
        count++
        if (count >= taps) {
            // Removing the pending reset keeps it from clearing the next series. A taps value of 1
            // or less fires on every click.
            handler.removeCallbacks(resetCount)
            count = 0
            action()
        }
    }
}
