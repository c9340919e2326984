/*
 * Pairs a column with an integer index in one immutable value.
 */
package com.renvator.core.kotlin.linq.sqlite

data class IndexedColumn<T>(val column: Column<T>, val index: Int)
