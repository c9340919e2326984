/*
 * Turns a per-suggestion key function into a per-index one by looking up the suggestion at each
 * index.
 */
package com.renvator.evv.composables.visit.visit_new

import com.renvator.evv.models.AddressSuggestion

internal class IfIndexedKey(
    private val key: (AddressSuggestion) -> Any,
    private val suggestions: List<AddressSuggestion>,
) : (Int) -> Any {
  /**
   * An index outside the bounds of suggestions throws.
   */
  override fun invoke(index: Int): Any {
        return key(suggestions[index])
    }
}
