/*
 * Turns an index into a key by calling key with that index and its item.
 */
package com.renvator.evv.composables.visit.visit_started


class VisitStartedItemKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<*>
) : Function1<Int, Any> {
    override fun invoke(i: Int): Any {
        return key(i, items[i])
    }
}
