/*
 * Base for typed SQL expressions, which have no args by default; as wraps the expression in a
 * NamedExpression under the given name.
 */
package com.renvator.core.kotlin.linq

abstract class Expression<T> : Expressible {
    companion object {
        val STAR: Expression<Void> = NamedExpression("*")
    }

    override abstract fun clause(): String
    override fun args(): Array<Any?> = emptyArray()
    override fun `as`(name: String): NamedExpression<T> = NamedExpression(this, name)
}
