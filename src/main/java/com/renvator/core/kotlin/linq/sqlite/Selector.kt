/*
 * Turns a cursor that has already been run into results; each function first moves to the first
 * row, so the cursor's earlier position does not matter. The row-wise functions hand the creator
 * one Collector that reads the moving cursor, and none of them closes the cursor.
 */
package com.renvator.core.kotlin.linq.sqlite

import android.database.Cursor

object Selector {
    fun <T: Table, R> toList(cursor: Cursor, table: T, creator: Collector<T>.() -> R): List<R> {
        val list = ArrayList<R>()
        if (cursor.moveToFirst()) {
            val collector = Collector(table, cursor)
            do {
                list.add(creator.invoke(collector))
            } while (cursor.moveToNext())
        }
        return list
    }

    fun exist(cursor: Cursor): Boolean = cursor.moveToFirst()

    fun <T: Table, R> firstOrNull(cursor: Cursor, table: T, creator: Collector<T>.() -> R): R? {
        if (cursor.moveToFirst()) {
            return creator.invoke(Collector(table, cursor))
        }
        return null
    }

    fun <T: Any> firstOfSingleColumn(cursor: Cursor, clazz: Class<T>): T? {
        if (cursor.moveToFirst()) {
            // A NULL first cell returns null without reaching the factory.
            if (!cursor.isNull(0)) {
                return ObjectFactory.from(clazz)[cursor, 0]
            }
        }
        return null
    }

    fun <T> toListOfSingleColumn(cursor: Cursor, clazz: Class<T>): List<T> {
        val list = ArrayList<T>()
        if (cursor.moveToFirst()) {
            val factory = ObjectFactory.from<T>(clazz)
            do {
                // Reads only column 0 of each row, so any extra selected columns are ignored.
                list.add(factory.get(cursor, 0))
            } while (cursor.moveToNext())
        }
        return list
    }
}
