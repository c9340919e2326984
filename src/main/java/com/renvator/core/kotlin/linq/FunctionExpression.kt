/*
 * Wraps an expression in a named SQL function call, keeping its args.
 */
package com.renvator.core.kotlin.linq

internal class FunctionExpression<T>(private val func: String, private val arg: Expression<*>) : Expression<T>() {
    override fun args(): Array<Any?> = arg.args()

    override fun clause(): String = "$func(${arg.clause()})"
}
