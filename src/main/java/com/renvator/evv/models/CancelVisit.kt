/*
 * Describes one visit being cancelled or closed out and turns it into two forms. toParameter fills
 * a ParameterHelper with named keys; some keys are always present and others are added only when
 * their value is non-null. writeToParcel and the CREATOR objects move the same data through an
 * Android Parcel in one fixed field order, with a count before each list and a 0/1 flag before
 * each nullable Boolean or Coordinate. Services nest as CarePlanParameter records, each holding
 * NoteParameter and TaskParameter lists. Tag travels only through the parcel, because Tag is not a
 * Parameter and toParameter never adds it.
 */
package com.renvator.evv.models

import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.Parameter
import com.renvator.core.kotlin.net.datacontract.ParameterHelper
import java.util.Date

/**
 * visitId and unableToCompleteReason are open, so a subclass can override them.
 * startVerificationType and endVerificationType have no defaults, so every caller must supply
 * both. inSeries defaults to false, not null.
 */
open class CancelVisit(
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
    val cancelReason: CancelExtra? = null,
    val cancelNote: CancelExtra? = null
) : Parameter,Parcelable {
    /**
     * One service entry of the visit; it keeps its own times, late-visit fields, notes and tasks.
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
         * The first six keys are added even when their values are null, so actualStartTime and
         * actualEndTime can reach the helper as null.
         */
        override fun toParameter(properties: ParameterHelper) {
            properties
                .add("id", id)
                .add("completed", isCompleted)
                .add("actualStartTime", actualStartTime)
                .add("actualEndTime", actualEndTime)
                .add("notes", notes)
                .add("tasks", tasks)

            // Each late-visit key is left out entirely when its value is null, rather than added
            // with a null value.
            lateVisitReason?.let { properties.add("lateVisitReason", it) }
            lateVisitReasonNote?.let { properties.add("lateVisitReasonNote", it) }
            lateVisitAction?.let { properties.add("lateVisitAction", it) }
        }

        override fun describeContents(): Int = 0

        /**
         * CREATOR reads fields back in exactly this order, so moving, adding or removing a write
         * here needs the matching change in createFromParcel.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(id)
                // The Boolean is stored as an int and read back as readInt() != 0.
                writeInt(if (isCompleted) 1 else 0)
                writeSerializable(actualStartTime)
                writeSerializable(actualEndTime)

                // Nested notes are written inline, without a class name, after their count. For
                // example, two notes and no tasks write 2, note, note, 0, so the reader must use
                // the matching CREATOR and loop the same number of times.
                writeInt(notes.size)
                notes.forEach { it.writeToParcel(dest, flags) }

                writeInt(tasks.size)
                tasks.forEach { it.writeToParcel(dest, flags) }

                writeString(lateVisitReason)
                writeString(lateVisitReasonNote)
                writeString(lateVisitAction)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CarePlanParameter> = object :
                Parcelable.Creator<CarePlanParameter> {
                override fun createFromParcel(parcel: Parcel): CarePlanParameter =
                        with(parcel) {
                            // requireNotNull throws IllegalArgumentException if a null id was
                            // written.
                            val id = requireNotNull(readString())
                            val isCompleted = readInt() != 0
                            // A Date written as null by writeSerializable reads back as null,
                            // which the nullable cast accepts.
                            val actualStartTime = parcel.readSerializable() as Date?
                            val actualEndTime = parcel.readSerializable() as Date?

                            val notesSize = readInt()
                            val notes = mutableListOf<NoteParameter>()
                            // Reads exactly notesSize records; a count of 0 leaves the list empty.
                            for (index in 0 until notesSize)
                                notes.add(NoteParameter.CREATOR.createFromParcel(this))

                            val tasksSize = readInt()
                            val tasks = mutableListOf<TaskParameter>()
                            for (index in 0 until tasksSize)
                                tasks.add(TaskParameter.CREATOR.createFromParcel(this))

                            val lateVisitReason = readString()
                            val lateVisitReasonNote = readString()
                            val lateVisitAction = readString()

                            // The late-visit strings are read last, matching their place at the
                            // end of writeToParcel.
                            CarePlanParameter(id,
                                isCompleted,
                                actualStartTime,
                                actualEndTime,
                                notes,
                                tasks,
                                lateVisitReason,
                                lateVisitReasonNote,
                                lateVisitAction)
                        }

                override fun newArray(size: Int): Array<CarePlanParameter?> = arrayOfNulls(size)
            }
        }
    }

    /**
     * code is the only nullable field here; createFromParcel throws if any of the other strings
     * reads back null.
     */
    class TaskParameter(
        val id: String,
        val taskId: String,
        val code: String?,
        val description: String,
        val isCompleted: Boolean,
        val status: String
    ) : Parameter, Parcelable {
        /**
         * Unlike the late-visit keys, code is added even when it is null.
         */
        override fun toParameter(properties: ParameterHelper) {
            properties
                .add("id", id)
                .add("taskId", taskId)
                .add("code", code)
                .add("description", description)
                .add("completed", isCompleted)
                .add("status", status)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(id)
                writeString(taskId)
                writeString(code)
                writeString(description)
                writeInt(if (isCompleted) 1 else 0)
                writeString(status)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<TaskParameter> = object : Parcelable.Creator<TaskParameter> {
                // Constructor arguments are evaluated left to right, so these reads follow the
                // order of writeToParcel.
                override fun createFromParcel(parcel: Parcel): TaskParameter = with(parcel) {
                    TaskParameter(
                        requireNotNull(readString()),
                        requireNotNull(readString()),
                        readString(),
                        requireNotNull(readString()),
                        readInt() != 0,
                        requireNotNull(readString())
                    )
                }

                override fun newArray(size: Int): Array<TaskParameter?> = arrayOfNulls(size)

            }
        }
    }

    /**
     * A single note with the recipient id it is addressed to; both strings must be non-null when
     * read from a parcel.
     */
    class NoteParameter(val recipientId: String, val note: String) : Parameter, Parcelable {
        override fun toParameter(properties: ParameterHelper) {
            properties
                .add("recipientId", recipientId)
                .add("note", note)
        }

        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(recipientId)
                writeString(note)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<NoteParameter> =
                object : Parcelable.Creator<NoteParameter> {
                    override fun createFromParcel(parcel: Parcel): NoteParameter =
                        with(parcel) {
                            NoteParameter(requireNotNull(readString()), requireNotNull(readString()))
                        }

                    override fun newArray(size: Int): Array<NoteParameter?> = arrayOfNulls(size)

                }
        }
    }

    /**
     * visitId, unableToCompleteReason, the two times, the signer fields, services, both signature
     * strings and both verification types are always added. Every other key is added only when its
     * value is non-null.
     */
    override fun toParameter(properties: ParameterHelper) {
        // Without an unable-to-complete reason or action the visit is sent as "id", otherwise as "visitId"
        if (unableToCompleteReason == null && unableToCompleteAction == null)
            properties.add("id", visitId)
        else
            properties.add("visitId", visitId)

        // unableToCompleteReason is added even when null. With reason and action both null, the
        // helper gets "id" plus a null "unableToCompleteReason".
        properties
            .add("unableToCompleteReason", unableToCompleteReason)
            .add("actualStartTime", actualStartTime)
            .add("actualEndTime", actualEndTime)
            .add("unableToSignReason", unableToSignReason)
            .add("participantSigner", participantSigner)
            .add("services", services)
            .add("participantSignature", participantSignature)
            .add("caregiverSignature", caregiverSignature)

        // The top-level late-visit values are added separately from those inside each service.
        lateVisitReason?.let { properties.add("lateVisitReason", it) }
        lateVisitReasonNote?.let { properties.add("lateVisitReasonNote", it) }
        lateVisitAction?.let { properties.add("lateVisitAction", it) }

        status?.let { properties.add("status", it) }

        // A coordinate becomes two keys, latitude and longitude; when it is null, neither key is
        // added.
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

        // cancelReason is sent under "visitCancelReason" and cancelNote under "visitCancelAction".
        cancelReason?.let {
            properties
                .add("visitCancelReason",it)
        }

        cancelNote?.let {
            properties
                .add("visitCancelAction",it)
        }
        properties.add("startVerificationType",startVerificationType)
        properties.add("endVerificationType",endVerificationType)

        // The action also decides the "id" or "visitId" key above, but it is added itself only
        // when non-null.
        unableToCompleteAction?.let {
            properties.add("unableToCompleteAction", it)
        }

        providerId?.let {
            properties.add("providerId", it)
        }

        uiType?.let {
            properties.add("uiType", it)
        }

        // Because inSeries defaults to false, this key is present unless inSeries was set to null
        // explicitly.
        inSeries?.let {
            properties.add("inSeries", it)
        }

    }

    override fun describeContents(): Int = 0

    /**
     * createFromParcel reads fields in this same sequence. actualEndTime comes before the services
     * and actualStartTime after them, so both sides must keep that order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        with(dest) {
            writeString(visitId)
            writeString(providerId)
            writeString(uiType)
            // The nullable Boolean is written as a presence flag and then the value: null gives
            // [0], true gives [1, 1] and false gives [1, 0].
            if (inSeries == null)
                writeInt(0)
            else {
                writeInt(1)
                writeInt(if (inSeries) 1 else 0)
            }
            writeSerializable(actualEndTime)
            writeString(unableToSignReason)
            writeString(participantSigner)

            // The services count comes first so the reader knows how many CarePlanParameter
            // records follow.
            writeInt(services.size)
            services.forEach { it.writeToParcel(dest, flags) }

            writeSerializable(actualStartTime)
            writeString(unableToCompleteReason)
            writeString(unableToCompleteAction)

            writeString(status)

            // let returns the Unit from writeToParcel, which is non-null, so the elvis branch
            // writes 0 only when the coordinate itself is null.
            startCoordinate?.let {
                writeInt(1)
                it.writeToParcel(dest, flags)
            } ?: writeInt(0)

            endCoordinate?.let {
                writeInt(1)
                it.writeToParcel(dest, flags)
            } ?: writeInt(0)

            writeString(caregiverSignature)
            writeString(participantSignature)

            // tag is non-null, so it is always written without a flag, and the reader always
            // builds one.
            tag.writeToParcel(dest, flags)

            writeString(startVerificationType)
            writeString(endVerificationType)

            writeString(lateVisitReason)
            writeString(lateVisitReasonNote)
            writeString(lateVisitAction)
            // writeParcelable also records the class name and accepts null; the reader needs a
            // class loader to resolve that name.
            writeParcelable(cancelReason, flags)
            writeParcelable(cancelNote, flags)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CancelVisit> = object : Parcelable.Creator<CancelVisit> {
            override fun createFromParcel(parcel: Parcel): CancelVisit =
                with(parcel) {
                    // visitId must be present; a null here throws IllegalArgumentException.
                    val visitId = requireNotNull(readString())
                    val providerId = readString()
                    val uiType = readString()
                    // Reads the presence flag and consumes the value int only when the flag is
                    // non-zero, matching writeToParcel.
                    val inSeries = if(readInt() == 0) {
                        null
                    }
                    else {
                        readInt() != 0
                    }
                    val actualEndTime = parcel.readSerializable() as Date?
                    val unableToSignReason = readString()
                    val participantSigner = readString()

                    val servicesSize = readInt()
                    val services = mutableListOf<CarePlanParameter>()
                    for (index in 0 until servicesSize)
                        // Each service consumes its own nested notes and tasks before the next
                        // service starts.
                        services.add(CarePlanParameter.CREATOR.createFromParcel(this))

                    val actualStartTime = parcel.readSerializable() as Date?
                    val unableToCompleteReason = readString()
                    val unableToCompleteAction = readString()

                    val status = readString()

                    // A flag of 0 means no coordinate bytes follow.
                    val startCoordinate = if (readInt() != 0)
                        Coordinate.CREATOR.createFromParcel(this)
                    else
                        null

                    val endCoordinate = if (readInt() != 0)
                        Coordinate.CREATOR.createFromParcel(this)
                    else
                        null

                    val caregiverSignature = readString()
                    val participantSignature = readString()

                    val tag = Tag.CREATOR.createFromParcel(this)

                    // Both verification types are required by the constructor, so a null read
                    // throws.
                    val startVerificationType = requireNotNull(readString())
                    val endVerificationType = requireNotNull(readString())

                    val lateVisitReason = readString()
                    val lateVisitReasonNote = readString()
                    val lateVisitAction = readString()

                    // CancelVisit's class loader is used to load the class named in the parcel for
                    // each CancelExtra; null reads back as null.
                    val cancelReason = readParcelable<CancelExtra>(CancelVisit::class.java.classLoader)
                    val cancelNote = readParcelable<CancelExtra>(CancelVisit::class.java.classLoader)

                    // This always builds a base CancelVisit, so a subclass instance comes back
                    // from a parcel as the base type.
                    CancelVisit(
                        visitId = visitId,
                        providerId = providerId,
                        uiType = uiType,
                        inSeries = inSeries,
                        actualEndTime = actualEndTime,
                        unableToSignReason = unableToSignReason,
                        participantSigner = participantSigner,
                        services = services,
                        actualStartTime = actualStartTime,
                        unableToCompleteReason = unableToCompleteReason,
                        unableToCompleteAction = unableToCompleteAction,
                        status = status,
                        startCoordinate = startCoordinate,
                        endCoordinate = endCoordinate,
                        caregiverSignature = caregiverSignature,
                        participantSignature = participantSignature,
                        tag = tag,
                        startVerificationType = startVerificationType,
                        endVerificationType = endVerificationType,
                        lateVisitReason = lateVisitReason,
                        lateVisitReasonNote = lateVisitReasonNote,
                        lateVisitAction = lateVisitAction,
                        cancelReason = cancelReason,
                        cancelNote = cancelNote
                    )
                }

            override fun newArray(size: Int): Array<CancelVisit?> = arrayOfNulls(size)

        }
    }

    /**
     * Holds the patient name and both signatures as raw bytes, alongside the signature strings in
     * the outer class.
     */
    class Tag(
        var patientName: String? = null,
        var caregiverSignature: ByteArray? = null,
        var participantSignature: ByteArray? = null
    ) : Parcelable {
        override fun describeContents(): Int = 0

        override fun writeToParcel(dest: Parcel, flags: Int) {
            with(dest) {
                writeString(patientName)
                // writeByteArray handles null, and createByteArray returns null for it, so a
                // missing signature stays null after a round trip.
                writeByteArray(caregiverSignature)
                writeByteArray(participantSignature)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Tag> = object : Parcelable.Creator<Tag> {
                // Reads the name and then the two arrays in the order writeToParcel wrote them.
                override fun createFromParcel(parcel: Parcel): Tag = with(parcel) {
                    Tag(
                        readString(),
                        createByteArray(),
                        createByteArray()
                    )
                }

                override fun newArray(size: Int): Array<Tag?> = arrayOfNulls(size)
            }

        }
    }

}
