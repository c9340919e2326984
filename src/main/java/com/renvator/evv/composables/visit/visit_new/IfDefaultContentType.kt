/*
 * Supplies a content-type function that returns null for any address suggestion.
 */
package com.renvator.evv.composables.visit.visit_new

import com.renvator.evv.models.AddressSuggestion

internal object IfDefaultContentType : (AddressSuggestion) -> Nothing? {
  override fun invoke(it: AddressSuggestion): Nothing? {
        return null
    }
}
