/*
 * A custom View that keeps all strokes in one Path, drawn over an optional seed bitmap. Touch
 * events grow the Path with curve segments that run through the midpoints of successive points.
 * onDraw and the bitmap getter both paint through drawContent, so the screen and the exported
 * image match. Setting bitmap or calling clear resets the Path.
 */
package com.renvator.evv.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/**
 * The signature pad of the sign-off dialog: a finger draws strokes over an optional starting
 * signature, and [bitmap] reads the result back as an image.
 */
class DrawingView : View {
    /**
     * The three constructors let the view be created from code or inflated from a layout.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context) : super(context)

    private val path = Path()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        // This is 3 dp in pixels, so a density of 2 gives a 6 px line.
        strokeWidth = 3 * resources.displayMetrics.density
    }
    /**
     * The last point reached; it becomes the control point of the next curve segment.
     */
    private var lastX = 0f
    private var lastY = 0f

    /** The signature the pad starts with, drawn under the strokes. */
    private var seed: Bitmap? = null

    /**
     * Setting it replaces the whole drawing with the given signature (null leaves the pad empty).
     * Reading it gives the pad's content, on white, at the view's size; before the view is laid
     * out it gives the signature last set.
     */
    var bitmap: Bitmap?
        get() {
            // Before layout there is no size to draw at, and createBitmap rejects a zero side.
            if (width == 0 || height == 0) return seed
            val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(result)
            // White goes down first because the view's own background is not part of this canvas.
            canvas.drawColor(Color.WHITE)
            drawContent(canvas)
            return result
        }
        set(value) {
            seed = value
            path.reset()
            invalidate()
        }

    /** True once a stroke has been drawn since the pad was last set or cleared. */
    fun hasPath(): Boolean = !path.isEmpty

    /** Empties the pad: the starting signature and the strokes. */
    fun clear() {
        seed = null
        path.reset()
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawContent(canvas)
    }

    private fun drawContent(canvas: Canvas) {
        // The seed is stretched to the view's bounds, whatever its own size or aspect ratio.
        seed?.let { canvas.drawBitmap(it, null, Rect(0, 0, width, height), null) }
        canvas.drawPath(path, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // A disabled pad returns false, so the touch goes to other handlers and adds no stroke.
        if (!isEnabled) return false
        val x = event.x
        val y = event.y
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking the stroke.
                parent?.requestDisallowInterceptTouchEvent(true)
                path.moveTo(x, y)
                // A tap alone leaves a dot.
                path.lineTo(x + 0.1f, y + 0.1f)
            }
            MotionEvent.ACTION_MOVE -> {
                // Points batched since the last event are replayed in order, so fast strokes keep
                // their shape.
                for (i in 0 until event.historySize) {
                    quadTo(event.getHistoricalX(i), event.getHistoricalY(i))
                }
                quadTo(x, y)
            }
            // A straight line to the lift point closes the gap left after the last midpoint.
            MotionEvent.ACTION_UP -> path.lineTo(x, y)
            else -> return false
        }
        lastX = x
        lastY = y
        invalidate()
        return true
    }

    private fun quadTo(x: Float, y: Float) {
        // The previous point is the control point and the midpoint is the end. Going from (0,0)
        // toward (10,20), the segment ends at (5,10).
        path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2)
        lastX = x
        lastY = y
    }
}
