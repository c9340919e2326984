/*
 * A stateless object whose invocation adds only a fixed projection name, so one instance serves
 * every request that uses it.
 */
package com.renvator.evv.managers

import com.renvator.core.kotlin.net.datacontract.ParameterHelper

internal object RecipientDetailInfoParams : (ParameterHelper) -> Unit {

    override fun invoke(params: ParameterHelper): Unit = params.let {
        // Only the projection is sent; no recipient id is added here.
        it.add("projection", "recipientMobileProjection")
    }

}
