/*
 * Joins two expressibles with an SQL operator and puts each side in parentheses. Args are the left
 * args followed by the right args, which is the order their placeholders appear in the clause.
 */
package com.renvator.core.kotlin.linq

import com.renvator.core.kotlin.append

class BinaryExpression<T>(
    private val operator: Operator,
    private val left: Expressible,
    private val right: Expressible
) : Expression<T>() {
    override fun clause(): String = "(${left.clause()})${operator.op}(${right.clause()})"

    override fun args(): Array<Any?> = append(left.args(), right.args())

    enum class Operator(val op: String) {
        LESS_THAN("<"), LESS_THAN_OR_EQUALS("<="), EQUALS("="), GREATER_OR_EQUALS(">="), GREATER_THAN(">"), NOT_EQUALS("<>"), AND("AND"), OR("OR"), LIKE("LIKE")
    }
}
