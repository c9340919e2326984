// Stands in for com.daimajia.swipe:library (AndroidSwipeLayout), which the package registry does
// not serve. Only what the app uses: the layout inflated from XML, whose first child (the bottom
// view, the row's actions) lies under its last child (the surface view); a swipe to the left
// uncovers the bottom view at the right edge; isSwipeEnabled turns swiping off.
package com.daimajia.swipe

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.customview.widget.ViewDragHelper

class SwipeLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var isSwipeEnabled = true

    /** How far the surface view is moved to the left: 0 when closed. */
    private var surfaceOffset = 0

    private val bottomView: View? get() = if (childCount > 1) getChildAt(0) else null
    private val surfaceView: View? get() = if (childCount > 0) getChildAt(childCount - 1) else null
    private val bottomWidth: Int get() = bottomView?.measuredWidth ?: 0

    private val dragHelper: ViewDragHelper = ViewDragHelper.create(this, object : ViewDragHelper.Callback() {
        override fun tryCaptureView(child: View, pointerId: Int): Boolean =
            isSwipeEnabled && child === surfaceView

        override fun getViewHorizontalDragRange(child: View): Int = bottomWidth

        override fun clampViewPositionHorizontal(child: View, left: Int, dx: Int): Int =
            left.coerceIn(paddingLeft - bottomWidth, paddingLeft)

        override fun clampViewPositionVertical(child: View, top: Int, dy: Int): Int = child.top

        override fun onViewPositionChanged(changedView: View, left: Int, top: Int, dx: Int, dy: Int) {
            surfaceOffset = paddingLeft - left
        }

        override fun onViewReleased(releasedChild: View, xvel: Float, yvel: Float) {
            val open = xvel < 0 || (xvel == 0f && surfaceOffset > bottomWidth / 2)
            dragHelper.settleCapturedViewAt(if (open) paddingLeft - bottomWidth else paddingLeft, releasedChild.top)
            postInvalidateOnAnimation()
        }
    })

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        // The bottom view sits at the right edge, where the surface uncovers it.
        bottomView?.let {
            val end = right - left - paddingRight
            it.layout(end - it.measuredWidth, it.top, end, it.bottom)
        }
        surfaceView?.offsetLeftAndRight(-surfaceOffset.coerceAtMost(bottomWidth))
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (!isSwipeEnabled) return super.onInterceptTouchEvent(ev)
        return dragHelper.shouldInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isSwipeEnabled) return super.onTouchEvent(event)
        dragHelper.processTouchEvent(event)
        return true
    }

    override fun computeScroll() {
        if (dragHelper.continueSettling(true)) postInvalidateOnAnimation()
    }
}
