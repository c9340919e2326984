/*
 * Holds what was recorded for one visit and sends it out in two ways: toParameter flattens it into
 * named entries on a ParameterHelper, and writeToParcel/CREATOR round-trip it through an Android
 * Parcel. The nested CarePlanParameter, NoteParameter and TaskParameter types follow the same two
 * paths, and each parent hands its children the same helper or parcel. Tag and lastTried appear
 * only in the parcel form, never in toParameter. Every CREATOR must read fields in exactly the
 * order its writeToParcel writes them, because a Parcel has no field names.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

open class PendingVisit(
    open val visitId: String,
    val providerId: String? = null,
    val uiType: String? = null,
    val inSeries: Boolean? = false,

    var actualEndTime: Date? = null,
    var unableToSignReason: String? = null,
    var participantSigner: String? = null,
    var services: List<CarePlanParameter> = emptyList(),
    var actualStartTime: Date? = null,
    open var unableToCompleteReason: String? = null,
    val unableToCompleteAction: String? = null,
    var status: String? = null,

    var startCoordinate: Coordinate? = null,
    var endCoordinate: Coordinate? = null,
    var caregiverSignature: String? = null,
    var participantSignature: String? = null,
    val tag: Tag = Tag(),

    var startVerificationType: String,
    var endVerificationType: String,

    var lateVisitReason: String? = null,
    var lateVisitReasonNote: String? = null,
    var lateVisitAction: String? = null,

    var lastTried: Date? = null
) : Parameter, Parcelable {

    /**
     * The id key depends on the completion fields. The eight chained entries are added even when
     * their values are null. The other optional fields are added only when non-null.
     */
    override fun toParameter(properties: ParameterHelper) {
        // An unfinished visit is sent under "visitId", a regular one under "id"
        if (unableToCompleteReason == null && unableToCompleteAction == null) {
            properties.add("id", visitId)
        } else {
            // Either completion field being non-null selects this branch, e.g. reason null with
            // action set still sends "visitId".
            properties.add("visitId", visitId)
        }

        // These entries go in unconditionally, so any null here is passed straight to
        // ParameterHelper.add.
        properties.add("unableToCompleteReason", unableToCompleteReason)
            .add("actualStartTime", actualStartTime)
            .add("actualEndTime", actualEndTime)
            .add("unableToSignReason", unableToSignReason)
            .add("participantSigner", participantSigner)
            .add("services", services)
            .add("participantSignature", participantSignature)
            .add("caregiverSignature", caregiverSignature)

        lateVisitReason?.let { properties.add("lateVisitReason", it) }
        lateVisitReasonNote?.let { properties.add("lateVisitReasonNote", it) }
        lateVisitAction?.let { properties.add("lateVisitAction", it) }
        status?.let { properties.add("status", it) }

        // A coordinate is split into two flat entries, and neither entry is added when the
        // coordinate is absent.
        startCoordinate?.let {
            properties
                .add("actualStartLatitude", it.latitude)
                .add("actualStartLongitude", it.longitude)
        }

        endCoordinate?.let {
            properties
                .add("actualEndLatitude", it.latitude)
                .add("actualEndLongitude", it.longitude)
        }

        // Both verification types are non-null constructor parameters, so they are always sent.
        properties.add("startVerificationType", startVerificationType)
        properties.add("endVerificationType", endVerificationType)

        unableToCompleteAction?.let { properties.add("unableToCompleteAction", it) }
        providerId?.let { properties.add("providerId", it) }
        uiType?.let { properties.add("uiType", it) }
        // inSeries defaults to false, so this entry is present unless a caller passed null
        // explicitly.
        inSeries?.let { properties.add("inSeries", it) }
    }

    override fun describeContents() = 0

    /**
     * The write order here is the read order in CREATOR.createFromParcel. Adding, removing or
     * reordering a field means changing both together.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(visitId)
        dest.writeString(providerId)
        dest.writeString(uiType)
        // A nullable Boolean takes a presence int and, only if present, a value int: null writes
        // [0], true writes [1,1] and false writes [1,0].
        dest.writeInt(if(inSeries == null) 0 else 1)
        if(inSeries != null) dest.writeInt(if (inSeries) 1 else 0)

        // Dates travel as Serializable and come back via a cast to Date?, which also covers null.
        dest.writeSerializable(actualEndTime)
        dest.writeString(unableToSignReason)
        dest.writeString(participantSigner)
        // The list is written as a count followed by each element, and the reader loops that many
        // times.
        dest.writeInt(services.size)
        services.forEach {
            it.writeToParcel(dest, flags)
        }
        dest.writeSerializable(actualStartTime)
        dest.writeString(unableToCompleteReason)
        dest.writeString(unableToCompleteAction)

        dest.writeString(status)

        // A presence flag comes before the coordinate, since a missing object cannot be written.
        // The reader checks this flag before calling Coordinate.CREATOR.
        val startCoordinateMissing = startCoordinate == null
        dest.writeInt(if (startCoordinateMissing) 0 else 1)

        if(!startCoordinateMissing) {
            // The !! is satisfied by the check just above.
            startCoordinate!!.writeToParcel(dest,flags)
        }

        val endCoordinateMissing = endCoordinate == null
        dest.writeInt(if (endCoordinateMissing) 0 else 1)

        if(!endCoordinateMissing) {
            endCoordinate!!.writeToParcel(dest,flags)
        }

        dest.writeString(caregiverSignature)
        dest.writeString(participantSignature)

        // Tag is non-null, so it is written with no presence flag and always read back.
        tag.writeToParcel(dest, flags)
        // The reader applies !! to these two strings, which matches their non-null types.
        dest.writeString(startVerificationType)
        dest.writeString(endVerificationType)

        dest.writeString(lateVisitReason)
        dest.writeString(lateVisitReasonNote)
        dest.writeString(lateVisitAction)
        // lastTried is written last and exists only in the parcel, since toParameter never sends
        // it.
        dest.writeSerializable(lastTried)
    }

    /**
     * Holds the result for one service in a visit, with its own notes and tasks. It appears in
     * PendingVisit's "services" entry and its parcel list.
     */
    class CarePlanParameter(
        val id: String,
        val isCompleted: Boolean,
        val actualStartTime: Date?,
        val actualEndTime: Date?,
        val notes: List<NoteParameter>,
        val tasks: List<TaskParameter>,
        var lateVisitReason: String? = null,
        var lateVisitReasonNote: String? = null,
        var lateVisitAction: String? = null
    ) : Parameter, Parcelable {

        /**
         * The three late-visit fields are optional and are sent only when set, as in PendingVisit.
         */
        override fun toParameter(properties: ParameterHelper) {
            properties.add("id", id)
                .add("completed", isCompleted)
                .add("actualStartTime", actualStartTime)
                .add("actualEndTime", actualEndTime)
                .add("notes", notes)
                .add("tasks", tasks)
            lateVisitReason?.let { properties.add("lateVisitReason", it) }
            lateVisitReasonNote?.let { properties.add("lateVisitReasonNote", it) }
            lateVisitAction?.let { properties.add("lateVisitAction", it) }
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            // Booleans are written as 1 or 0, and the reader treats any non-zero int as true.
            dest.writeInt(if (isCompleted) 1 else 0)
            dest.writeSerializable(actualStartTime)
            dest.writeSerializable(actualEndTime)
            // Each list is count-prefixed, and notes must come before tasks to match the reader.
            dest.writeInt(notes.size)
            notes.forEach { it.writeToParcel(dest, flags) }
            dest.writeInt(tasks.size)
            tasks.forEach { it.writeToParcel(dest, flags) }
            dest.writeString(lateVisitReason)
            dest.writeString(lateVisitReasonNote)
            dest.writeString(lateVisitAction)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<CarePlanParameter> {
                // The constructor arguments are evaluated left to right, so each argument consumes
                // the parcel in the order writeToParcel produced.
                override fun createFromParcel(parcel: Parcel) = CarePlanParameter(
                    parcel.readString()!!,
                    parcel.readInt() != 0,
                    parcel.readSerializable() as Date?,
                    parcel.readSerializable() as Date?,
                    mutableListOf<NoteParameter>().apply {
                        repeat(parcel.readInt()) {
                            add(NoteParameter.CREATOR.createFromParcel(parcel))
                        }
                    },
                    mutableListOf<TaskParameter>().apply {
                        repeat(parcel.readInt()) {
                            add(TaskParameter.CREATOR.createFromParcel(parcel))
                        }
                    },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<CarePlanParameter>(size)
            }

        }
    }

    /**
     * One note addressed to a recipient. Both fields are non-null and are always sent.
     */
    class NoteParameter(val recipientId: String, val note: String) : Parameter, Parcelable {

        override fun toParameter(properties: ParameterHelper) {
            properties.add("recipientId", recipientId)
                .add("note", note)
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(recipientId)
            dest.writeString(note)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<NoteParameter> {
                // Both strings are read with !!, which matches the non-null constructor.
                override fun createFromParcel(parcel: Parcel) = NoteParameter(parcel.readString()!!, parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<NoteParameter>(size)
            }

        }
    }

    /**
     * One task result within a service. Only code is nullable.
     */
    class TaskParameter(val id: String, val taskId: String, val code: String?, val description: String, val isCompleted: Boolean, val status: String) : Parameter, Parcelable {

        /**
         * code is added even when null, unlike the late-visit fields of its parents.
         */
        override fun toParameter(properties: ParameterHelper) {
            properties.add("id", id)
                .add("taskId", taskId)
                .add("code", code)
                .add("description", description)
                .add("completed", isCompleted)
                .add("status", status)
        }

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(id)
            dest.writeString(taskId)
            dest.writeString(code)
            dest.writeString(description)
            dest.writeInt(if (isCompleted) 1 else 0)
            dest.writeString(status)
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<TaskParameter> {
                // The !! reads are id, taskId, description and status. The third read, code, stays
                // nullable, matching the write order.
                override fun createFromParcel(parcel: Parcel) = TaskParameter(parcel.readString()!!, parcel.readString()!!, parcel.readString(), parcel.readString()!!, parcel.readInt() != 0, parcel.readString()!!)

                override fun newArray(size: Int) = arrayOfNulls<TaskParameter>(size)
            }

        }
    }

    /**
     * Carries signature bytes and names for the visit. It is parceled but never passed to
     * toParameter.
     */
    class Tag(
        var patientName: String? = null,
        var caregiverSignature: ByteArray? = null,

        var participantSignatures: List<Pair<ByteArray, String>> = emptyList(),
        var participantSignatureData: List<SignatureRecipientData> = emptyList()

    ): Parcelable {

        override fun describeContents() = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeString(patientName)
            // With Android's writeByteArray and createByteArray, a null array is written as a null
            // marker and read back as null, so no separate flag is needed.
            dest.writeByteArray(caregiverSignature)
            dest.writeInt(participantSignatures.size)
            participantSignatures.forEach {
                // Each Pair is written as one Serializable object. Kotlin's Pair and a ByteArray
                // are both serializable, and the reader casts back without a type check.
                dest.writeSerializable(it)
            }

            dest.writeInt(participantSignatureData.size)
            // The count comes before the elements, so the reader knows how many
            // SignatureRecipientData entries follow.
            participantSignatureData.forEach {
                it.writeToParcel(dest, flags)
            }
        }

        companion object {
            @JvmField
            val CREATOR = object : Parcelable.Creator<Tag> {
                // The reads follow the write order exactly: name, caregiver bytes, the Pair list,
                // then the SignatureRecipientData list.
                override fun createFromParcel(parcel: Parcel) = Tag(
                    parcel.readString(),
                    parcel.createByteArray(),
                    mutableListOf<Pair<ByteArray, String>>().apply {
                        repeat(parcel.readInt()) {
                            @Suppress("UNCHECKED_CAST")
                            add(parcel.readSerializable() as Pair<ByteArray, String>)
                        }
                    },
                    mutableListOf<SignatureRecipientData>().apply {
                        repeat(parcel.readInt()) {
                            add(SignatureRecipientData.CREATOR.createFromParcel(parcel))
                        }
                    }
                )

                override fun newArray(size: Int) = arrayOfNulls<Tag?>(size)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PendingVisit> {
            // The arguments run in constructor order, which is also the write order. For inSeries,
            // the first readInt is the presence flag and the second is read only when it is
            // non-zero. The two coordinate reads test the same flag in opposite forms, and both
            // treat 0 as missing.
            override fun createFromParcel(parcel: Parcel) = PendingVisit(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readSerializable() as Date?,
                parcel.readString(),
                parcel.readString(),
                mutableListOf<CarePlanParameter>().apply {
                    repeat(parcel.readInt()) {
                        add(CarePlanParameter.CREATOR.createFromParcel(parcel))
                    }
                },
                parcel.readSerializable() as Date?,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                if(parcel.readInt() == 0) null else Coordinate.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() != 0) Coordinate.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                Tag.CREATOR.createFromParcel(parcel),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString(),
                parcel.readSerializable() as Date?
                )

            // The Parcelable contract requires this to create arrays of the given size, filled
            // with nulls.
            override fun newArray(size: Int) = arrayOfNulls<PendingVisit?>(size)
        }

    }
}
