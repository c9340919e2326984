/*
 * When invoked, adds the device token to a ParameterHelper under the parameter name "token".
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class LogoutResponseParams(private val deviceToken: String) : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) { add("token", deviceToken) }
}
