/*
 * Wraps content in MaterialTheme with appColors and appTypography, so the composables inside it
 * read the palette and text styles through MaterialTheme.
 */
package com.renvator.evv.composables.theme

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable

@Composable
fun AppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colors = appColors,
        typography = appTypography
    ) {
        content()
    }
}
