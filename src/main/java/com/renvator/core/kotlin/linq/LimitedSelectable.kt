/*
 * Appends LIMIT and OFFSET as text to the source clause, so 10 and 20 give "... LIMIT 10 OFFSET
 * 20".
 */
package com.renvator.core.kotlin.linq

class LimitedSelectable(private val source: Selectable, private val limit: Int, private val offset: Int) : Selectable() {
    override fun clause(): String = "${source.clause()} LIMIT $limit OFFSET $offset"

    override fun args(): Array<Any?> = source.args()

    override fun allExpressible(): Array<Expressible> = source.allExpressible()
}
