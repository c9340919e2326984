package com.renvator.evv.composables.common

/**
 * An entry of a drop-down list: the wrapped item, its display text and its index.
 */
class DropDownItem(
    val item: Any,
    val text: String,
    val index: Int = -1
)
