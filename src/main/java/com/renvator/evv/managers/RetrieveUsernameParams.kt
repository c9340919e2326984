/*
 * When invoked, adds the single contact string to a ParameterHelper under the name "contact".
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class RetrieveUsernameParams(private val contact:String) : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
            add("contact", contact)
    }
}
