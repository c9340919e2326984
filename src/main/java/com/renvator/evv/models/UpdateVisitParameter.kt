/*
 * Carries the changes for updating one visit, keyed by its id, in two forms. toParameter writes
 * each field into a ParameterHelper under its request name. writeToParcel and the nested Creator
 * move the same fields through an Android Parcel, so they must write and read in exactly the same
 * order, because a Parcel holds only a sequence of values and no names.
 */
package com.renvator.evv.models

import com.renvator.core.kotlin.net.datacontract.Parameter
import java.util.Date

class UpdateVisitParameter(
    val visitId: String,
    var status: String? = null,
    var actualStartTime: Date? = null,
    var actualStartLatitude: Double? = null,
    var actualStartLongitude: Double? = null,
    var startVerificationType: String? = null,
    var lateVisitReason: String? = null,
    var lateVisitReasonNote: String? = null,
    var lateVisitAction: String? = null,
    var isUndoStart: Boolean = false,
) : Parameter, android.os.Parcelable {
    override fun toParameter(properties: com.renvator.core.kotlin.net.datacontract.ParameterHelper) {
        // The visit id goes out under the key "id", not "visitId".
        properties.add("id", visitId)
        properties.addNullable("status", status)
        properties.add("actualStartTime", actualStartTime)
        properties.add("actualStartLatitude", actualStartLatitude)
        properties.add("actualStartLongitude", actualStartLongitude)
        properties.addNullable("startVerificationType", startVerificationType)
        properties.addNullable("lateVisitReasonNote", lateVisitReasonNote)
        properties.add("isUndoStart", isUndoStart)

        // A null or empty late-visit reason is sent as an explicit null entry, so an empty string
        // never reaches the request; the note and action below follow the same rule.
        if (!lateVisitReason.isNullOrEmpty()) {
            properties.add("lateVisitReason", lateVisitReason)
        } else {
            properties.addNull("lateVisitReason")
        }

        if (!lateVisitReasonNote.isNullOrEmpty()) {
            properties.addNullable("lateVisitReasonNote", lateVisitReasonNote)
        } else {
            properties.addNull("lateVisitReasonNote")
        }

        if (!lateVisitAction.isNullOrEmpty()) {
            properties.add(
                "lateVisitAction",
                lateVisitAction
            )
        } else{
            properties.addNull("lateVisitAction")
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(parcel: android.os.Parcel, flags: Int) =
        with(parcel) {
            writeString(visitId)
            writeString(status)
            writeSerializable(actualStartTime)

            // Nullable doubles are written as a presence flag and then the value: null gives just
            // 0, while 12.5 gives 1 and then 12.5. createFromParcel reads the flag first to mirror
            // this.
            if (actualStartLatitude == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(actualStartLatitude!!)
            }

            if (actualStartLongitude == null) {
                writeInt(0)
            } else {
                writeInt(1)
                writeDouble(actualStartLongitude!!)
            }

            writeString(startVerificationType)
            writeString(lateVisitReason)
            writeString(lateVisitReasonNote)
            writeString(lateVisitAction)
            // The Boolean travels as an int, and reading it back treats any non-zero value as
            // true.
            writeInt(if (isUndoStart) 1 else 0)

            // Makes the with block, and so the expression body, evaluate to Unit as the override
            // requires.
            Unit
        }

    companion object {
        /**
         * Exposes CREATOR as a static field, which Android looks up by name to rebuild parcelled
         * objects.
         */
        @JvmField
        val CREATOR: android.os.Parcelable.Creator<UpdateVisitParameter> = Creator()
    }

    class Creator : android.os.Parcelable.Creator<UpdateVisitParameter> {
        override fun createFromParcel(parcel: android.os.Parcel) =
            UpdateVisitParameter(
                visitId = parcel.readString()!!,
                status = parcel.readString(),
                actualStartTime = parcel.readSerializable() as Date?,
                actualStartLatitude = if (parcel.readInt() == 0) null else parcel.readDouble(),
                actualStartLongitude = if (parcel.readInt() == 0) null else parcel.readDouble(),
                startVerificationType = parcel.readString(),
                lateVisitReason = parcel.readString(),
                lateVisitReasonNote = parcel.readString(),
                lateVisitAction = parcel.readString(),
                isUndoStart = parcel.readInt() != 0
            )

        override fun newArray(count: Int) = arrayOfNulls<UpdateVisitParameter>(count)
    }
}
