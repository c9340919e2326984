/*
 * Lays out a visit's status as one start-aligned, vertically centred row: StatusIcon first, then
 * StatusText, with the caller's modifier applied to the row itself.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId

import com.renvator.evv.models.Visit

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun VisitStatus(
    visit: Visit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier.semantics {
            // Exposes test tags in this subtree, including visit_details_status, as resource IDs
            // so UI Automator tests can locate them.
            testTagsAsResourceId = true

        },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        StatusIcon(visit)
        StatusText(visit, Modifier.testTag("visit_details_status"))
    }
}
