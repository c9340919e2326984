/*
 * Carries a late-visit report for one visit and writes it out as request parameters; the class is
 * open and Parcelable.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import kotlinx.parcelize.Parcelize

@Parcelize
open class LateVisitUpdate(
    open val visitId: String,
    var lateVisitReason: String? = null,
    var lateVisitReasonNote: String? = null,
    var lateVisitAction: String? = null,
    var status: String? = null
) : Parameter, Parcelable{

    /**
     * The visit id is always sent under the key id, and each other field is added only when
     * non-null. For example, setting only status sends just id and status.
     */
    override fun toParameter(properties: ParameterHelper) {
        properties.add("id", visitId)
        status?.let { properties.add("status", it) }
        lateVisitReason?.let { properties.add("lateVisitReason", it) }
        lateVisitReasonNote?.let { properties.add("lateVisitReasonNote", it) }
        lateVisitAction?.let { properties.add("lateVisitAction", it) }
    }
}
