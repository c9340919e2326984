/*
 * Renders a full-width row that holds the localized empty-state message in slate color and
 * subtitle1 style. The row is vertically centered and has bottom padding to space it from whatever
 * follows.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor

@Composable
fun NothingToShowHere() {
    Row(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val context = LocalContext.current
        val text = context.getString(R.string.text_empty_message)
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = slateColor,
            style = MaterialTheme.typography.subtitle1
        )
    }
}
