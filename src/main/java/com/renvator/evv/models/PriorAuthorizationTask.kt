/*
 * Holds one task of a prior authorization. PARSER reads it from JSON for
 * PriorAuthorization.PARSER, and PriorAuthorization.tasksParameter writes its fields back out.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class PriorAuthorizationTask(val id: String,
                             val description: String,
                             val code: String,
                             val authorizationId: Int) {

    companion object {
        val PARSER = { it: JsonHelper ->
            PriorAuthorizationTask(
                    it.readString("id"),
                    it.readString("description"),
                    it.readString("code"),
                    it.readInteger("authorizationId")
            )
        }
    }
}
