/*
 * Models a prior authorization that is read from JSON through PARSER, or as a list under
 * "authorizations" through LIST_PARSER, and turned back into request parameters. The name and
 * combinationTaskCodes getters build display text from the procedure code and the tasks.
 * procedureCodeParameter, modifiersParameter and tasksParameter each build a new map or object on
 * every call from the constructor values, so no call order is needed.
 */
package com.renvator.evv.models

import android.util.ArrayMap
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import org.json.JSONObject

class PriorAuthorization(val id: String,
                         val authType: String,
                         val paNumber: String,
                         val payerId: String,
                         val payerRecipientMemberId: String,
                         val providerId: String,
                         val providerName: String,
                         val serviceCode: String,
                         val startDate: String,
                         val endDate: String,
                         val procedureCode: ModifierContainer?,
                         val tasks: List<PriorAuthorizationTask>) {

    /**
     * PARSER does not fill this; it stays empty until a caller assigns it.
     */
    var recipientId: String = ""
    // Always built from the procedure code; a value set here is not returned.
    var name: String = ""
        get() {
            // Keeps modifier1 to modifier4 in order and drops both null and empty ids.
            val modifiers = listOf(procedureCode?.modifier1Id, procedureCode?.modifier2Id, procedureCode?.modifier3Id, procedureCode?.modifier4Id)
                    .filterNotNull()
                    .filter { it.isNotEmpty() }
            // For modifiers ["GT", "U1"] the builder holds "(GT,U1," and dropLast(1) removes the
            // trailing comma, giving "(GT,U1) ".
            val description = if (modifiers.isNotEmpty()) {
                StringBuilder().apply {
                    append("(")
                    modifiers.forEach { append("$it,") }
                }.toString().dropLast(1) + ") "
            } else {
                ""
            }

            // With no procedure code and no modifiers, the result reads "Code: NA PA: 123, Type:
            // X".
            return "Code: ${procedureCode?.code ?: "NA"} ${description}PA: $paNumber, Type: $authType"

        }

    /**
     * Like name, the getter ignores the backing field; task codes "A" and "B" give "A, B", and no
     * tasks give "".
     */
    var combinationTaskCodes: String = ""
        get() {
            return tasks.map { it.code }.joinToString(", ")
        }
    companion object {
        val PARSER = { it: JsonHelper ->
            PriorAuthorization(
                    it.readString("id"),
                    it.readString("authType"),
                    it.readString("paNumber"),
                    it.readString("payerId"),
                    it.readString("payerRecipientMemberId"),
                    it.readString("providerId"),
                    it.readString("providerName"),
                    it.readString("serviceCode"),
                    it.readString("startDate"),
                    it.readString("endDate"),
                    it.readObject(ModifierContainer.PARSER, "procedureCode"),
                    it.readList(PriorAuthorizationTask.PARSER, "tasks")
            )
        }

        val LIST_PARSER = ListResult.createParser(PARSER, "authorizations")
    }

    fun procedureCodeParameter(): ArrayMap<String, String> {
        // Sends an empty code when procedureCode is null.
        return ArrayMap<String, String>().apply { put("code", procedureCode?.code ?: "") }
    }

    fun modifiersParameter(): JSONObject {
        return JSONObject().apply {
            // Only non-null modifiers become keys, so empty strings are sent here even though name
            // drops them; a null procedureCode yields an empty JSONObject.
            if (procedureCode?.modifier1Id != null) {
                put("modifier1Id", procedureCode.modifier1Id)
            }

            if (procedureCode?.modifier2Id != null) {
                put("modifier2Id", procedureCode.modifier2Id)
            }

            if (procedureCode?.modifier3Id != null) {
                put("modifier3Id", procedureCode.modifier3Id)
            }

            if (procedureCode?.modifier4Id != null) {
                put("modifier4Id", procedureCode.modifier4Id)
            }
        }
    }

    fun tasksParameter(): MutableList<MutableMap<String, Any>> {
        val parameter = mutableListOf<MutableMap<String, Any>>()
        tasks.forEach {
            // One map per task, in the order of tasks; authorizationId stays an Int.
            parameter.add(ArrayMap<String, Any>().apply {
                put("taskId", it.id)
                put("code", it.code)
                put("description", it.description)
                put("authorizationId", it.authorizationId)
            })
        }
        return parameter
    }
}
