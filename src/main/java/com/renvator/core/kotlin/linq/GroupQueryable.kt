/*
 * A Queryable whose clause adds GROUP BY and the group expressions separated by commas; for
 * example, a and b give " GROUP BY a, b".
 */
package com.renvator.core.kotlin.linq

class GroupQueryable<T: Selectable>(source: T, whereClauses: MutableList<Expressible>, private val groupByClauses: Array<out Expressible>): Queryable<T>(source, whereClauses) {
    override fun clause(): String {
        return StringBuilder(super.clause()).apply {
            append(" GROUP BY ")
            val length = groupByClauses.size
            for(i in 0 until length) {
                // The separator goes before every item except the first.
                if (i != 0) append(", ")
                append(groupByClauses[i].clause())
            }
        }.toString()
    }
}
