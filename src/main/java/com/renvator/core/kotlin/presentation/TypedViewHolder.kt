/*
 * Gives typed access to the row item: item() casts to T without a runtime check, since T is
 * erased.
 */
package com.renvator.core.kotlin.presentation

import android.view.View

abstract class TypedViewHolder<T>(view: View) : ViewHolder(view) {
    @Suppress("UNCHECKED_CAST")
    fun item(): T = item as T
}
