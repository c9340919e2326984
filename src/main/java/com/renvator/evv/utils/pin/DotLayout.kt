/*
 * Draws the dots itself. onMeasure sizes the view from the dot count, and onDraw places circles
 * left to right from the padding, filled or outlined by the active count.
 */
package com.renvator.evv.utils.pin

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.renvator.evv.R

/**
 * A row of PIN dots: [setLength] dots in all, of which the first [setActiveLength] are filled.
 */
class DotLayout(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    private val density = resources.displayMetrics.density
    private val radius = 8 * density
    private val spacing = 16 * density
    /**
     * These dp sizes become pixels: at density 2 the radius is 16 px, the gap 32 px and the stroke
     * 4 px.
     */
    private val strokeWidth = 2 * density

    private val filledPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        style = Paint.Style.FILL
    }
    private val emptyPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.colorPrimary)
        style = Paint.Style.STROKE
        strokeWidth = this@DotLayout.strokeWidth
    }

    private var length = 0
    private var activeLength = 0

    fun setLength(length: Int) {
        this.length = length
        // A new count changes the width, so it needs a layout pass; a new active count only
        // repaints.
        requestLayout()
        invalidate()
    }

    fun setActiveLength(activeLength: Int) {
        this.activeLength = activeLength
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The stroke straddles the circle's edge, so its two halves add one full stroke width. At
        // density 2 a dot is 36 px, and four dots take 4 × 36 + 3 × 32 = 240 px.
        val diameter = 2 * radius + strokeWidth
        val width = if (length > 0) length * diameter + (length - 1) * spacing else 0f
        setMeasuredDimension(
            resolveSize((width + paddingLeft + paddingRight).toInt(), widthMeasureSpec),
            resolveSize((diameter + paddingTop + paddingBottom).toInt(), heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val diameter = 2 * radius + strokeWidth
        val cy = paddingTop + diameter / 2
        for (i in 0 until length) {
            val cx = paddingLeft + diameter / 2 + i * (diameter + spacing)
            // Indexes below activeLength are filled, so an active count past length fills every
            // dot.
            canvas.drawCircle(cx, cy, radius, if (i < activeLength) filledPaint else emptyPaint)
        }
    }
}
