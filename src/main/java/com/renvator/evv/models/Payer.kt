/*
 * Models a payer as an immutable record that PARSER builds from JSON and that moves between
 * Android components as a Parcelable. PARSER reads the plain fields directly and derives four
 * permission flags from a configurationParameters array. writeToParcel and CREATOR must stay in
 * lockstep: every field is written and read back in the same order, and the nullable missed-visit
 * flag travels behind a presence marker.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import org.json.JSONArray
import org.json.JSONObject

data class Payer(override val id: String, val name: String, val allowCreateVisit: Boolean, val hasNoInboundFeeds: Boolean,
                 val enableMissedVisitReporting: Boolean?, val visitStartLateTime: Int = 0,
                 val allowToAddTasksDuringVisit: Boolean, val allowDefaultSignatureValue: Boolean,
                 val allowStartWithoutAddress: Boolean, val shouldGenerateVLOCForScheduleWithoutGPs: Boolean) : Entity, Parcelable {

    /**
     * Returns only the name, so any string conversion of a payer shows its name instead of the
     * data class field list.
     */
    override fun toString(): String {
        return name
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object {
        /**
         * Placeholder with a blank id and name and every flag false; enableMissedVisitReporting is
         * false here, not null.
         */
        val EMPTY_PAYER = Payer("", "", false, false, false, 0, false, false, false, false)

        /**
         * The four configuration flags start false and stay false when the array is absent,
         * because a missing array is replaced by an empty JSONArray.
         */
        val PARSER = { json: JsonHelper ->
            var allowToAddTasksDuringVisit = false
            var allowDefaultSignatureValue = false
            var allowStartWithoutAddress = false
            var shouldGenerateVLOCForScheduleWithoutGPs = false

            val configurationParameters = json.readJsonArray("configurationParameters") ?: JSONArray()
            if (configurationParameters.length() > 0) {
                (0..configurationParameters.length() - 1).forEach {
                    // Every element must be a JSON object; any other element makes this cast throw
                    // and the whole payer fails to parse.
                    val configurationParameterJSON = configurationParameters.get(it) as JSONObject
                    val configurationParameter = JsonHelper(configurationParameterJSON)

                    // Each flag is enabled when its parameter value is "1"
                    val key = configurationParameter.readString("name")
                    if (key == "ALLOW_CAREGIVER_ADD_TASKS_DURING_VISIT") {
                        val value = configurationParameter.readString("value")
                        // Any value other than the string "1", such as "true" or "0", sets the
                        // flag to false.
                        allowToAddTasksDuringVisit = value == "1"
                    }
                    if (key == "ALLOW_DEFAULTING_NO_SIGNATURE_GATHERED_REASON") {
                        val value = configurationParameter.readString("value")
                        allowDefaultSignatureValue = value == "1"
                    }
                    if (key == "MOBILE_START_VISIT_WITHOUT_ADDRESS") {
                        val value = configurationParameter.readString("value")
                        allowStartWithoutAddress = value == "1"
                    }
                    if (key == "GENERATE_VLOC_FOR_SCHEDULED_ADDRESS_WITHOUT_GPS") {
                        val value = configurationParameter.readString("value")
                        shouldGenerateVLOCForScheduleWithoutGPs = value == "1"
                    }

                }
            }

            Payer(json.readString("id"), json.readString("name"), json.readBoolean("allowCreateVisit", false),
                    json.readBoolean("noInboundFeeds", false), json.readBoolean("enableMissedVisitReporting", false),
                    json.readInteger("visitStartLateTime"), allowToAddTasksDuringVisit, allowDefaultSignatureValue,
                    allowStartWithoutAddress, shouldGenerateVLOCForScheduleWithoutGPs)
        }

        @JvmField val CREATOR: Parcelable.Creator<Payer> = object : Parcelable.Creator<Payer> {
            override fun createFromParcel(source: Parcel): Payer {
                // Kotlin evaluates arguments left to right, so these reads follow the order
                // writeToParcel used; the missed-visit flag consumes one int (0 means null) or two
                // ints (1, then the value).
                return Payer(source.readString()!!, source.readString()!!, source.readInt() != 0,
                        source.readInt() != 0, if (source.readInt() == 0) null else source.readInt() != 0,
                        source.readInt(), source.readInt() != 0, source.readInt() != 0,
                        source.readInt() != 0, source.readInt() != 0)
            }

            override fun newArray(size: Int): Array<Payer?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeString(name)
        dest.writeInt((if (allowCreateVisit) 1 else 0))
        dest.writeInt((if (hasNoInboundFeeds) 1 else 0))
        // For example, null writes [0], true writes [1, 1] and false writes [1, 0], so CREATOR can
        // restore null separately from false.
        if (enableMissedVisitReporting == null) {
            dest.writeInt(0)
        } else {
            dest.writeInt(1)
            dest.writeInt((if (enableMissedVisitReporting) 1 else 0))
        }
        dest.writeInt(visitStartLateTime)
        dest.writeInt(if (allowToAddTasksDuringVisit) 1 else 0)
        dest.writeInt(if (allowDefaultSignatureValue) 1 else 0)
        dest.writeInt(if (allowStartWithoutAddress) 1 else 0)
        dest.writeInt(if (shouldGenerateVLOCForScheduleWithoutGPs) 1 else 0)
    }
}
