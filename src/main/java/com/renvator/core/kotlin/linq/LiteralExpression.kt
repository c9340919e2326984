/*
 * Puts a value into a query as a single placeholder, so the value travels in args and is never
 * written into the SQL text.
 */
package com.renvator.core.kotlin.linq

/**
 * A value bound as a "?" argument, converted as typeConvert describes.
 */
class LiteralExpression<T>(private val value: T) : Expression<T>() {
    override fun clause(): String = "?"

    override fun args(): Array<Any?> = arrayOf(typeConvert(value))
}
