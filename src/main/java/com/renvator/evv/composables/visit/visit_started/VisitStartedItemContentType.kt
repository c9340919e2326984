package com.renvator.evv.composables.visit.visit_started


/**
 * Every index yields null, yet an out-of-range index still throws.
 */
class VisitStartedItemContentType(
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? {
        items[i]
        // Items have no content type
        return null
    }
}
