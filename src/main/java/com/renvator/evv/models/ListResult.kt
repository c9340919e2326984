/*
 * Parses a paged list response. The elements come from the list named by elementName inside the
 * "_embedded" object, and the paging data comes from "page". createParser wraps the constructor as
 * a parser function, so a ListResult can be passed to JsonHelper reads like any other parser.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class ListResult<T>(
        elementParser: (helper : JsonHelper) -> T,
        elementName : String,
        helper : JsonHelper) {

    private val embedded: Embedded<T> =
            helper.readObject(Embedded.createCreator(elementParser,elementName),"_embedded") ?: Embedded()

    /**
     * This is null when the response has no "page" object.
     */
    val page: PageResult? = helper.readObject(PageResult.PARSER,"page")

    val items: List<T> get() = embedded.elements

    companion object {
        fun<T> createParser(
                elementParser: (helper : JsonHelper) -> T, elementName : String
        ): (helper : JsonHelper) -> ListResult<T> {
            return { ListResult(elementParser,elementName,it) }
        }
    }

    private class Embedded<T>(val elements: List<T> = emptyList()) {

        constructor(
                elementParser: (helper : JsonHelper) -> T,
                elementName: String,
                helper: JsonHelper
        ) : this(helper.readList(elementParser, elementName))

        companion object {
            fun<T> createCreator(
                    elementParser: (helper : JsonHelper) -> T,
                    elementName: String
            ): (helper : JsonHelper) -> Embedded<T> {
                return { Embedded(elementParser, elementName, it) }
            }
        }
    }
}
