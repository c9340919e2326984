/*
 * A mutable, Serializable pair that prints as "(first, second)".
 */
package com.renvator.evv.models

import java.io.Serializable

data class VarPair<A, B>(
    var first: A,
    var second: B
) : Serializable {

    override fun toString(): String = "($first, $second)"
}
