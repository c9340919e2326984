/*
 * Renders the filled Material drop-down arrow in slateColor.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.runtime.Composable
import com.renvator.evv.composables.theme.slateColor

@Composable
fun ExpandablePriorAuthorizationsArrowIcon() {
    // The explicit tint overrides the LocalContentColor default, so enclosing content colors do
    // not change this arrow's color.
    Icon(
        Icons.Default.ArrowDropDown, "",
        tint = slateColor
    )
}
