/*
 * Checks how JsonHelper reads JSON, using a small parser lambda built the same way as the models'
 * parsers. createObject and createList pass each JSON object to the lambda, which reads its fields
 * by name. The assertions pin down what absent fields, JSON null and defaulted fields produce, and
 * show that a null required date makes the lambda throw out of createObject.
 */
package com.renvator.core.kotlin.net.datacontract

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Locale

class JsonHelperTest {
    private class Task(val id: String, val active: Boolean)
    /**
     * lat is nullable so that an absent number can come back as null; start is not nullable, so
     * the parser must throw when no date is read.
     */
    private class Visit(val id: String, val note: String, val lat: Double?, val start: java.util.Date, val tasks: List<Task>)

    // The shape of the models' parsers: a required field missing throws RequiredFieldException.
    private val visitParser: (JsonHelper) -> Visit = {
        Visit(
            it.readString("id"), it.readString("note"), it.readDouble("lat"),
            it.readDate("scheduledStartTime") ?: throw RequiredFieldException("scheduledStartTime"),
            it.readList({ t -> Task(t.readString("id"), t.readBoolean("active", true)) }, "tasks")
        )
    }

    @Test
    fun readsFieldsListsAndDates() {
        // This record covers the quiet cases: lat is absent and note is JSON null. The second
        // task's explicit false overrides the default true passed to readBoolean, while the first
        // task keeps that default.
        val visit = createObject(visitParser,
            """{"id":"v1","note":null,"scheduledStartTime":1700000000000,"tasks":[{"id":"t1"},{"id":"t2","active":false}]}""")
        assertEquals("v1", visit.id)
        assertEquals("", visit.note) // JSON null reads as "", not "null"
        assertNull(visit.lat)
        assertEquals(1700000000000L, visit.start.time)
        assertEquals(listOf(true, false), visit.tasks.map { it.active })
        assertEquals(emptyList<Visit>(), createList(visitParser, "[]"))
    }

    @Test
    fun readsDateStrings() {
        // The offset form b resolves to the same instant as a plus 250 ms, because 11:30 at +02:00
        // is 09:30 UTC. dob parses only with the format passed in, and an unparseable value gives
        // null instead of throwing.
        val json = JsonHelper(org.json.JSONObject(
            """{"a":"2024-05-01T09:30:00Z","b":"2024-05-01T11:30:00.250+02:00","dob":"04/12/1988","bad":"soon"}"""))
        assertEquals(1714555800000L, json.readDate("a")!!.time)
        assertEquals(1714555800250L, json.readDate("b")!!.time)
        assertEquals("1988-04-12", SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(json.readDate("dob", SimpleDateFormat("MM/dd/yyyy", Locale.US))!!))
        assertNull(json.readDate("bad"))
    }

    @Test(expected = RequiredFieldException::class)
    fun missingRequiredFieldIsReported() {
        // The parser throws inside createObject, and the test sees the exception, so createObject
        // passes it on rather than catching it.
        createObject(visitParser, """{"id":"v1","scheduledStartTime":null}""")
    }
}
