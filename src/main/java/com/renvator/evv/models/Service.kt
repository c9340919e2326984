/*
 * Models a service read from JSON, with its tasks and modifiers parsed as nested lists, and can
 * expand itself into one ServiceInfo per modifier.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class Service (override val id: String,
               val procedureCodeId: String,
               val longDescription: String,
               val shortDescription: String,
               val tasks: List<TaskInfo>,
               val modifiers: List<ModifierContainer>) : Entity {

    companion object {
        val PARSER : (JsonHelper) -> Service = {
            Service(
                id = it.readString("id"),
                procedureCodeId = it.readString("procedureCodeId"),
                longDescription = it.readString("longDescription"),
                shortDescription = it.readString("shortDescription"),
                tasks = it.readList(TaskInfo.PARSER,"tasks"),
                modifiers = it.readList(ModifierContainer.PARSER_FOR_SERVICES, "modifiers")
            )
        }
    }

    /**
     * Each ServiceInfo repeats this service's id, codes, descriptions and full task list, paired
     * with a single modifier. For example, three modifiers give three entries, and no modifiers
     * give an empty list.
     */
    fun createServiceInfoList(): List<ServiceInfo> {
        return modifiers.map {
            ServiceInfo(
                id,
                procedureCodeId,
                longDescription,
                shortDescription,
                tasks,
                it
            )
        }
    }

}
