package com.renvator.evv.composables.visit.visit_started

class ItemsIndexedKey(
    private val key: Function2<Int, Any?, Any>,
    private val items: List<Any?>
) : Function1<Int, Any> {
    /**
     * Invoked when the lambda expression is called with a given [index].
     * Returns a unique key for the item at the specified index by applying
     * the stored `key` function to the index and the item retrieved from
     * the `items` list.
     *
     * @param index The index of the item for which a key is needed.
     * @return A unique [Any] object representing the key for the item at the given index.
     */
    override fun invoke(index: Int): Any {
        // An index outside items throws IndexOutOfBoundsException before key runs; key may receive
        // a null item.
        return key.invoke(
            index,
            items[index]
        )
    }
}
