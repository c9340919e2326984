/*
 * Draws the suggestion list as a LazyColumn capped at 150 dp tall on a white background. Its rows
 * come from a SuggestionItems built from the same suggestions, states, focus manager and selection
 * callback.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.models.AddressSuggestion

internal class SuggestionList(
    private val suggestions: List<AddressSuggestion>,
    private val categoryState: MutableState<String>,
    private val focusManager: FocusManager,
    private val onPlaceSelected: (AddressSuggestion) -> Unit,
    private val expandedState: MutableState<Boolean>,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
            // A new SuggestionItems is made on each composition, so rows reflect the current
            // suggestions list. Beyond 150 dp the column scrolls instead of growing taller.
            LazyColumn(modifier = Modifier
          .heightIn(max = 150.dp)
          .background(color = Color.White),
          content = SuggestionItems(suggestions,
              categoryState,
              focusManager,
              onPlaceSelected,
              expandedState))
    }
}
