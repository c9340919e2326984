/*
 * A LinearLayout that animates its horizontal translation through translateX, skipping requests
 * that would repeat the previous one or move nowhere.
 */
package com.renvator.evv.models

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.renvator.core.kotlin.translateX

class TranslatableLinearLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private var currentFrom: Float = 0.0f
    private var currentTo: Float = 0.0f
    private var isFirstTimeTranslated: Boolean = true

    fun performTranslationX(
        from: Float,
        to: Float,
        duration: Long
    ) {
        if (from == to) {
            return
        }
        // The first call always animates and records its endpoints; later calls animate only when
        // from or to differs from the last recorded pair.
        if (isFirstTimeTranslated) {
            currentFrom = from
            currentTo = to
            isFirstTimeTranslated = false
        } else if (from != currentFrom || to != currentTo) {
            currentFrom = from
            currentTo = to
        } else {
            return
        }
        translateX(
            view = this,
            from = currentFrom,
            to = currentTo,
            duration = duration
        )
    }
}
