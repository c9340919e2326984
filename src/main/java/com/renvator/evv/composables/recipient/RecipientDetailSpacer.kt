/*
 * Inserts a fixed 16 dp vertical gap between items of a lazy list.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.RecipientDetailSpacer() {
    // Only the height is set, so the spacer has no width and only adds vertical space.
    Spacer(modifier = Modifier.height(16.dp))
}
