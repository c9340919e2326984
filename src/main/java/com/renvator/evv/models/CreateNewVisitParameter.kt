/*
 * Builds the request parameters for creating a new visit by writing each value into a
 * ParameterHelper under its key. The outer toParameter adds the scalar fields, adds each address
 * only when it is known, and chooses between explicit services and prior authorizations for the
 * "services" key. ServiceParameter and TaskInfoParameter write one service and the ids of its
 * tasks. PriorAuthorizationParameter copies an authorization's procedure code and tasks into
 * org.json objects before adding them.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import com.renvator.evv.models.parameters.PhysicianParameter
import java.util.Date
import org.json.JSONArray
import org.json.JSONObject

class CreateNewVisitParameter(
  val providerId: String,
  val userId: String,
  private val payerId: String,
  private val patientIds: List<String>,
  val startAddress: Address,
  val endAddress: Address,
  private val scheduledTime: Date,
  private val scheduledEndTime: Date,
  private val services: List<ServiceParameter>,
  private val timezone: String,
  private val physiciansParameters: List<PhysicianParameter>,
  private val priorAuthorizationParameters: List<PriorAuthorizationParameter>,
  private val rescheduled: Boolean) : Parameter {

  /**
   * Throws NoSuchElementException when patientIds is empty, because first() has no element to
   * return.
   */
  val patientId: String get() = patientIds.first()

  override fun toParameter(properties: ParameterHelper) {
    properties
      .add("providerId", providerId)
      .add("userId", userId)
      .add("payerId", payerId)
      .add("recipientIds", patientIds)
      .add("scheduledStartTime", scheduledTime)
      .add("scheduledEndTime", scheduledEndTime)
      .add("timezone", timezone)
      .add("refPhysicians", physiciansParameters)
      .add("rescheduled", rescheduled)

    // Addresses marked unknown are left out of the request entirely rather than sent as empty
    // values.
    if (!startAddress.isUnknown) {
      properties.add("startAddress", startAddress)
    }
    if (!endAddress.isUnknown) {
      properties.add("endAddress", endAddress)
    }

    // When services is empty, the prior authorizations fill the same "services" key instead; for
    // example, zero services and two authorizations send a two-item list.
    if (services.isNotEmpty()) {
      properties.add("services", services)
    } else {
      properties.add("services", priorAuthorizationParameters)
    }

  }

  class ServiceParameter(val service: ServiceInfo, tasks: List<TaskInfo>) : Parameter {

    /**
     * Keeps only each task's id, so a list of three TaskInfo items becomes three TaskInfoParameter
     * entries.
     */
    val tasks: List<TaskInfoParameter> = tasks.map { TaskInfoParameter(it.id) }

    override fun toParameter(properties: ParameterHelper) {
      properties
        .add("procedureCodeId", service.procedureCodeId)
        .add("payerProcedureCodeModifiersLinkId", service.modifierContainer.payerProcedureCodeModifiersLinkId)
        .add("tasks", tasks)
    }
  }

  class TaskInfoParameter(val id: String) : Parameter {
    override fun toParameter(properties: ParameterHelper) {
      properties.add("taskId", id)
    }
  }

  class PriorAuthorizationParameter(val priorAuthorization: PriorAuthorization) : Parameter {

    override fun toParameter(properties: ParameterHelper) {

      val authorizationId = priorAuthorization.id
      val recipientId = priorAuthorization.recipientId
      val procedureCode = priorAuthorization.procedureCodeParameter()
      val modifiers = priorAuthorization.modifiersParameter()
      val tasks = priorAuthorization.tasksParameter()

      // Copies each procedure code entry into a JSONObject, so the code is added as one nested
      // object.
      val pcObject = JSONObject()
      for ((key, value) in procedureCode) {
        pcObject.put(key, value)
      }

      // Each task's entries become their own JSONObject, which gives one array element per task in
      // the same order.
      val tasksArray = JSONArray()
      for (task in tasks) {
        val tObj = JSONObject()

        for ((key, value) in task) {
          tObj.put(key, value)
        }

        tasksArray.put(tObj)
      }

      properties
        .add("authorizationId", authorizationId)
        .add("recipientId", recipientId)
        .add("procedureCode", pcObject)
        .add("modifiers", modifiers)
        .add("tasks", tasksArray)

    }
  }
}
