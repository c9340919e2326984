package com.renvator.evv.composables.visit.visit_summary

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.theme.greySemiLightColor

/**
 * Row divider for lazy lists, inset 16dp on both sides in the semi-light grey.
 */
val lambda1: @Composable LazyItemScope.() -> Unit = { Divider(
    modifier = Modifier.padding(start = 16.dp, end = 16.dp),
    color = greySemiLightColor
)}
