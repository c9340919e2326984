/*
 * A single stateless object that always adds "typeCode" set to "Jurisdiction".
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal object StatesParams : (ParameterHelper) -> Unit {
    override fun invoke(params: ParameterHelper) {
        params.add("typeCode", "Jurisdiction")
    }
}
