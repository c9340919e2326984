/*
 * Fills a lazy list with one row per suggestion. It picks the If or the Else row builders
 * depending on whether categoryState holds a non-empty string.
 */
package com.renvator.evv.composables.visit.visit_new

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.renvator.evv.models.AddressSuggestion

internal class SuggestionItems(
    private val suggestions: List<AddressSuggestion>,
    private val categoryState: MutableState<String>,
    private val focusManager: FocusManager,
    private val onPlaceSelected: (AddressSuggestion) -> Unit,
    private val expandedState: MutableState<Boolean>,
) : (LazyListScope) -> Unit {
  override fun invoke(scope: LazyListScope) {
        // Both branches pass key = null, so rows are keyed by position. They also pass a content
        // type that is null for every suggestion. For each index, the item lambda builds a fresh
        // item-content object and invokes it with the item scope and that index.
        when {
            // Reading categoryState.value here makes the branch choice follow the current category
            // each time the list content is built.
            categoryState.value.isNotEmpty() -> scope.items(suggestions.size,
                key = null,
                contentType = IfIndexedContentType(IfDefaultContentType, suggestions),
                itemContent = { IfItemContent(suggestions,focusManager,
                    onPlaceSelected, categoryState, expandedState)(this, it) })
            else -> scope.items(suggestions.size,
                key = null,
                contentType = ElseIndexedContentType(ElseDefaultContentType, suggestions),
                itemContent = { ElseItemContent(suggestions,focusManager,
                 onPlaceSelected, categoryState, expandedState)(this, it) })
        }

    }
}
