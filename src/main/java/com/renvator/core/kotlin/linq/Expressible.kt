/*
 * Contract for SQL fragments: clause text, its bound args, and aliasing.
 */
package com.renvator.core.kotlin.linq

interface Expressible {
    fun clause(): String
    fun args(): Array<Any?>
    fun `as`(name: String): Expressible
}
