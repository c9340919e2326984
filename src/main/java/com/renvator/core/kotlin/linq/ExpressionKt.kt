/*
 * Builders that turn an expression into a larger one. Comparisons and LIKE wrap it in a
 * BinaryExpression, paired either with another expression or with a LiteralExpression holding a
 * plain value. DESC and ASC append a keyword through PostfixExpression, and the aggregate helpers
 * wrap it in a FunctionExpression.
 */
@file:JvmName("ExpressionKt")

package com.renvator.core.kotlin.linq

/**
 * This overload compares against another expression, such as a second column; the overload below
 * wraps a plain value instead.
 */
infix fun <T> Expression<T>.eq(other:Expression<T>): Expression<T> {
    return BinaryExpression<T>(BinaryExpression.Operator.EQUALS, this, other)
}

infix fun <T> Expression<T>.eq(value:T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.EQUALS, this, LiteralExpression(value))

infix fun <T> Expression<T>.ne(value: T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.NOT_EQUALS, this, LiteralExpression(value))

infix fun <T> Expression<T>.lt(value: T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.LESS_THAN, this, LiteralExpression(value))

infix fun <T> Expression<T>.le(value: T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.LESS_THAN_OR_EQUALS, this, LiteralExpression(value))

infix fun <T> Expression<T>.ge(value: T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.GREATER_OR_EQUALS, this, LiteralExpression(value))

infix fun <T> Expression<T>.gt(value: T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.GREATER_THAN, this, LiteralExpression(value))

infix fun <T> Expression<T>.like(other: Expression<T>): Expression<T> {
    return BinaryExpression<T>(BinaryExpression.Operator.LIKE, this, other)
}

infix fun <T> Expression<T>.like(value: T): Expression<T> =
        BinaryExpression(BinaryExpression.Operator.LIKE, this, LiteralExpression(value))

fun <T> Expression<T>.desc(): Expression<T> = PostfixExpression("DESC", this)

fun <T> Expression<T>.asc(): Expression<T> = PostfixExpression("ASC", this)

fun <T> Expression<T>.max() = func<T>("max")

/**
 * count is typed Int whatever the source type, while max, sum and min keep T.
 */
fun <T> Expression<T>.count() = func<Int>("count")

fun <T> Expression<T>.sum() = func<T>("sum")

fun <T> Expression<T>.min() = func<T>("min")

/**
 * Builds functionName(clause) and keeps the receiver's args; for example, with "max" and a
 * receiver whose clause is age, the result is max(age).
 */
fun <R> Expression<*>.func(functionName: String): Expression<R> = FunctionExpression(functionName, this)
