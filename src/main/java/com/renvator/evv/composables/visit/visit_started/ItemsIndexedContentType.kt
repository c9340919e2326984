package com.renvator.evv.composables.visit.visit_started

class ItemsIndexedContentType(private val items: List<Any?>) : Function1<Int, Any?> {
    // Items share no content type; the lookup only touches the item at the index.
    override fun invoke(index: Int): Any? {
        // An index out of range still throws, as in ItemsIndexedKey.
        items[index]
        return null
    }
}
