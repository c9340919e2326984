/*
 * Holds one scheduled visit and moves it between three sources. PARSER builds it from server JSON.
 * writeToParcel and CREATOR move it across Android component boundaries and must read and write
 * fields in the same order. setFromPending overlays local pending-submission data, and
 * updateSyncedVisit copies in a server copy, both by mutating the var fields in place. Status
 * checks go through VisitStatus. GPS checks resolve a radius from the per-address override, then
 * the payer config, then 0.0, and a radius of 0.0 turns enforcement off.
 */
package com.renvator.evv.models

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.core.kotlin.net.datacontract.RequiredFieldException
import com.renvator.evv.managers.PendingSubmissionManager
import kotlinx.parcelize.parcelableCreator
import java.util.Date

/**
 * Fields declared var are the ones that setFromPending, updateSyncedVisit or callers change after
 * construction. The generated copy() is shallow, so a copied Visit shares its lists and nested
 * objects with this one.
 */
data class Visit(
    override val id: String,
    val scheduledStartTime: Date,
    val scheduledEndTime: Date,
    var updatedTimestamp: Date?,
    var createdTimestamp: Date?,
    override var startTime: Date?,
    override var endTime: Date?,
    val userId:String,
    var status: String,
    var services: List<CarePlan>,
    val patients: List<Patient>,
    var startAddress: Address?,
    var endAddress: Address?,
    override val provider: Provider,
    val payer: Payer?,
    val payerConfig: PayerConfig,
    var actualStartLatitude: Double?,
    var actualStartLongitude: Double?,
    var actualEndLatitude: Double?,
    var actualEndLongitude: Double?,
    var startVerificationType: String?,
    var endVerificationType: String?,
    val visitStartLateTime: Int,
    val payerId: String,
    var note: String,
    val recipientServicesInfo: List<VisitRecipientServiceInfo>,
    var signer: String?,
    var unableToSignReasonId: String?,
    var unableToCompleteReasonId: String?,
    var lateVisitReason: String? = null,
    var lateVisitReasonNote: String? = null,
    var lateVisitAction: String? = null,
    var endAddressAllowedGPSRadiusOverride: Double? = null,
    var startAddressAllowedGPSRadiusOverride: Double? = null,
    val internalId: String
): Entity, Parcelable, EventType {

    /**
     * Groups the JSON parsers, the Parcelable creator and the scheduled-time comparators.
     */
    companion object{
        /**
         * Codes for the start and end verification types; nothing in this class reads them.
         */
        const val NONE_VERIFICATION = "NON"
        const val GPS_VERIFICATION = "GPS"

        /**
         * Reads each field by its JSON key and passes them positionally, so the argument order
         * must follow the constructor. Some keys differ from property names: "actualStartTime" and
         * "actualEndTime" fill startTime and endTime, "recipients" fills patients, and the reason
         * keys fill the *ReasonId fields. Only scheduledStartTime, scheduledEndTime, provider and
         * payerConfig throw RequiredFieldException when absent. Every other value is kept as the
         * reader returns it.
         */
        val PARSER = { json: JsonHelper ->
            val id = json.readString("id")
            val userId = json.readString("userId")
            val status = json.readString("status")
            val scheduledStartTime = json.readDate("scheduledStartTime")
                ?: throw RequiredFieldException("scheduledStartTime")
            val scheduledEndTime = json.readDate("scheduledEndTime")
                ?: throw RequiredFieldException("scheduledEndTime")
            val updatedTimestamp = json.readDate("updatedTimestamp")
            val createdTimestamp = json.readDate("createdTimestamp")
            val actualStartTime = json.readDate("actualStartTime")
            val actualEndTime = json.readDate("actualEndTime")
            val services = json.readList(CarePlan.PARSER, "services")
            val startAddress = json.readObject(Address.PARSER, "startAddress")
            val endAddress = json.readObject(Address.PARSER, "endAddress")
            val patients = json.readList(Patient.PARSER, "recipients")
            val provider = json.readObject(Provider.IN_VISIT_PARSER, "provider")
                ?: throw RequiredFieldException("provider")
            val payer = json.readObject(Payer.PARSER, "payer")
            val payerConfig = json.readObject(PayerConfig.PARSER, "payerConfig")
                ?: throw RequiredFieldException("payerConfig")
            val actualStartLatitude = json.readDouble("actualStartLatitude")
            val actualStartLongitude = json.readDouble("actualStartLongitude")
            val actualEndLatitude = json.readDouble("actualEndLatitude")
            val actualEndLongitude = json.readDouble("actualEndLongitude")
            val startVerificationType = json.readString("startVerificationType")
            val endVerificationType = json.readString("endVerificationType")
            val visitStartLateTime = json.readInteger("visitStartLateTime")
            val payerId = json.readString("payerId")
            val note = json.readString("note")
            val recipientServicesInfo = json.readList(VisitRecipientServiceInfo.PARSER, "visitRecipientServicesInfo")
            val unableToCompleteReasonId = json.readString("unableToCompleteReason")
            val signer = json.readString("signer")
            val unableToSignReasonId = json.readString("unableToSignReason")
            val lateVisitReason = json.readString("lateVisitReason")
            val lateVisitReasonNote = json.readString("lateVisitReasonNote")
            val lateVisitAction = json.readString("lateVisitAction")
            val endAddressAllowedGPSRadiusOverride = json.readDouble("endAddressAllowedGPSRadiusOverride")
            val startAddressAllowedGPSRadiusOverride = json.readDouble("startAddressAllowedGPSRadiusOverride")
            val internalId = json.readString("internalId")

            Visit(id,
                  scheduledStartTime,
                  scheduledEndTime,
                  updatedTimestamp,
                  createdTimestamp,
                  actualStartTime,
                  actualEndTime,
                  userId,
                  status,
                  services,
                  patients,
                  startAddress,
                  endAddress,
                  provider,
                  payer,
                  payerConfig,
                  actualStartLatitude,
                  actualStartLongitude,
                  actualEndLatitude,
                  actualEndLongitude,
                  startVerificationType,
                  endVerificationType,
                  visitStartLateTime,
                  payerId,
                  note,
                  recipientServicesInfo,
                  signer,
                  unableToSignReasonId,
                  unableToCompleteReasonId,
                  lateVisitReason,
                  lateVisitReasonNote,
                  lateVisitAction,
                  endAddressAllowedGPSRadiusOverride,
                  startAddressAllowedGPSRadiusOverride,
                  internalId)
        }

        /**
         * Rebuilds a Visit by reading values in exactly the order writeToParcel wrote them. Each
         * list is read as a count followed by that many items; a count of 0 gives the empty range
         * 1..0 and so an empty list. Nullable objects and doubles are preceded by an int flag
         * where 0 means null. Non-null strings use !!, so a null written there throws on read.
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<Visit> {
            // Needed because readParcelable returns a nullable Patient, and the mapped list is
            // cast to a list of non-null patients.
            @Suppress("UNCHECKED_CAST")
            override fun createFromParcel(parcel: Parcel): Visit {
                return Visit(
                    parcel.readString()!!,
                    parcel.readSerializable() as Date,
                    parcel.readSerializable() as Date,
                    parcel.readSerializable() as Date?,
                    parcel.readSerializable() as Date?,
                    parcel.readSerializable() as Date?,
                    parcel.readSerializable() as Date?,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    (1..parcel.readInt()).map { parcelableCreator<CarePlan>().createFromParcel(parcel) },
                    (1..parcel.readInt()).map { parcel.readParcelable<Patient>(Visit::class.java.classLoader) } as List<Patient>,
                    if (parcel.readInt() == 0) null else Address.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Address.CREATOR.createFromParcel(parcel),
                    Provider.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else Payer.CREATOR.createFromParcel(parcel),
                    PayerConfig.CREATOR.createFromParcel(parcel),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readString()!!,
                    (1..parcel.readInt()).map { VisitRecipientServiceInfo.CREATOR.createFromParcel(parcel) },
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    if (parcel.readInt() == 0) null else parcel.readDouble(),
                    parcel.readString()!!)
            }

            // Required by Parcelable.Creator for typed arrays; the slots start as null.
            override fun newArray(size: Int): Array<Visit?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * List parser built from PARSER, reading the array stored under the key "visits".
         */
        val LIST_PARSER = ListResult.createParser(Companion.PARSER, "visits")

        /**
         * Orders by scheduledStartTime in milliseconds, earliest first; equal times return 0, so a
         * stable sort keeps their input order.
         */
        val ASC_BY_SCHEDULED_COMPARATOR = Comparator<Visit> { v1, v2 ->
            val v1Time = v1.scheduledStartTime.time
            val v2Time = v2.scheduledStartTime.time
            if (v1Time == v2Time) 0 else if (v1Time > v2Time) 1 else -1
        }

        /**
         * Same comparison with the signs swapped, so the latest start comes first: visits at 9:00
         * and 10:00 sort as 10:00, 9:00.
         */
        val DESC_BY_SCHEDULED_COMPARATOR = Comparator<Visit> { v1, v2 ->
            val v1Time = v1.scheduledStartTime.time
            val v2Time = v2.scheduledStartTime.time
            if (v1Time == v2Time) 0 else if (v1Time > v2Time) -1 else 1
        }
    }

    /**
     * Builds a fresh VisitStatus from the raw status string on every access; what each status
     * means is decided there.
     */
    val visitStatus: VisitStatus
        get() = VisitStatus(status, status)

    /**
     * Planned length in milliseconds; for example, 9:00 to 10:30 gives 5,400,000.
     */
    val visitDuration: Long
        get() = scheduledEndTime.time - scheduledStartTime.time;

    /**
     * Actual length in milliseconds; only valid once both startTime and endTime are set, because
     * either null throws.
     */
    val visitRealDuration: Long
        get() = endTime!!.time - startTime!!.time

    /**
     * Falls back in order. With an override of null and a payer radius of 150.0, the result is
     * 150.0. With neither set it is 0.0, which makes isGPSVerificationEnforcedForVisitStart return
     * false.
     */
    val allowedStartRadius: Double
        get() = startAddressAllowedGPSRadiusOverride ?: payerConfig.allowedGPSRadius ?: 0.0

    val allowedEndRadius: Double
        get() = endAddressAllowedGPSRadiusOverride ?: payerConfig.allowedGPSRadius ?: 0.0

    /**
     * Removes later repeats of a care plan id and keeps the first occurrence. For ids [A, B, A, C,
     * B], indexes 2 and 4 are marked, leaving [A, B, C]. The pairwise scan is quadratic in the
     * list size. Lists of 0 or 1 items skip the scan and come back as an equal new list.
     */
    fun getFilteredServices() : List<CarePlan> {
        val duplicateCarePlanIndexes = ArrayList<Int>()
        if (services.size > 1) {
            for (i in 0 until services.size) {
                for (j in i+1 until services.size) {
                    if (services[j].id == services[i].id
                            && !duplicateCarePlanIndexes.contains(j)) {
                        duplicateCarePlanIndexes.add(j)
                    }
                }
            }
        }
        return services.filterIndexed { index, _ -> !duplicateCarePlanIndexes.contains(index) }
    }

    /**
     * Returns a new Visit and leaves this one unchanged. It clears the start time, start
     * coordinates and status, and rebuilds each care plan with every task uncompleted and its
     * third and fourth constructor arguments set to null. End time, end coordinates, verification
     * types and notes are carried over as they are.
     */
    fun getVisitInNotStartedState(): Visit = this.copy(startTime = null,
                status = "",
                services = services.map { cp -> cp.copy(cp.id, cp.tasks.map { t -> t.copy(completed = false) }, null, null, completed = false) },
                actualStartLatitude = null,
                actualStartLongitude = null)

    /**
     * All five status flags delegate to a freshly built visitStatus, so they always reflect the
     * current status string.
     */
    val isCompletedOrCancelled: Boolean get() {
        val status = visitStatus
        return status.isCompleted || status.isCancelled
    }

    val isCompleted: Boolean get() {
        val status = visitStatus
        return status.isCompleted
    }

    val isCancelled: Boolean get() {
        val status = visitStatus
        return status.isCancelled
    }

    val isInProgress: Boolean get() {
        val status = visitStatus
        return status.isInProgress
    }

    val isNotStarted: Boolean get() {
        val status = visitStatus
        return status.isNotStarted
    }

    /**
     * Start GPS is enforced only if the payer enforces it and the resolved start radius is
     * positive; an enforcing payer with radius 0.0 still returns false.
     */
    fun isGPSVerificationEnforcedForVisitStart(): Boolean {
        return payerConfig.enforceGPSVerification
                && allowedStartRadius > 0.0
    }

    /**
     * Same rule as the start check, using the end-side radius.
     */
    fun isGPSVerificationEnforcedForVisitEnd(): Boolean {
        return payerConfig.enforceGPSVerification
                && allowedEndRadius > 0.0
    }

    /**
     * Looks up the pending state keyed by this visit's userId and id; the result may be null.
     */
    fun getPendingStatus(context: Context): String? {
        return PendingSubmissionManager.getVisitPendingStatus(userId, id, context)
    }

    private fun getPendingVisit(context: Context): PendingVisit? {
        return PendingSubmissionManager.getPendingVisit(userId, id, context)
    }

    /**
     * Does nothing when no pending visit is stored. Otherwise it replaces the times and status (a
     * null pending status becomes ""). It then copies completion flags onto care plans and tasks
     * whose ids match the pending ones; unmatched entries on either side are left alone. The
     * CarePlan and task objects are changed in place, so every Visit copy that shares this
     * services list sees the change.
     */
    fun setFromPending(context: Context) {
        getPendingVisit(context)?.let { pv ->
            startTime = pv.actualStartTime
            endTime = pv.actualEndTime
            status = pv.status ?: ""
            //Recompute the services data
            services.forEach { cp ->
                pv.services.find { cp.id == it.id }?.let {
                    cp.completed = it.isCompleted
                    for (task in cp.tasks) {
                        // Inside this lambda, it is the pending task; the outer it is the pending
                        // care plan.
                        it.tasks.find { up -> task.id == up.id }?.let {
                            task.status = it.status
                            task.completed = it.isCompleted
                        }
                    }
                }
            }
        }
    }

    /**
     * Overwrites the mutable progress and sign-off fields with the server copy. The services list
     * is taken by reference, not copied. Addresses, GPS radius overrides and the val fields are
     * not touched.
     */
    fun updateSyncedVisit(syncedVisit: Visit) {
        this.updatedTimestamp = syncedVisit.updatedTimestamp
        this.createdTimestamp = syncedVisit.createdTimestamp
        this.startTime = syncedVisit.startTime
        this.endTime = syncedVisit.endTime
        this.note = syncedVisit.note
        this.services = syncedVisit.services
        this.status = syncedVisit.status
        this.unableToCompleteReasonId = syncedVisit.unableToCompleteReasonId
        this.signer = syncedVisit.signer
        this.unableToSignReasonId = syncedVisit.unableToSignReasonId
        this.actualStartLatitude = syncedVisit.actualStartLatitude
        this.actualStartLongitude = syncedVisit.actualStartLongitude
        this.actualEndLatitude = syncedVisit.actualEndLatitude
        this.actualEndLongitude = syncedVisit.actualEndLongitude
        this.startVerificationType = syncedVisit.startVerificationType
        this.endVerificationType = syncedVisit.endVerificationType
        this.lateVisitReason = syncedVisit.lateVisitReason
        this.lateVisitReasonNote = syncedVisit.lateVisitReasonNote
        this.lateVisitAction = syncedVisit.lateVisitAction
    }

    /**
     * Returns true only when the synced timestamp is strictly later. Equal or earlier timestamps
     * give false, and a missing timestamp on either side gives null, meaning the two cannot be
     * compared.
     */
    fun isRemotelyChanged(syncedVisit: Visit): Boolean? {
        if (updatedTimestamp != null && syncedVisit.updatedTimestamp != null)
            return syncedVisit.updatedTimestamp!!.compareTo(updatedTimestamp!!) > 0
        else return null
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order here is the contract CREATOR reads back. A new field must be added at the
     * same position in both, or every later value is misread. Dates go in as Serializable, and a
     * null date comes back as null.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeSerializable(scheduledStartTime)
        parcel.writeSerializable(scheduledEndTime)
        parcel.writeSerializable(updatedTimestamp)
        parcel.writeSerializable(createdTimestamp)
        parcel.writeSerializable(startTime)
        parcel.writeSerializable(endTime)
        parcel.writeString(userId)
        parcel.writeString(status)
        // Services are written without a class name and read back through parcelableCreator.
        // Patients use writeParcelable, which includes the class name, and are read with
        // readParcelable and a class loader. Each side must keep its own matching method.
        parcel.writeInt(services.size)
        services.forEach { item -> item.writeToParcel(parcel, flags) }
        parcel.writeInt(patients.size)
        patients.forEach { item -> parcel.writeParcelable(item, flags) }
        // Flag 1 followed by the object, or flag 0 alone, mirroring the null check in CREATOR.
        if (startAddress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            startAddress!!.writeToParcel(parcel, flags)
        }
        if (endAddress == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            endAddress!!.writeToParcel(parcel, flags)
        }
        // Provider and payerConfig are non-null, so they are written with no presence flag.
        provider.writeToParcel(parcel, flags)
        if (payer == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            payer.writeToParcel(parcel, flags)
        }
        payerConfig.writeToParcel(parcel, flags)
        // Each coordinate gets its own flag so a missing value is not confused with 0.0.
        if (actualStartLatitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(actualStartLatitude!!)
        }
        if (actualStartLongitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(actualStartLongitude!!)
        }
        if (actualEndLatitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(actualEndLatitude!!)
        }
        if (actualEndLongitude == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(actualEndLongitude!!)
        }
        // Nullable strings rely on Parcel's own null encoding, so they need no separate flag.
        parcel.writeString(startVerificationType)
        parcel.writeString(endVerificationType)
        parcel.writeInt(visitStartLateTime)
        parcel.writeString(payerId)
        parcel.writeString(note)
        parcel.writeInt(recipientServicesInfo.size)
        recipientServicesInfo.forEach { item -> item.writeToParcel(parcel, flags) }
        parcel.writeString(signer)
        parcel.writeString(unableToSignReasonId)
        parcel.writeString(unableToCompleteReasonId)
        parcel.writeString(lateVisitReason)
        parcel.writeString(lateVisitReasonNote)
        parcel.writeString(lateVisitAction)
        // The end override is written before the start override, which is the reverse of the
        // constructor order; CREATOR reads them in this same order.
        if (endAddressAllowedGPSRadiusOverride == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(endAddressAllowedGPSRadiusOverride!!)
        }
        if (startAddressAllowedGPSRadiusOverride == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeDouble(startAddressAllowedGPSRadiusOverride!!)
        }
        // Written last; CREATOR reads it with !!, so it must not be null.
        parcel.writeString(internalId)
    }
}
