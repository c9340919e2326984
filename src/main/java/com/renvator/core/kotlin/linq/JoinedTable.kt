/*
 * Builds the SQL for joining two selectable sources, and is itself selectable, so a join can be
 * joined again. clause() and args() list their parts in the same order, which keeps each ? bound
 * to the argument at the same position.
 */
package com.renvator.core.kotlin.linq

import com.renvator.core.kotlin.append

/**
 * For example, tables a and b joined on one condition give "a INNER JOIN b ON (cond)"; several
 * conditions are joined with AND. Args are left, right, then the conditions', in clause order.
 */
class JoinedTable(
    private val left: Selectable,
    private val right: Selectable,
    private val joinType: JoinType,
    private vararg val on: Expressible
) : Selectable() {
    enum class JoinType(val keyword: String) {
        INNER("INNER JOIN"),
        LEFT("LEFT JOIN")
    }

    override fun clause(): String = StringBuilder().apply {
        append(left.clause()).append(" ").append(joinType.keyword).append(" ").append(right.clause())
        // With no conditions, no ON part is written.
        on.forEachIndexed { index, expressible ->
            append(if (index == 0) " ON " else " AND ")
            append("(").append(expressible.clause()).append(")")
        }
    }.toString()

    /**
     * Starts from the left args, then the right args, and appends each condition's args in clause
     * order.
     */
    override fun args(): Array<Any?> =
        on.fold(append(left.args(), right.args())) { args, expressible -> append(args, expressible.args()) }

    override fun allExpressible(): Array<Expressible> = arrayOf(*left.allExpressible(), *right.allExpressible())
}
