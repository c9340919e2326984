/*
 * Holds a domain's code, name, notes-capture flag and late-visit threshold parsed from JSON, with
 * its identity set by a case-insensitive code.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Domain(
        val code: String,
        val name: String,
        val allowNotesCapture: Boolean,
        private val lateVisitMinutes: Int) {
    companion object {
        val PARSER = { helper: JsonHelper -> Domain(
                helper.readString("code"),
                helper.readString("name"),
                helper.readBoolean("allowNotesCapture"),
                helper.readInteger("lateVisitMinutes")) }
    }

    /**
     * Converts the minute threshold to milliseconds with Long math, so 15 minutes gives 900000.
     */
    val lateInMillis get() = lateVisitMinutes * 60000L

    override fun equals(other: Any?): Boolean {
        // Codes that differ only in case, such as "ab" and "AB", compare equal.
        return this === other || other is Domain && this.code.equals(other.code, true)
    }

    override fun toString(): String {
        return code
    }

    override fun hashCode(): Int {
        // Case-insensitive to stay consistent with equals
        return code.lowercase().hashCode()
    }
}
