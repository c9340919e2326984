package com.renvator.evv.composables.visit.visit_new

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.renvator.evv.models.AddressSuggestion

internal class IfSuggestionPick(
    private val `$focusManager`: FocusManager,
    private val `$onPlaceSelected`: (AddressSuggestion) -> Unit,
    private val `$suggestion`: AddressSuggestion,
    private val `$category$delegate`: MutableState<String>,
    private val `$expanded$delegate`: MutableState<Boolean>,
) : (String) -> Unit {
  /**
   * The category and expanded flag are set and focus is cleared before the callback runs, so the
   * callback sees the picked label.
   */
  override fun invoke(label: String) {
        `$category$delegate`.value = label
        `$expanded$delegate`.value = false
        `$focusManager`.clearFocus()
        `$onPlaceSelected`(`$suggestion`)
    }
}
