/*
 * Implementing types write their own values into the ParameterHelper they are given.
 */
package com.renvator.core.kotlin.net.datacontract

interface Parameter {
  fun toParameter(properties: ParameterHelper)
}
