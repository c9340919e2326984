/*
 * Displays the localized not-available string from resources in the theme's subtitle1 style,
 * resolving it through the current composition's context.
 */
package com.renvator.evv.composables.common

import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import com.renvator.evv.R

@Composable
fun NotAvailable() {
    val context = LocalContext.current
    Text(
        text = context.getString(R.string.text_na),
        style = MaterialTheme.typography.subtitle1,
    )
}
