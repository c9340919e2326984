/*
 * Inflates its keys into itself, then walks the view tree once. Every view whose tag is a
 * one-character string gets a click listener that passes that character on.
 */
package com.renvator.evv.utils.pin

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.renvator.evv.R

/**
 * PIN keypad built from layout_numeric. Each key carries the character it sends in its tag:
 * '0'..'9' for the digits and 'b' for backspace.
 */
class NumericLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    fun interface OnNumberClickListener {
        fun onClick(number: Char)
    }

    /**
     * Read on every key press, so a listener set from another thread takes effect on the next
     * press.
     */
    @Volatile
    private var listener: OnNumberClickListener? = null

    init {
        // With attachToRoot set to true, the inflated keys become children of this layout, so the
        // walk below finds them.
        LayoutInflater.from(context).inflate(R.layout.layout_numeric, this, true)
        attachKeys(this)
    }

    private fun attachKeys(view: View) {
        val key = view.tag as? String
        // Views with another tag, or none, get no listener but are still searched.
        if (key != null && key.length == 1) {
            // The field is read at click time rather than captured, so later set or clear calls
            // reach keys that already exist.
            view.setOnClickListener { listener?.onClick(key[0]) }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                attachKeys(view.getChildAt(i))
            }
        }
    }

    fun setOnNumberClickListener(listener: OnNumberClickListener?) {
        this.listener = listener
    }

    /**
     * Key presses are ignored until a listener is set again.
     */
    fun disableClick() {
        listener = null
    }
}
