/*
 * Renders either a bare name or "base as name" when a wrapped expression is given, and passes that
 * expression's bind arguments through, or an empty array without one.
 */
package com.renvator.core.kotlin.linq

/**
 * Generate statement like
 *
 *  column_name
 *
 *  or
 *
 *  expression AS alias
 *
 */
open class NamedExpression<T>(private val base: Expression<T>?, override val name: String)
    : Expression<T>(), NamedExpressible {

    constructor(name: String) : this(null, name)

    override fun clause(): String {
        return if (base == null) {
            name
        }
        else {
            "${base.clause()} as $name"
        }
    }

    override fun args(): Array<Any?> {
        return base?.args() ?: arrayOf()
    }

    override fun toString(): String {
        return name
    }
}
