/*
 * Stores property values keyed by each DependencyProperty's id; getValue falls back to the
 * property's default whenever the stored value is missing or null.
 */
package com.renvator.core.kotlin.linq

import android.util.SparseArray

open class DependencyObject {
    private val values = SparseArray<Any?>()

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(property: DependencyProperty<T>): T {
        return (values.get(property.id) ?: property.defaultValue) as T
    }

    fun <T> setValue(property: DependencyProperty<T>, value: T) {
        values.put(property.id, value)
    }
}
