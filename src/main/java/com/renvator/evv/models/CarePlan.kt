/*
 * Care plan entity for a visit, holding its tasks, actual times, procedure code, modifiers and a
 * mutable completion flag. PARSER builds it from JSON, and toParameter writes part of it back out.
 * Identity rests on id alone.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
data class CarePlan(override val id: String, val tasks: List<CarePlanTask>, val actualStartTime: Date?, val actualEndTime: Date?, val procedureCode: ProcedureCode, var completed: Boolean, val modifiers: ModifierContainer, val scheduledDurationInSeconds: Int?) : Entity, Parcelable, Parameter {

    override fun toParameter(properties: ParameterHelper) {
        // Sends only these six keys. Modifiers and scheduledDurationInSeconds are not written out.
        properties.add("id", id).add("tasks", tasks)
            .add("actualStartTime", actualStartTime)
            .add("actualEndTime", actualEndTime)
            .add("procedureCode", procedureCode)
            .add("completed", completed)
    }

    /**
     * Two plans with the same id are equal even when their tasks or completed flag differ, so
     * hashed sets collapse them. Changing completed leaves the hash unchanged.
     */
    override fun equals(other: Any?): Boolean {
        return other is CarePlan && id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    companion object {
        /**
         * procedureCode and modifiers must be present or RequiredFieldException is thrown.
         * Modifiers use the in-visit parser, and the times and scheduled duration may be null.
         */
        val PARSER = { helper: JsonHelper ->
            val id = helper.readString("id")
            val startTime = helper.readDate("actualStartTime")
            val endTime = helper.readDate("actualEndTime")

            val tasks = helper.readList(CarePlanTask.PARSER, "tasks")
            val procedureCode = helper.readObject(ProcedureCode.PARSER, "procedureCode") ?: throw RequiredFieldException("procedureCode")
            val isCompleted = helper.readBoolean("completed")
            val modifiers = helper.readObject(ModifierContainer.PARSER_IN_VISIT, "modifiers")?: throw RequiredFieldException("modifiers")

            val scheduledDurationInSeconds = helper.readInteger("scheduledDurationInSeconds")
            CarePlan(id, tasks, startTime, endTime, procedureCode, isCompleted, modifiers, scheduledDurationInSeconds)
        }
    }
}
