/*
 * Builds a SELECT statement: the selection list comes from the source's allExpressible, the FROM
 * text from the source's own clause, and where() adds conditions to a mutable list that
 * appendWhereClause joins. args() collects bind values in the order the clause places their text,
 * so placeholders and values line up.
 */
package com.renvator.core.kotlin.linq

open class Queryable<T : Selectable>
    (
        internal val source: T,
        internal val whereClauses: MutableList<Expressible>
) : Selectable() {

    override fun allExpressible(): Array<Expressible> {
        return source.allExpressible()
    }

    fun where(expression: T.() -> Expressible): Queryable<T> {
        // The lambda runs with the source as receiver, and the list is changed in place, so any
        // Queryable sharing this list also gets the condition.
        whereClauses.add(expression(source))
        return this
    }

    override fun clause(): String {

        val exps = source.allExpressible()

        val sb = StringBuilder()
        sb.append("SELECT ")
        // Options are read from this Queryable itself, not from the source.
        val options = options()
        if (exps.isEmpty()) {
            throw IllegalStateException("No selection")
        }
        else {
            // With no options only the following space is added, so a single column a gives
            // "SELECT  a" with two spaces.
            options.forEachIndexed { index, s ->
                if (index != 0) {
                    sb.append(", ")
                }

                sb.append(s)
            }

            sb.append(" ")

            exps.forEachIndexed {index: Int, expressible: Expressible ->
                if (index != 0) {
                    sb.append(", ")
                }
                sb.append(expressible.clause())
            }

            sb.append(" FROM ")
            sb.append(source.clause())

            //	printing where-clauses

            appendWhereClause(sb)
        }
        return sb.toString()
    }

    /**
     * Selection, source and where-clause arguments are collected, in the order their clauses are appended.
     */
    override fun args(): Array<Any?> {
        val list = ArrayList<Any?>()

        source.allExpressible().forEach { expressible ->
            list.addAll(expressible.args())
        }

        list.addAll(source.args())

        whereClauses.forEach { expressible ->
            list.addAll(expressible.args())
        }

        return list.toTypedArray()
    }

}
