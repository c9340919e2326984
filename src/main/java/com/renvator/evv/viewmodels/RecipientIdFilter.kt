package com.renvator.evv.viewmodels

import com.renvator.evv.models.SavedCarePlanNote

/**
 * Matches saved care plan notes that belong to the given recipient.
 */
internal class RecipientIdFilter(private val recipientId: String?) : ((SavedCarePlanNote) -> Boolean) {
    /**
     * A null recipientId matches only notes whose recipient id is also null.
     */
    override fun invoke(it: SavedCarePlanNote): Boolean = it.recipientId == this.recipientId
}
