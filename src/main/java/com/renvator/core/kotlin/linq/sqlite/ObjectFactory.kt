/*
 * Converts between Kotlin values and SQLite columns: from picks a reader that turns one column of
 * the cursor's current row into the requested class, and putToContentValues writes a value under a
 * column name. Both directions use the same encodings, with enums as ordinals, dates as epoch
 * milliseconds and booleans as integers, so a written value reads back as the same type.
 * Fixed-type readers are shared singletons, while enums get a new EnumFactory on each call.
 */
package com.renvator.core.kotlin.linq.sqlite

import android.content.ContentValues
import android.database.Cursor
import com.renvator.core.kotlin.linq.NamedExpressible
import java.util.Date

interface ObjectFactory<T> {
    operator fun get(cursor: Cursor, columnIndex: Int): T

    companion object {
        @Suppress("UNCHECKED_CAST")
        fun <T> from(type: Class<T>): ObjectFactory<T> {
            return when {
                type == String::class.java -> STRING_FACTORY as ObjectFactory<T>
                type == Int::class.javaPrimitiveType ||
                        type == Int::class.javaObjectType -> INT_FACTORY as ObjectFactory<T>
                type == Date::class.java -> DATE_FACTORY as ObjectFactory<T>
                type == Boolean::class.javaPrimitiveType ||
                        type == Boolean::class.javaObjectType -> BOOLEAN_FACTORY as ObjectFactory<T>
                // Uses assignability so any enum class matches, and unlike the other branches it
                // builds a fresh factory on each call.
                Enum::class.java.isAssignableFrom(type) -> EnumFactory(type) as ObjectFactory<T>
                type == Double::class.javaPrimitiveType ||
                        type == Double::class.javaObjectType -> DOUBLE_FACTORY as ObjectFactory<T>
                type == Float::class.javaPrimitiveType ||
                        type == Float::class.javaObjectType -> FLOAT_FACTORY as ObjectFactory<T>
                type == Long::class.javaPrimitiveType ||
                        type == Long::class.javaObjectType -> LONG_FACTORY as ObjectFactory<T>
                else -> {
                    throw UnsupportedOperationException("Unsupported type " + type.name + " in cursor")
                }
            }
        }

        fun putToContentValues(values: ContentValues, column: NamedExpressible, value: Any?) {
            when (value) {
                // The cast picks the String overload, because a bare null would be ambiguous among
                // the put overloads; the column is stored as SQL NULL.
                null -> values.put(column.name, null as String?)
                is String -> values.put(column.name, value)
                is Int -> values.put(column.name, value)
                is Enum<*> -> values.put(column.name, value.ordinal)
                is Double -> values.put(column.name, value)
                is Long -> values.put(column.name, value)
                is Float -> values.put(column.name, value)
                is Byte -> values.put(column.name, value)
                is Short -> values.put(column.name, value)
                is Boolean -> values.put(column.name, value)
                is ByteArray -> values.put(column.name, value)
                is Date -> values.put(column.name, value.time)
                else -> throw UnsupportedOperationException("Unsupported data type ${value::class.java.name}")
            }
        }

        private val STRING_FACTORY = object : ObjectFactory<String> {
            // A NULL column reads as an empty string, so NULL and '' look the same to callers.
            override fun get(cursor: Cursor, columnIndex: Int): String = cursor.getString(columnIndex) ?: ""
        }
        private val DOUBLE_FACTORY = object : ObjectFactory<Double> {
            override fun get(cursor: Cursor, columnIndex: Int): Double = cursor.getDouble(columnIndex)
        }
        private val INT_FACTORY = object : ObjectFactory<Int> {
            override fun get(cursor: Cursor, columnIndex: Int): Int = cursor.getInt(columnIndex)
        }
        private val LONG_FACTORY = object : ObjectFactory<Long> {
            override fun get(cursor: Cursor, columnIndex: Int): Long = cursor.getLong(columnIndex)
        }
        private val FLOAT_FACTORY = object : ObjectFactory<Float> {
            override fun get(cursor: Cursor, columnIndex: Int): Float = cursor.getFloat(columnIndex)
        }
        private val BOOLEAN_FACTORY = object : ObjectFactory<Boolean> {
            // Any nonzero integer counts as true, so 2 reads as true and 0 as false.
            override fun get(cursor: Cursor, columnIndex: Int): Boolean = cursor.getInt(columnIndex) != 0
        }
        private val DATE_FACTORY = object : ObjectFactory<Date?> {
            // Checks isNull first, so a NULL column gives null rather than a Date built from
            // whatever getLong returns.
            override fun get(cursor: Cursor, columnIndex: Int): Date? = if (cursor.isNull(columnIndex)) {
                null
            } else {
                Date(cursor.getLong(columnIndex))
            }
        }
    }

    /**
     * Uses the stored integer as an index into the enum's constants, so a stored 1 for constants
     * A, B, C yields B; an index outside that range throws.
     */
    private class EnumFactory<X>(private val clazz: Class<X>) : ObjectFactory<X> {
        // Enum columns are stored as the constant's ordinal
        override fun get(cursor: Cursor, columnIndex: Int): X = clazz.enumConstants?.get(cursor.getInt(columnIndex))!!
    }
}
