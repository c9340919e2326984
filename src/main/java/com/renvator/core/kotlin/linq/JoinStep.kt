/*
 * Holds both sides and the join type until on supplies the join conditions for a JoinedTable.
 */
package com.renvator.core.kotlin.linq

class JoinStep(private val left: Selectable, private val right: Selectable, private val joinType: JoinedTable.JoinType) {
    fun on(vararg expressible: Expressible): JoinedTable = JoinedTable(left, right, joinType, *expressible)
}
