/*
 * Handles the pick of one suggestion. It stores the label as the category, sets expandedState to
 * false, clears focus and then reports the suggestion.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.renvator.evv.models.AddressSuggestion

internal class ElseSuggestionPick(
    private val focusManager: FocusManager,
    private val onPlaceSelected: (AddressSuggestion) -> Unit,
    private val suggestion: AddressSuggestion,
    private val categoryState: MutableState<String>,
    private val expandedState: MutableState<Boolean>,
) : (String) -> Unit {
  override fun invoke(label: String) {
        categoryState.value = label
        expandedState.value = false
        focusManager.clearFocus()
        // This runs last, so the callback already sees the updated category and expanded states.
        onPlaceSelected(suggestion)
    }
}
