/*
 * Bitmap helpers: JPEG encoding, and scaling that keeps proportions.
 */
package com.renvator.evv.utils

import android.graphics.Bitmap
import java.io.ByteArrayOutputStream

object ImageHelper {

    /**
     * The bitmap as JPEG bytes, the form the avatar upload sends.
     */
    fun imageToBytes(bitmap: Bitmap): ByteArray {
        val output = ByteArrayOutputStream()
        // 100 is the highest JPEG quality; compress writes into the in-memory stream.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output)
        return output.toByteArray()
    }

    /**
     * The bitmap scaled on both sides by [percentage] (0.6 gives 60% of the width and height).
     */
    fun scaleDownBitmapByPercentage(bitmap: Bitmap, percentage: Double): Bitmap {
        // The product is truncated, then held at 1 px or more, because createScaledBitmap needs
        // positive sides. For example, 333 × 0.6 = 199.8 gives 199, and 500 × 0.001 gives 1.
        val width = (bitmap.width * percentage).toInt().coerceAtLeast(1)
        val height = (bitmap.height * percentage).toInt().coerceAtLeast(1)
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }
}
