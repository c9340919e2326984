package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.renvator.evv.models.AddressSuggestion

/**
 * Shows the suggestions. Picking one sets the category, closes the list, clears focus, then
 * reports the suggestion.
 */
internal class SuggestionList(
    private val `$suggestions`: List<AddressSuggestion>,
    private val `$category$delegate`: MutableState<String>,
    private val `$focusManager`: FocusManager,
    private val `$onPlaceSelected`: (AddressSuggestion) -> Unit,
    private val `$expanded$delegate`: MutableState<Boolean>,
) :  (Composer, Int) -> Unit {
  override fun invoke(
    composer: Composer,
    changed: Int,
  ) {
        // The list is skipped only when bits 0xb equal 2 and the composer permits skipping.
        // Otherwise it is rebuilt.
        if (changed and 0xb != 2 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(-136837274,
                    changed,
                    -1,
                    "com.renvator.evv.composables.visit.visit_new.AutoComplete.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (AutoComplete.kt:179)")
            }
            // Height is capped at 150dp, so a long suggestion list scrolls inside that space.
            LazyColumn(modifier = Modifier
          .heightIn(max = 150.dp)
          .background(color = Color.White),
          content = SuggestionItems(`$suggestions`,
              `$category$delegate`,
              `$focusManager`,
              `$onPlaceSelected`,
              `$expanded$delegate`),
          composer = composer,
          changed = 0,
          mask1 = 0b11111110)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
