/*
 * Holds a state's code and description, built from JSON by a single-item parser and a list parser.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class State(val id: String, val description: String) {

    /**
     * Returns the description, so string conversion shows the label rather than the code.
     */
    override fun toString(): String {
        return description
    }

    companion object {
        val PARSER: (helper: JsonHelper) -> State = { helper ->
            State(
                helper.readString("csvTypeCode"),
                helper.readString("description")
            )
        }

        /**
         * Built from PARSER and the "typeCodeLists" key through ListResult.createParser.
         */
        val LIST_PARSER = ListResult.createParser(PARSER, "typeCodeLists")
    }
}
