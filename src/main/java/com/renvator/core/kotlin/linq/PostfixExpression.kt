/*
 * Renders an operand followed by a keyword, so operand x with functionName DESC gives "x DESC",
 * and passes the operand's arguments through.
 */
package com.renvator.core.kotlin.linq

internal class PostfixExpression<T>
    (
        internal val functionName: String,
        internal val arg: Expression<T>
) : Expression<T>() {

    override fun clause(): String {
        return "${arg.clause()} $functionName"
    }

    override fun args(): Array<Any?> {
        return arg.args()
    }
}
