/*
 * Base for anything usable as a query source: subclasses supply the expressions to select, and an
 * options array holds keywords printed after SELECT. distinct() and all() replace the options with
 * a single keyword and return the receiver for chaining.
 */
package com.renvator.core.kotlin.linq

abstract class Selectable : Expressible
{
    //////////////////////////////////////////////////////////////////////////////////////////////
    //  fields
    private var options = arrayOf<String>()

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  creation

    protected constructor(){}
    protected constructor(options: Array<String>){
        this.options = options
    }

    //////////////////////////////////////////////////////////////////////////////////////////////
    //  methods

    open fun options(): Array<String>{

        return options
    }

    override infix fun `as` (name: String): AliasSelectable
    {
        return AliasSelectable(this, name)
    }

    abstract fun allExpressible(): Array<Expressible>

    // Member extension, callable only inside a Selectable scope; it overwrites earlier options, so
    // all() after distinct() leaves only ALL.
    fun Selectable.distinct(): Selectable
    {
        options = arrayOf(distinct)
        return this
    }

    fun Selectable.all(): Selectable
    {
        options = arrayOf(all)
        return this
    }

}
