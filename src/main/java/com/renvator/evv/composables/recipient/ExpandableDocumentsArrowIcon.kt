/*
 * Draws the Material drop-down arrow icon, tinted with the theme's slateColor.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import com.renvator.evv.composables.theme.slateColor

@Composable
fun ExpandableDocumentsArrowIcon() {
    // Passing tint replaces Icon's default LocalContentColor tint, so the arrow keeps this color
    // whatever content color surrounds it.
    Icon(
        Icons.Default.ArrowDropDown, "",
        tint = slateColor
    )
}
