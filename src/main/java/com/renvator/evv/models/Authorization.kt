/*
 * Parcelable record of an authorization for a procedure, with payer, provider, dates and unit
 * counts, built from JSON by PARSER.
 */
package com.renvator.evv.models

import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.utils.EvvDateUtils
import kotlinx.parcelize.Parcelize
import java.util.Date

@Parcelize
class Authorization(val providerName: String, val payerName: String, val procedureCode: String, val startDate: Date?, val endDate: Date?, val authorizationNumber:String, val totalUnits: Double , val unitsRemaining: Double, val unitType: String) : Parcelable {

    companion object {
        /**
         * Both dates are read with the dash birth-day formatter and can stay null. Missing unit
         * counts fall back to 0.0, so totalUnits and unitsRemaining are never null.
         */
        val PARSER = { helper: JsonHelper ->
            Authorization(
                helper.readString("providerName"),
                helper.readString("payerName"),
                helper.readString("procedureCode"),
                helper.readDate("startDate", EvvDateUtils.BIRTH_DAY_FORMATTER_DASH),
                helper.readDate("endDate", EvvDateUtils.BIRTH_DAY_FORMATTER_DASH),
                helper.readString("authorizationNumber"),
                helper.readDouble("totalUnits") ?: 0.0,
                helper.readDouble("unitsRemaining") ?: 0.0,
                helper.readString("unitType")
            )
        }
    }
}
