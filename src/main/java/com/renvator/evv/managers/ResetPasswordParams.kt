/*
 * Adds the contact value to a ParameterHelper, together with a fixed temporary flag.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal class ResetPasswordParams(private val contact: String)  : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper): Unit = with(params) {
        add("contact", contact)
        // "temporary" is always false and cannot be changed through the constructor.
        add("temporary", false)
    }
}
