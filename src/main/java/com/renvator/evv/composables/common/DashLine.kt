/*
 * Draws a grey dashed horizontal rule across the available width, with dashes of 10 px on and 10
 * px off starting at no phase offset.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.PathEffect
import com.renvator.evv.composables.theme.greySemiLightColor

@Composable
fun DashLine() {
    /**
     * This element draws a horizontal line
     */
    val pathEffect = PathEffect.dashPathEffect(
        floatArrayOf(10f, 10f),
        0f
    )
    // The line sits at y = 0 and is inset 20 px on each side, so a 400 px wide canvas draws from x
    // = 20 to x = 380.
    Canvas(
        modifier = Modifier.fillMaxWidth(),
        onDraw = {
            drawLine(
                color = greySemiLightColor,
                start = Offset(20f, 0f),
                end = Offset(size.width - 20, y = 0f),
                strokeWidth = 3f,
                pathEffect = pathEffect
            )
        }
    )
}
