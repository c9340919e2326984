/*
 * Shows the empty message from string resources as slate text at the top centre of a box that the
 * caller sizes, with a test tag taken from the caller's identifier.
 */
package com.renvator.evv.composables.common

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import com.renvator.evv.R
import com.renvator.evv.composables.theme.slateColor

@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun EmptyContent(modifier: Modifier, identifier: String) {
    // The caller's modifier sizes and places the box, while the text is pinned top-centre with 6
    // dp top padding whatever the box's TopStart alignment.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        val label = stringResource(id = R.string.text_empty_message)
        Text(
            text = label,
            modifier = Modifier
                .align(Alignment.TopCenter)
                .padding(top = 6.dp)
                .semantics {
                    // Exposes the test tag as a resource id, so tools outside Compose such as UI
                    // Automator can match the identifier.
                    testTagsAsResourceId = true
                    testTag = identifier
                },
            color = slateColor
        )
    }
}
