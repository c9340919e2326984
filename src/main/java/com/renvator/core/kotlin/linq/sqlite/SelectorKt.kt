/*
 * Runs a Selectable or Queryable against an SQLiteDatabase. Reads go through fetch and pass the
 * cursor to Selector inside use, so the cursor is closed even if the creator throws. Delete and
 * update build their own WHERE text and bound arguments. Every bound argument is passed in its
 * toString form.
 */
package com.renvator.core.kotlin.linq.sqlite

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.renvator.core.kotlin.linq.NamedExpression
import com.renvator.core.kotlin.linq.Queryable
import com.renvator.core.kotlin.linq.Selectable
import com.renvator.core.kotlin.linq.appendWhereClause
import kotlin.io.use

fun Selectable.fetch(database: SQLiteDatabase): Cursor {
    val sql = clause()
    val rawArgs = args()
    // rawQuery binds only strings, so each argument is converted with toString; for example an Int
    // 5 binds as "5".
    val args = Array(rawArgs.size) { rawArgs[it].toString() }
    return database.rawQuery(sql, args)
}

fun <T> Selectable.toListOfSingleColumn(database: SQLiteDatabase, clazz: Class<T>): List<T> =
        fetch(database).use { Selector.toListOfSingleColumn(it, clazz) }

fun <T: Table, R> Queryable<T>.collect(database: SQLiteDatabase, creator: Collector<T>.() -> R): List<R> =
        fetch(database).use { Selector.toList(it, source, creator) }

fun <T: Table, R> Queryable<T>.firstOrNull(database: SQLiteDatabase, creator: Collector<T>.() -> R): R? =
        fetch(database).use { Selector.firstOrNull(it, source, creator) }

fun <T: Table, R> Queryable<T>.first(database: SQLiteDatabase, creator: Collector<T>.() -> R): R =
        fetch(database).use { Selector.firstOrNull(it, source, creator) } ?: throw NoSuchElementException()

fun Selectable.exist(database: SQLiteDatabase): Boolean = fetch(database).use { Selector.exist(it) }

fun <T: Any> Selectable.firstOfFirstColumn(database: SQLiteDatabase, clazz: Class<T>): T? =
        fetch(database).use { Selector.firstOfSingleColumn(it, clazz) }

fun <T: Selectable> Queryable<T>.delete(database: SQLiteDatabase) {
    val rawArgs = args()
    val args = Array(rawArgs.size) { rawArgs[it].toString() }
    // Passes source.clause() as the table argument and the WHERE text from appendWhereClause,
    // whose placeholders the args array fills in order.
    database.delete(
            source.clause(),
            appendWhereClause(StringBuilder(), false).toString(),
            args)
}

fun <T: Table> Queryable<T>.update(database: SQLiteDatabase, setters: T.() -> Array<Pair<*, NamedExpression<*>>>) {
    val rawArgs = args()
    val args = Array(rawArgs.size) { rawArgs[it].toString() }
    val values = ContentValues()
    // Each pair is value to column, so first is written under second's name; for example, 3 paired
    // with an age column stores age = 3.
    source.setters().forEach {
        ObjectFactory.putToContentValues(values, it.second, it.first)
    }
    database.update(
            source.clause(),
            values,
            appendWhereClause(StringBuilder(), false).toString(),
            args)
}
