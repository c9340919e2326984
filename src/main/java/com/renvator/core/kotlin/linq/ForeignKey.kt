/*
 * Target table and column of a foreign key, with the table's clause cached as its name.
 */
package com.renvator.core.kotlin.linq

import com.renvator.core.kotlin.linq.sqlite.Column
import com.renvator.core.kotlin.linq.sqlite.Table

class ForeignKey<T>(val otherTable: Table, val otherColumn: Column<T>) {
    val otherTableName = otherTable.clause()
}
