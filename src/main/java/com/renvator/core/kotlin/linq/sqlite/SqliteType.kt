/*
 * Lists the SQLite storage classes, each tied to the matching Cursor field-type constant.
 */
package com.renvator.core.kotlin.linq.sqlite

import android.database.Cursor

enum class SqliteType(val fieldType: Int) {
    INTEGER(Cursor.FIELD_TYPE_INTEGER),
    REAL(Cursor.FIELD_TYPE_FLOAT),
    TEXT(Cursor.FIELD_TYPE_STRING),
    BLOB(Cursor.FIELD_TYPE_BLOB),
    NULL(Cursor.FIELD_TYPE_NULL),
    ;
}
