/*
 * Reads a typed value from the cursor's current row, finding the chosen column's index by its
 * name.
 */
package com.renvator.core.kotlin.linq.sqlite

import android.database.Cursor

data class Collector<T : Table>(val table: T, val cursor: Cursor) {
    operator fun <R> get(collector: T.() -> Column<R>): R {
        val col = table.collector()
        return col.getValue(cursor, cursor.getColumnIndex(col.name))
    }
}
