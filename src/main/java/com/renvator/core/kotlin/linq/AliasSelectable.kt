/*
 * Wraps another Selectable under an alias: the clause gains "as name" only when the name is
 * non-empty, while args, options and expressibles come unchanged from the source. dot prefixes an
 * expression's clause with the alias.
 */
package com.renvator.core.kotlin.linq

import android.text.TextUtils

class AliasSelectable(private val source: Selectable, override val name: String) : NamedExpressible, Selectable() {
    override fun clause(): String = if (TextUtils.isEmpty(name)) source.clause() else "${source.clause()} as $name"

    override fun args(): Array<Any?> = source.args()

    override fun `as`(name: String): AliasSelectable = AliasSelectable(source, name)

    override fun options(): Array<String> = source.options()

    override fun allExpressible(): Array<Expressible> = source.allExpressible()

    fun <T>dot(source: Expression<T>): Expression<T> {
        // Without an alias there is nothing to qualify with, so an empty name is rejected.
        if (TextUtils.isEmpty(this.name))
            throw IllegalStateException("name is empty")
        return object : Expression<T>() {
            override fun clause(): String = "${this@AliasSelectable.name}.${source.clause()}"

            override fun args(): Array<Any?> = source.args()
        }
    }
}
