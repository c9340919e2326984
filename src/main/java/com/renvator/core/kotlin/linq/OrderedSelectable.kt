/*
 * Wraps a Selectable and appends an ORDER BY list to its clause, taking selections and arguments
 * unchanged from the wrapped source.
 */
package com.renvator.core.kotlin.linq

class OrderedSelectable(private val source: Selectable, private val orderBy: Array<out Expressible>)
    : com.renvator.core.kotlin.linq.Selectable()
{

    override fun allExpressible(): Array<Expressible> {
        return source.allExpressible()
    }

    override fun clause(): String {

        return StringBuilder(source.clause()).apply {
            append(" ORDER BY ")
            // Entries are comma-joined, so expressions a and b give the source clause followed by
            // " ORDER BY a, b".
            orderBy.forEachIndexed { index, expressible ->
                if (index != 0) {
                    append(", ")
                }
                append(expressible.clause())
            }
        }.toString()
    }

    override fun args(): Array<Any?> {
        return source.args()
    }
}
