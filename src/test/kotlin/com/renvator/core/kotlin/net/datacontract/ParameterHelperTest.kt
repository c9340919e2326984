/*
 * Pins down the two outputs of ParameterHelper: the JSON body built by chained add calls, and the
 * URL-encoded query string built from the same entries.
 */
package com.renvator.core.kotlin.net.datacontract

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Date

class ParameterHelperTest {
    private class Note(val text: String) : Parameter {
        override fun toParameter(properties: ParameterHelper) {
            properties.add("note", text)
        }
    }

    @Test
    fun jsonBodyKeepsTypesNestingAndNulls() {
        // add with null keeps the key as JSON null, while addNullable with null leaves the key
        // out, as the expected string shows. A Date becomes its milliseconds, and a list of
        // Parameter becomes an array of objects, each filled by its toParameter.
        val params = ParameterHelper()
            .add("id", "v1").add("count", 2).add("done", true).add("start", Date(1000))
            .add("reason", null).addNullable("status", null)
            .add("notes", listOf(Note("a b")))
        assertTrue(params.hasObject())
        assertEquals("""{"id":"v1","count":2,"done":true,"start":1000,"reason":null,"notes":[{"note":"a b"}]}""",
            params.toJson().toString())
    }

    @Test
    fun queryStringIsUrlEncoded() {
        val params = ParameterHelper().add("q", "a b&c=d").add("ids", listOf("1", "2")).addNull("none")
        // A helper that holds only a plain string reports no object, unlike the one above that
        // holds a nested list.
        assertFalse(ParameterHelper().add("q", "x").hasObject())
        // A space becomes +, while & and = are percent-escaped. A list repeats its key once per
        // item, and the addNull entry does not appear at all.
        assertEquals("q=a+b%26c%3Dd&ids=1&ids=2", params.toUrlEncoded())
    }
}
