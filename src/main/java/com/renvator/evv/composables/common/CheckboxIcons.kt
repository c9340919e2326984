/*
 * Draws a 26 dp rounded, checkbox-like square whose fill, border and glyph all come from a status
 * string. The same string is matched three times: once for the border color, once for the fill,
 * and once to pick the icon and its spoken description, so a new status must be added to all
 * three. Matching is exact and case-sensitive, and "NOT COMPLETED" uses a space while
 * "NOT_CHECKED" uses an underscore. Only the "NOT COMPLETED" case looks at
 * shouldUseAlternateVersion.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Color.Companion.White
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.GreenLightColor
import com.renvator.evv.composables.theme.RedColor
import com.renvator.evv.composables.theme.SlateColor
import com.renvator.evv.composables.theme.TextColorLightGray

// The alternate version draws an incomplete status as a gray box with a middle line.
@Composable
fun GenerateIconWithStatus(
    status: String,
    shouldUseAlternateVersion: Boolean = false
) {
    // Any unlisted status, including one with different case or spacing, falls back to a slate
    // border, the same as "NOT_CHECKED".
    val borderColor: Color = when (status) {
        "NOT COMPLETED" -> if (shouldUseAlternateVersion) TextColorLightGray else SlateColor
        "NOT_CHECKED" -> SlateColor
        "COMPLETED" -> GreenLightColor
        "CHECKED" -> GreenLightColor
        "REFUSED" -> RedColor
        else -> SlateColor
    }

    // Completed, checked and refused boxes are filled with the same color as their border, so the
    // outline blends into the fill. Unknown statuses fall back to white.
    val backgroundColor = when (status) {
        "NOT COMPLETED" -> if (shouldUseAlternateVersion) TextColorLightGray else White
        "NOT_CHECKED" -> White
        "COMPLETED" -> GreenLightColor
        "CHECKED" -> GreenLightColor
        "REFUSED" -> RedColor
        else -> White
    }

    Box(
        modifier = Modifier
            .size(26.dp)
            .clip(RoundedCornerShape(4.dp))
            .background(
                color = backgroundColor
            )
            .border(
                width = 1.dp,
                color = borderColor,
                shape = RoundedCornerShape(4.dp)
            ),
        contentAlignment = Alignment.Center
    ) {
        // This when has no else branch, so an unknown status draws only the empty box, with no
        // icon and no content description.
        when (status) {
            "COMPLETED" -> {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = stringResource(id = R.string.visit_status_completed),
                    tint = White
                )
            }

            "NOT COMPLETED" -> {
                Icon(
                    painter = if (shouldUseAlternateVersion) painterResource(R.drawable.ic_middle_line) else painterResource(
                        R.drawable.ic_close_instruction
                    ),
                    contentDescription = stringResource(id = R.string.visit_status_incomplete),
                    tint = if (shouldUseAlternateVersion) White else White
                )
            }

            "NOT_CHECKED" -> {
                // For "NOT_CHECKED", the white X sits on a white fill, so the box appears as an
                // empty square with a slate outline.
                Icon(
                    painter = painterResource(R.drawable.ic_close_instruction),
                    contentDescription = stringResource(R.string.voiceover_not_checked_label),
                    tint = White
                )
            }

            "CHECKED" -> {
                Icon(
                    painter = painterResource(R.drawable.ic_check),
                    contentDescription = stringResource(R.string.voiceover_checked_label),
                    tint = White
                )
            }

            "REFUSED" -> {
                Icon(
                    painter = painterResource(R.drawable.ic_close_instruction),
                    contentDescription = stringResource(R.string.text_task_refused),
                    tint = White
                )
            }
        }
    }
}
