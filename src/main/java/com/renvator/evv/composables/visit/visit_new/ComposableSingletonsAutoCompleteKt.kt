/*
 * Holds two composable lambdas, a search placeholder label and a search icon, created once as
 * properties of this object so callers reuse the same instances.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.clickable
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import com.renvator.evv.R

internal object ComposableSingletonsAutoCompleteKt {
    val searchPlaceholder: @Composable () -> Unit =
        @Composable {
            Text("Search", style = MaterialTheme.typography.body1)
        }




    /**
     * Draws the ic_search_alt drawable, and the fourth positional argument of Icon is the tint, so
     * the icon is coloured with the textColor resource.
     */
    val searchIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                painterResource(id = R.drawable.ic_search_alt),
                contentDescription = "",
                Modifier.clickable(onClick = {}),
                colorResource(id = R.color.textColor)
            )
        }
}
