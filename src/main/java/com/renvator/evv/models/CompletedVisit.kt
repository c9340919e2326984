/*
 * Holds a completed visit's care plans, parsed from the JSON "services" list with CarePlan.PARSER.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.JsonHelper

class CompletedVisit(
  val services: List<CarePlan>) {

  companion object {

    val PARSER: (JsonHelper) -> CompletedVisit = { h ->
      CompletedVisit(services = h.readList(CarePlan.PARSER, "services"))
    }
  }
}
