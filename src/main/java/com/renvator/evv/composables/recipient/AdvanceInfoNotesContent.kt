/*
 * Shows either a loading spinner or the list of advance-info notes inside a white, padded row,
 * depending on the current loading state. Each note is passed on to NoteInfo, together with the
 * provider-name map and the fallback text.
 */
package com.renvator.evv.composables.recipient

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.composables.common.CenteredLoading
import kotlin.Pair

@Composable
fun AdvanceInfoNotesContent(itsLoadingAdvanceInfo: State<Boolean>, notes: List<Pair<String, String>>, providerNames: Map<String, String>, naText: String) {
    // Padding is applied before background, so the 16dp margin stays outside the white area.
    Row(
        modifier = Modifier
            .padding(16.dp)
            .background(Color.White),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Reading the State's value here makes the row recompose when loading starts or ends.
        if (itsLoadingAdvanceInfo.value) {
            CenteredLoading()
        } else {
            // With three notes, indices 0 and 1 get the divider flag and index 2 does not. An
            // empty list draws an empty column.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Every note but the last one is followed by a divider
                notes.forEachIndexed { index, note ->
                    NoteInfo(note, providerNames, index != notes.size-1, naText)
                }
            }
        }
    }
}
