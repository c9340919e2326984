/*
 * Pairs an Entity with its parent Section and a mutable checked flag.
 */
package com.renvator.evv.models

class ItemInSection(
    val parent: Section,
    val item: Entity,
    var checked: Boolean
)
