/*
 * A WebView that tells a registered listener when a scroll change leaves its bottom edge exactly
 * at the end of the scrollable range. It also reports the scroll position as a fraction of the
 * content height.
 */
package com.renvator.evv.utils

import android.content.Context
import android.util.AttributeSet
import android.webkit.WebView

class ObservableWebView : WebView {
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    private var onScrollToBottomListener: OnScrollToBottomListener? = null

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        // Example: range 3000, height 1000 and scrollY 2000 fire the listener. The test is exact
        // equality, and the listener runs before the superclass handles the change.
        if (computeVerticalScrollRange() == (height + scrollY)) {
            onScrollToBottomListener?.onScrollToBottom()
        }

        super.onScrollChanged(l, t, oldl, oldt)
    }

    fun setOnScrollToBottomListener(listener: OnScrollToBottomListener?) {
        this.onScrollToBottomListener = listener
    }

    fun computeProgression(): Float {
        // Example: scrollY 500, top 0 and contentHeight 2000 give 0.25. A contentHeight of 0 makes
        // the float division return Infinity or NaN.
        return (scrollY - top) / contentHeight.toFloat()
    }

    interface OnScrollToBottomListener {
        fun onScrollToBottom()
    }
}
