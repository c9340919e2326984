/*
 * Renders one row of the suggestion list. It reads the suggestion at the given index and shows its
 * prediction text as an AutocompleteItem title. Selection goes to an ElseSuggestionPick, which
 * shares the same category and expanded states, focus manager and callback that the list was built
 * with.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.renvator.evv.models.AddressSuggestion

internal class ElseItemContent(
    private val suggestions: List<AddressSuggestion>,
    private val focusManager: FocusManager,
    private val onPlaceSelected: (AddressSuggestion) -> Unit,
    private val categoryState: MutableState<String>,
    private val expandedState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    items: LazyItemScope,
    index: Int,
  ) {
      val suggestion = suggestions[index]
      // A new pick handler is built on each composition of the row, holding this row's suggestion
      // so the callback reports the right one.
      AutocompleteItem(title = suggestion.placePrediction.text.text,
          onSelect =  ElseSuggestionPick(focusManager,onPlaceSelected,
              suggestion, categoryState, expandedState))
  }
}
