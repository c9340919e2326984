/*
 * Parcelable pair of optional cancel content and visit attribute, written into request parameters
 * under fixed keys by toParameter.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import kotlinx.parcelize.Parcelize

@Parcelize
open class CancelExtra(val content: String? = null, val visitAttribute: String? = null) : Parameter, Parcelable {
    override fun toParameter(properties: ParameterHelper) {
        properties.add("content", content)
        properties.add("visitAttribute", visitAttribute)
    }
}
