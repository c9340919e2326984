/*
 * Turns a per-suggestion content-type function into a per-index one by looking up the suggestion
 * at each index.
 */
package com.renvator.evv.composables.visit.visit_new

import com.renvator.evv.models.AddressSuggestion

internal class ElseIndexedContentType(
    private val contentType: (AddressSuggestion) -> Any?,
    private val suggestions: List<AddressSuggestion>,
) : (Int) -> Any? {
  /**
   * An index outside the bounds of suggestions throws rather than returning null.
   */
  override fun invoke(index: Int): Any? {
        return contentType(suggestions[index])
    }
}
