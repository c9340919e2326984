package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.focus.FocusManager
import com.renvator.evv.models.AddressSuggestion

internal class IfItemContent(
    private val `$suggestions`: List<AddressSuggestion>,
    private val `$focusManager`: FocusManager,
    private val `$onPlaceSelected`: (AddressSuggestion) -> Unit,
    private val `$category$delegate`: MutableState<String>,
    private val `$expanded$delegate`: MutableState<Boolean>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
  override fun invoke(
    items: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "C145@6530L22:LazyDsl.kt#428nma")
    // Mark the scope and index as changed or unchanged unless the caller already did
    var dirty = changed
    // Bits 0xe carry the scope's state: 4 means changed and 2 means unchanged.
    if (changed and 0xe == 0) {
      dirty = (if (composer.changed(items)) 4 else 2) or changed
    }
    // Bits 0x70 carry the index's state: 32 means changed and 16 means unchanged.
    if (changed and 0x70 == 0) {
      dirty = dirty or if (composer.changed(index)) 32 else 16
    }
    // The row is skipped only when the masked flags equal 146, which includes the unchanged flags
    // 2 and 16, and the composer allows skipping.
    if (dirty and 0x2db != 146 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(-632812321,
            dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:144)")
      }
      // The index must fall within this list.
      val suggestion = `$suggestions`[index]
      AutocompleteItem(label = suggestion.placePrediction.text.text,
          onSuggestionPick = IfSuggestionPick(`$focusManager`,`$onPlaceSelected`,
              suggestion, `$category$delegate`, `$expanded$delegate`),
          composer = composer,
          changed = 0)
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // The earlier output for this row is kept.
      composer.skipToGroupEnd()
    }
  }
}
