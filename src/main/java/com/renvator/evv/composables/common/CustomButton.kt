/*
 * Draws a Material button labelled with a title, filled with the given color and with white text.
 * When disabled, it uses a gray taken from the theme unless a custom disabled color is given. A
 * remembered timestamp, kept across recompositions, drops taps that come within 500 ms of the one
 * before. The whole button reads as one accessibility node described by the title.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.compositeOver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.invisibleToUser
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

@Composable
fun CustomButton(
    title: String,
    onClick: () -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    customDisabledColor: Color? = null,
    customDisabledTextColor: Color? = null,
    enabled: Boolean = true
) {
    // This makes the disabled gray opaque: onSurface at 12% alpha is blended over surface, so
    // nothing behind the button shows through.
    val disabledBackgroundColor = MaterialTheme.colors.onSurface
        .copy(alpha = 0.12f)
        .compositeOver(MaterialTheme.colors.surface)

    // Last tap timestamp
    val lastTapTimestamp = remember { mutableStateOf(0L) }
    // The title is the content description of the whole button
    val updatedModifier = modifier.semantics(mergeDescendants = true){
        contentDescription = title
    }

    val colors = ButtonDefaults.buttonColors(
        backgroundColor = color,
        contentColor = Color.White,
        disabledBackgroundColor = customDisabledColor ?: disabledBackgroundColor
    )

    // The timestamp is stamped on every tap, ignored ones too. With taps at t, t+300 and t+600,
    // only the first fires, because each later gap is just 300 ms.
    Button(
        onClick = {
            // Prevent double taps
            val currentTime = System.currentTimeMillis()
            if (currentTime - lastTapTimestamp.value > 500) {
                onClick()
            }
            lastTapTimestamp.value = currentTime
        },
        modifier = updatedModifier,
        enabled = enabled,
        colors = colors
    ) {
        // Unless the button is disabled and a custom text color is given, the color is
        // Unspecified, so the text takes the button's own content color.
        Text(
            text = title,
            style = MaterialTheme.typography.button,
            modifier = Modifier
                .padding(
                    top = 4.dp,
                    bottom = 4.dp,
                    start = 0.dp,
                    end = 0.dp
                )
                // TTS should not speak the text again, it is already the button's content description
                .semantics { invisibleToUser() },
            color = (if (enabled) null else customDisabledTextColor) ?: Color.Unspecified
        )
    }
}
