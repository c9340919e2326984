/*
 * A stateless object, so one shared instance serves every request; invoking it adds the two fixed
 * flags.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal object ProvidersParams : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        it.add("active", true)
        // sort is sent as a boolean flag, not a field list.
        it.add("sort", true)
    }

}
