/*
 * Describes one table column: its SQLite storage type is derived from the given Class when the
 * column is built, and a factory built from the same Class reads values back from a Cursor.
 * Builder methods set primary key, not-null, autoincrement and foreign-key state and return the
 * same column for chaining. Outside code can read these properties, but only these methods can
 * change them.
 */
package com.renvator.core.kotlin.linq.sqlite

import android.database.Cursor
import com.renvator.core.kotlin.linq.ForeignKey
import com.renvator.core.kotlin.linq.NamedExpression
import java.util.Date

class Column<T>
    (name: String, val owner: Table, type: Class<T>): NamedExpression<T>(name) {

    private val objectFactory: ObjectFactory<T>

    val sqlType: SqliteType

    var isPrimary: Boolean = false
        private set

    var autoIncrement: Boolean = false
        private set

    var nonNull: Boolean = false
        private set

    var foreignKey: ForeignKey<T>? = null
        private set

    init {

        // Computed once here; a Class that getSqlTypeOf does not match maps to NULL.
        sqlType = Column.getSqlTypeOf(type)
        this.objectFactory = ObjectFactory.from(type)
    }

    fun primary(): Column<T> {

        isPrimary = true
        return this
    }

    fun nonNull(): Column<T> {

        nonNull = true
        return this
    }

    fun autoIncrement(): Column<T> {

        autoIncrement = true
        return this
    }

    fun references(other: Column<T>): Column<T> {

        // The referenced table is the other column's owner, and both columns must share the value
        // type T.
        foreignKey = ForeignKey<T>(other.owner, other)
        return this
    }

    /**
     * columnIndex is passed through unchecked; the factory chosen for T decides how the cell is
     * read.
     */
    fun getValue(cursor: Cursor, columnIndex: Int): T {

        return objectFactory.get(cursor, columnIndex)
    }

    companion object {

        private fun getSqlTypeOf(type: Class<*>): SqliteType {

            // Primitive and boxed classes are both tested, since a Class argument may be either.
            // For example, Boolean, an enum or Date map to INTEGER, and Float maps to REAL.
            return if (String::class.java == type) {
                SqliteType.TEXT
            } else if (Int::class.javaPrimitiveType == type
                    || Long::class.javaPrimitiveType == type
                    || Boolean::class.javaPrimitiveType == type
                    || Enum::class.java.isAssignableFrom(type)
                    || Date::class.java == type
                    || Int::class.javaObjectType == type
                    || Long::class.javaObjectType == type
                    || Boolean::class.javaObjectType == type) {

                SqliteType.INTEGER

            } else if (Double::class.javaPrimitiveType == type
                    || Float::class.javaPrimitiveType == type
                    || Double::class.javaObjectType == type
                    || Float::class.javaObjectType == type) {

                SqliteType.REAL

            } else {

                SqliteType.NULL
            }
        }
    }
}
