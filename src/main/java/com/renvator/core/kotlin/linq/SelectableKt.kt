/*
 * Holds the SELECT option keywords and extensions that wrap a Selectable into limited, ordered,
 * joined or queryable forms; from() starts a query with an empty where-list.
 */
package com.renvator.core.kotlin.linq

internal val distinct = "DISTINCT"
internal val all = "ALL"

fun Selectable.limit(limit: Int, offset: Int): Selectable = LimitedSelectable(this, limit, offset)
fun Selectable.orderBy(vararg expressible: Expressible): OrderedSelectable = OrderedSelectable(this, expressible)

fun Selectable.join(other: Selectable): JoinStep = JoinStep(this, other, JoinedTable.JoinType.INNER)
fun Selectable.leftJoin(other: Selectable): JoinStep = JoinStep(this, other, JoinedTable.JoinType.LEFT)

fun <T: Selectable> T.from(): Queryable<T> = Queryable(this, mutableListOf())
