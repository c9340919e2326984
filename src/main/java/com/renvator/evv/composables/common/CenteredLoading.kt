/*
 * Shows a circular spinner centered in a full-width row, with 8 dp of space above and below it.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun CenteredLoading() {
    Box(
        modifier = Modifier
            .padding(top = 8.dp, bottom = 8.dp)
            .fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        // With no progress argument, the indicator is indeterminate and spins until it leaves the
        // composition.
        CircularProgressIndicator()
    }
}
