/*
 * Groups an entity with its children, wrapping each child as an unchecked ItemInSection linked
 * back to this section; a null list leaves items empty.
 */
package com.renvator.evv.models

class Section(
    val entity: Entity,
    var checked: Boolean,
    list: List<Entity>?
) {
    val items: MutableList<ItemInSection> = arrayListOf()

    init {
        list?.forEach { item ->
            items.add(ItemInSection(this, item, false))
        }
    }
}
