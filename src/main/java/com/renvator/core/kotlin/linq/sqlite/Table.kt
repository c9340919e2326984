/*
 * Base for classes that stand for database tables in the query builder; a subclass needs no
 * members to be used as a FROM source.
 */
package com.renvator.core.kotlin.linq.sqlite

import com.renvator.core.kotlin.linq.Expressible
import com.renvator.core.kotlin.linq.Expression
import com.renvator.core.kotlin.linq.Selectable

/**
 * A database table. Its name is the value of the class's @Named annotation, or the class's simple
 * name without one. Selecting from it selects every column (*).
 */
abstract class Table : Selectable() {
    open val tableName: String
        get() = javaClass.getAnnotation(Named::class.java)?.value ?: javaClass.simpleName

    override fun clause(): String = tableName

    /**
     * A bare table name binds no arguments.
     */
    override fun args(): Array<Any?> = emptyArray()

    override fun allExpressible(): Array<Expressible> = arrayOf(Expression.STAR)
}
