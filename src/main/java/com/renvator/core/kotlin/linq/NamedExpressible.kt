/*
 * An expressible that also carries a name.
 */
package com.renvator.core.kotlin.linq

interface NamedExpressible : Expressible {
    val name: String
}
