/*
 * Extension helpers that map a list into a typed array, or any iterable into a new mutable list.
 */
@file:JvmName("BaseKt")

package com.renvator.core.kotlin.collection

inline fun <T, reified R> List<T>.mapAsArray(transform : (T) -> R): Array<R> {
    return Array<R>(this.size) {
        return@Array transform(this.get(it))
    }
}

fun <T, R> Iterable<T>.mapAsMutableList(transform : (T) -> R): MutableList<R> {
    val result = mutableListOf<R>()
    return mapTo(result, transform)
}
