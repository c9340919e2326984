/*
 * A stateless singleton that fills a ParameterHelper with fixed reason-code filters, chaining each
 * add on the result of the previous one.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal object AllReasonCodeParams : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        // Same filters as AllActionTakenParams, but with type LATE_VISIT_REASON_CODE.
        it.add("active", true)
                .add("evvReasonCodes", true)
                .add("types", arrayOf("LATE_VISIT_REASON_CODE"))
    }

}
