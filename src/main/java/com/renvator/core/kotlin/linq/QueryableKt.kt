/*
 * Derives new queries from a Queryable by grouping or narrowing the selection, and renders its
 * WHERE conditions. Derived queries reuse the same whereClauses list, so a condition added to one
 * appears in the other.
 */
package com.renvator.core.kotlin.linq

fun <T: Selectable> Queryable<T>.groupBy(vararg expressible: Expressible) : Queryable<T>
        = GroupQueryable<T>(source, whereClauses, expressible)

internal fun <T: Selectable> Queryable<T>.appendWhereClause(sb: StringBuilder, prefixWHERE: Boolean = true): StringBuilder {

    // Each condition is wrapped in parentheses and joined with AND: conditions a and b give "
    // WHERE (a) AND (b)". An empty list appends nothing, and prefixWHERE false leaves out the
    // keyword.
    if (whereClauses.size != 0)
    {
        if (prefixWHERE) {

            sb.append(" WHERE ")
        }

        for (i in 0 until whereClauses.size)
        {
            if (i != 0) {
                sb.append(" AND ")
            }
            sb.append("(")
            sb.append(whereClauses[i].clause())
            sb.append(")")
        }

    }

    return sb
}


fun <T : Selectable> Queryable<T>.select(selector: T.() -> Array<Expressible>) :
        Queryable<Selectable> {

    // The selector runs once, here, so the selection is fixed at this call; the anonymous source
    // delegates its clause and arguments to the original source.
    val exps = selector.invoke(source)
    return Queryable(object : Selectable() {
        override fun allExpressible(): Array<Expressible> {

            return exps
        }

        override fun clause(): String {

            return source.clause()
        }

        override fun args(): Array<Any?> {

            return source.args()
        }
    }, whereClauses)
}
