/*
 * Converts dp to pixels; for example, 3 dp at density 2.625 is 7.875, which rounds to 8.
 */
package com.renvator.core.kotlin

import android.content.Context

object Utils {
    /**
     * Converts density-independent pixels to whole screen pixels, rounded to the nearest.
     */
    fun dpToPx(context: Context, dp: Int): Int =
        Math.round(dp * context.resources.displayMetrics.density)
}
