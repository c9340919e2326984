/*
 * Tracks one visit in progress for the current user: its times, start and end coordinates,
 * care-plan services with their tasks and notes, signers, reasons, signature timestamps and a
 * final resolution. Each setter lambda and most mutators change the private SavedState and then
 * call persists, which writes the whole state as Gson JSON to shared preferences under a per-user
 * key; restore reads it back. startVisit, overwriteCurrentVisitWith, reset and restore replace the
 * state, while the service and task mutators change the SavedCarePlan objects in that state and
 * save again. Signature images are PNG files in a per-user folder, read back when
 * toVerifyParameter builds the completion payload. Separate Compose snapshot lists, LiveData and a
 * StateFlow hold per-recipient signature screen state, and none of these is persisted.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.text.TextUtils
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.renvator.evv.R
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedCarePlanNote
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.models.SignatureRecipientData
import com.renvator.evv.models.Signatures
import com.renvator.evv.models.Signer
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.User
import com.renvator.evv.models.Visit
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.utils.ImageHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.convertCarePlansToSavedCarePlans
import com.renvator.evv.utils.currentCarePlan
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlin.math.abs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * A new instance starts with an empty SavedState, so the getters return defaults until restore,
 * startVisit or overwriteCurrentVisitWith fills it.
 */
class VisitServiceViewModel : ViewModel() {
    /**
     * SavedState starts at UNRESOLVED, and only finish changes it.
     */
    enum class Resolution {
        UNRESOLVED, RESOLVED, CANCELLED
    }

    /**
     * Replaced as a whole by startVisit, reset, restore and overwriteCurrentVisitWith. Every
     * getter reads it at call time, so a value read earlier does not follow a later replacement.
     */
    private var state = SavedState()
    /**
     * Also copies the time onto the stored visit's endTime so the persisted visit and timeOut
     * agree. A null time clears both.
     */
    val setTimeOut: (Date?, Context) -> Unit = { time, context ->
        state.timeOut = time
        state.visit?.let { it.endTime = time }
        persists(context)
    }

    /**
     * Every setter lambda assigns one field and then persists the whole state, so each call
     * rewrites the complete JSON snapshot, not just the changed field.
     */
    val setServices: (List<SavedCarePlan>, Context) -> Unit = { services, context ->
        state.services = services
        persists(context)
    }

    val setSigner: (Signer, Context) -> Unit = { signer, context ->
        state.signer = signer
        persists(context)
    }

    val setSigners: (List<Signer>, Context) -> Unit = { signers, context ->
        state.signers = signers
        persists(context)
    }

    val setReason: (Reason, Context) -> Unit = { reason, context ->
        state.reason = reason
        persists(context)
    }

    val setReasons: (List<Reason>, Context) -> Unit = { reasons, context ->
        state.reasons = reasons
        persists(context)
    }

    val saveSignaturesTimeStamps: (List<Date?>, Context) -> Unit = { timeStamps, context ->
        state.signaturesTimeStamps = timeStamps
        persists(context)
    }

    val setEndCoordinate: (Coordinate?, Context) -> Unit = { endCoordinate, context ->
        state.endCoordinate = endCoordinate
        persists(context)
    }

    val setServicesEnded: (Boolean, Context) -> Unit = { ended, context ->
        state.servicesEnded = ended
        persists(context)
    }

    val setIsServicesCheckout: (Boolean, Context) -> Unit = { checkout, context ->
        state.isServiceCheckout = checkout
        persists(context)
    }

    /**
     * Null is stored as given and stays distinct from false after a persist and restore round
     * trip.
     */
    val setHaveQuestionnaire: (Boolean?, Context) -> Unit = { have, context ->
        state.haveQuestionnaire = have
        persists(context)
    }

    val setCurrentCarePlanId: (String, Context) -> Unit = { currentCarePlanId, context ->
        state.currentCarePlanId = currentCarePlanId
        persists(context)
    }

    /**
     * This id picks both the preferences key used by persists and restore and the signature
     * folder, so each user's visit data and images are kept apart.
     */
    private val currentUserId: (Context) -> String = CurrentUserIdResolver

    val isFinished: Boolean get() = state.finished
    val visit: Visit? get() = state.visit
    val timeIn: Date? get() = state.timeIn
    val timeOut: Date? get() = state.timeOut
    val services: List<SavedCarePlan> get() = state.services
    fun getSigner(): Signer = state.signer
    val signers: List<Signer> get() = state.signers
    fun getReason(): Reason = state.reason
    val reasons: List<Reason> get() = state.reasons
    val signaturesTimeStamps: List<Date?> get() = state.signaturesTimeStamps
    val resolution: Resolution get() = state.resolution
    val endCoordinate: Coordinate? get() = state.endCoordinate
    val servicesEnded: Boolean get() = state.servicesEnded
    val isServicesCheckout: Boolean get() = state.isServiceCheckout
    val haveQuestionnaire: Boolean? get() = state.haveQuestionnaire
    /**
     * Derived at call time from whether a start coordinate was captured. A null coordinate gives
     * "NON", and any non-null coordinate gives "GPS".
     */
    val startVerificationType: String get() = if (state.startCoordinate != null) "GPS" else "NON"
    val endVerificationType: String get() = if (state.endCoordinate != null) "GPS" else "NON"
    val currentCarePlanId: String get() = state.currentCarePlanId
    /**
     * True only while a visit is stored and finish has not run. After finish the visit stays in
     * state, but this returns false.
     */
    fun isInProgress(): Boolean = (state.visit != null && !state.finished)
    /**
     * Counts only services marked done. It returns true when none is done, or when any done
     * service has a null duration or one under 60 seconds. For example, done durations of 120 and
     * 45 give true, and 120 and 60 give false.
     */
    fun servicesHaveMissingTime(): Boolean {
        val selectedServices = services.filter { it.done }
        return if (selectedServices.isEmpty()) true
        else selectedServices.any { it.durationInSeconds == null || it.durationInSeconds!! < 60.0 }
    }
    /**
     * Throws if timeIn or timeOut is null. For example, a 1,830,000 ms gap gives 1830.0 seconds,
     * and fractions of a second are kept.
     */
    val actualTotalVisitTimeInSeconds: Double
        get() = (timeOut!!.time - timeIn!!.time).toDouble() / 1000

    // Calculate visit duration in seconds
    private fun getVisitDurationInSeconds(): Long {
        // Unlike actualTotalVisitTimeInSeconds, a missing time counts as 0 ms here instead of
        // throwing, and the integer division drops partial seconds.
        val timeInMillis = timeIn?.time ?: 0
        val timeOutMillis = timeOut?.time ?: 0
        return (timeOutMillis - timeInMillis) / 1000
    }

    /**
     * Compares the summed time of the done services with the whole visit length in either
     * direction. For example, a 1800 s visit with done services of 1000 and 760 s differs by 40 s
     * and gives false, while 1000 and 700 s differ by 100 s and give true.
     */
    fun thereIsTimeDifferenceToApply(): Boolean {
        // Get only the services that are done (selected by the user)
        val selectedServices = services.filter { it.done }

        if (selectedServices.isEmpty()) return true // No selected services

        // Calculate the sum of time for the selected services
        val servicesTotalTime = selectedServices.sumOf { it.visitDurationInSecondsNonNull() }

        // Calculate the total visit duration
        val visitDurationInSeconds = getVisitDurationInSeconds()

        // Check the difference between the selected services time and the visit duration
        val timeDifference = abs(visitDurationInSeconds - servicesTotalTime)

        // A gap of 59 seconds or less counts as no difference.
        return timeDifference > 59
    }

    // Initialize mutable live data for the note contents
    val visitLocationNote = MutableLiveData<String?>(null)
    /**
     * Neither note LiveData is part of SavedState, so both are lost when the view model is
     * recreated.
     */
    val visitLocationVarianceReason = MutableLiveData<String?>(null)

    /**
     * Setting value directly means this must run on the main thread, as MutableLiveData requires.
     */
    fun resetNoteContents() {
        this.visitLocationNote.value = null
        this.visitLocationVarianceReason.value = null
    }

    // ✅ Use SnapshotStateList for Compose state tracking
    private val _recipientsSignatures = mutableStateListOf<Bitmap?>()
    /**
     * Holds one slot per recipient in patient order. Entries must be added with addSignature
     * before setSignature can replace them. This list is not saved to disk; saveSignature writes
     * the files separately. Its size sets how many files the signature readers below look for.
     */
    val recipientsSignatures: List<Bitmap?> = _recipientsSignatures // Expose read-only

    // ✅ Function to clear all signatures
    fun clearSignatures() {
        _recipientsSignatures.clear()
    }

    // ✅ Function to add a new signature
    fun addSignature(bitmap: Bitmap?) {
        _recipientsSignatures.add(bitmap)
    }

    // ✅ Function to set an existing signature
    fun setSignature(recipientIndex: Int, bitmap: Bitmap?) {
        // Throws IndexOutOfBoundsException unless an entry already exists at recipientIndex.
        _recipientsSignatures[recipientIndex] = bitmap
    }

    // Backing field for state (private)
    private val _allSignaturesValidated = MutableStateFlow(false)

    // Exposed state (read-only)
    val allSignaturesValidated: StateFlow<Boolean> = _allSignaturesValidated


    // ✅ Use SnapshotStateList for Compose state tracking
    private val _itemsStatus = mutableStateListOf<Boolean>()
    /**
     * Follows the same add-then-set rule as the signature list: setStatusToItem needs an existing
     * index.
     */
    val itemStatus: List<Boolean> = _itemsStatus // Expose read-only

    // ✅ Function to clear all items statuses
    fun clearStatuses() {
        _itemsStatus.clear()
    }

    // ✅ Function to add a new status
    fun addStatusToItem(status: Boolean) {
        _itemsStatus.add(status)
    }

    // ✅ Function to set an existing status
    fun setStatusToItem(index: Int, status: Boolean) {
        // Throws if index is not below the current size.
        _itemsStatus[index] = status
    }

    // MutableLiveData to hold the signature bitmap for the recipient
    private val _signatureRecipientLiveData = MutableLiveData<Bitmap?>(null)
    // Expose LiveData for observing the signature bitmap for recipient
    val signatureRecipientLiveData: LiveData<Bitmap?> get() = _signatureRecipientLiveData

    // MutableLiveData to hold the signature bitmap for caregiver
    private val _signatureCaregiverLiveData = MutableLiveData<Bitmap?>(null)
    // Expose LiveData for observing the signature bitmap for caregiver
    val signatureCaregiverLiveData: LiveData<Bitmap?> get() = _signatureCaregiverLiveData

    /**
     * Reads and writes go through the LiveData value, so observers of signatureRecipientLiveData
     * see every assignment, and the setter must run on the main thread.
     */
    var bitmapRecipient: Bitmap?
        get() = _signatureRecipientLiveData.value
        set(bitmap) {
            _signatureRecipientLiveData.value = bitmap
        }

    //signer, reason and time stamps per index
    //====================================================================================
    // ✅ Use SnapshotStateList for Compose state tracking
    private val _currentSigners = mutableStateListOf<Signer>()
    /**
     * Kept in step by index with currentReasonsSelected and recipientsSignatures.
     * verifySignaturesNotEmptyWithoutReason reads all three at each patient index, so each needs
     * an entry per patient first. None of them is persisted, unlike state.signers and
     * state.reasons.
     */
    val currentSigners: List<Signer> = _currentSigners // Expose read-only

    // ✅ Function to clear all signers
    fun clearSigners() {
        _currentSigners.clear()
    }

    // ✅ Function to add a new signer
    fun addSigner(signerSelected: Signer) {
        _currentSigners.add(signerSelected)
    }

    // ✅ Function to set an existing signer
    fun setSigner(index: Int, signerSelected: Signer) {
        _currentSigners[index] = signerSelected
    }

    // ✅ Function to get an existing signer
    fun getSignerOnIndex(index: Int): Signer {
        // Throws when index is out of range, so signers must be added before they are read.
        return _currentSigners[index]
    }
    //====================================================================================
    // ✅ Use SnapshotStateList for Compose state tracking
    private val _currentReasonsSelected = mutableStateListOf<Reason>()
    val currentReasonsSelected: List<Reason> = _currentReasonsSelected // Expose read-only

    // ✅ Function to clear all reasons
    fun clearReasons() {
        _currentReasonsSelected.clear()
    }

    // ✅ Function to add a new reason
    fun addReasonSelected(reasonSelected: Reason) {
        _currentReasonsSelected.add(reasonSelected)
    }

    // ✅ Function to set an existing reason
    fun setReasonSelected(index: Int, reasonSelected: Reason) {
        _currentReasonsSelected[index] = reasonSelected
    }
    //====================================================================================
    // ✅ Use SnapshotStateList for Compose state tracking
    private val _currentTimeStamps = mutableStateListOf<Date?>()
    /**
     * Only this view model's own methods touch these timestamps; state.signaturesTimeStamps is set
     * separately through saveSignaturesTimeStamps.
     */
    val currentTimeStamps: List<Date?> = _currentTimeStamps // Expose read-only

    // ✅ Function to clear all time stamps
    fun clearTimeStamps() {
        _currentTimeStamps.clear()
    }

    // ✅ Function to add a new time stamp
    fun addTimeStamp(timeStamp: Date?) {
        _currentTimeStamps.add(timeStamp)
    }

    // ✅ Function to set an existing time stamp
    fun setTimeStamp(index: Int, timeStamp: Date?) {
        _currentTimeStamps[index] = timeStamp
    }

    // Function to set the bitmap for the caregiver and emit the result
    var bitmapCaregiver: Bitmap?
        get() = _signatureCaregiverLiveData.value
        set(bitmap) {
            // Like bitmapRecipient, this sets the LiveData value, so it must be called on the main
            // thread.
            _signatureCaregiverLiveData.value = bitmap
        }

    /**
     * Starts a visit from a clean state. The Visit object passed in is changed in place: its
     * status and timestamps are overwritten. Nothing is persisted until setServices runs, so the
     * first snapshot includes every field assigned above it.
     */
    fun startVisit(
        visit: Visit,
        actualStartTime: Date,
        coordinate: Coordinate?,
        context: Context
    ) {
        // Replacing the state first makes sure no field from an earlier visit, such as timeOut or
        // resolution, carries over.
        state = SavedState()
        visit.status = "IN_PROGRESS"
        visit.updatedTimestamp = actualStartTime
        visit.startTime = actualStartTime
        this@VisitServiceViewModel.state.visit = visit
        this@VisitServiceViewModel.state.timeIn = actualStartTime
        this@VisitServiceViewModel.state.finished = false
        this@VisitServiceViewModel.state.startCoordinate = coordinate
        this@VisitServiceViewModel.state.signer = Signer("RECIPIENT", "")
        this@VisitServiceViewModel.state.reason = Reason.EMPTY_REASON
        // Reads the getter, which checks the startCoordinate assigned two lines earlier, so this
        // must come after that assignment to store "GPS" when a coordinate was given.
        this@VisitServiceViewModel.state.startVerificationType = startVerificationType
        // Gives one empty signer and one empty reason per patient, so index-based reads line up
        // with the patient list.
        this@VisitServiceViewModel.state.signers = generateDefaultRecipientList(visit)
        this@VisitServiceViewModel.state.reasons = generateDefaultReasonList(visit)

        // Remove all the signatures from the storage.
        removeSignatures(context)
        // Convert the care plans into a savedCarePlans and store them into the state.
        val savedCarePlans = convertCarePlansToSavedCarePlans(visit.services)
        // This setter persists, and its call writes the first snapshot of the new visit.
        this@VisitServiceViewModel.setServices(savedCarePlans, context)

        // Marks every service done and clears every task's done flag, then persists again.
        this@VisitServiceViewModel.setServicesCodeChecked(true, context)
    }

    /**
     * Uses the same EMPTY_SIGNER reference for every slot. For example, three patients give three
     * entries pointing to one object.
     */
    private fun generateDefaultRecipientList(visit: Visit): MutableList<Signer> {
        val defaultRecipientList = mutableListOf<Signer>()
        visit.patients.forEachIndexed { index, patient ->
            defaultRecipientList.add(index, Signer.EMPTY_SIGNER)
        }
        return defaultRecipientList
    }

    private fun generateDefaultReasonList(visit: Visit): MutableList<Reason> {
        val defaultReasonList = mutableListOf<Reason>()
        visit.patients.forEachIndexed { index, patient ->
            defaultReasonList.add(index, Reason.EMPTY_REASON)
        }
        return defaultReasonList
    }

    // We need to filter the services to avoid duplicates.
    // Returns a list containing the visit's unique services.
    val filteredServices: List<SavedCarePlan> get() {
        // Keeps the first entry for each id and drops later ones, keeping the original order. For
        // example, ids [A, B, A, C, B] lose indexes 2 and 4 and give [A, B, C]. The pairwise scan
        // costs O(n²) comparisons.
        val duplicatesServiceIndexes = mutableListOf<Int>()
        // An empty or one-element list cannot have duplicates, so the scan is skipped.
        if (services.size > 1) {
            for (outerIndex in services.indices) {
                // Compare with every following service
                for (nestedIndex in outerIndex + 1..<services.size) {
                    if (
                        // Compare only the service code and save the duplicate indexes
                        services[nestedIndex].id == services[outerIndex].id
                    ) {
                        // With three entries of the same id, the last one is found from both
                        // earlier positions; this check records its index only once.
                        if (!duplicatesServiceIndexes.contains(nestedIndex)) duplicatesServiceIndexes.add(
                            nestedIndex
                        )
                    }
                }
            }
        }
        return services
            .filterIndexed { index, _ -> // Excludes the duplicates.
                !duplicatesServiceIndexes.contains(index)
            }
    }

    /**
     * Deletes each entry directly inside the user's signature folder but keeps the folder itself.
     * If the folder does not exist, nothing happens.
     */
    private fun removeSignatures(context: Context) {
        val path = "${context.filesDir.path}/signatures/${currentUserId(context)}"
        val file = File(path)
        if (file.exists()) {
            file.listFiles()!!.forEach { it.delete() }
        }
    }

    /**
     * Stores the id first, through the persisting setter, and only then reads currentCarePlan to
     * send the analytics event with its id and code.
     */
    private fun startService(
        selectedCarePlanId: String,
        context: Context
    ) {
        this.setCurrentCarePlanId(selectedCarePlanId, context)

        this.currentCarePlan.apply {
            GATracker.default.send(Events.Visit.startService(this.id, this.code))
        }
    }

    /**
     * Changes the SavedCarePlan objects held in state directly, because services returns the
     * state's own list. Task done flags are cleared whatever checked is; only the services take
     * the checked value.
     */
    private fun setServicesCodeChecked(
        checked: Boolean,
        context: Context
    ) {
        val services = this.services
        services.forEach { service ->
            service.done = checked
            service.tasks.forEach { task ->
                task.done = false
            }
        }
        this.setServices(services, context)
    }

    /**
     * Applies to every entry sharing serviceCodeId. When unchecking, an entry whose id matches the
     * last service's id has its duration recomputed through ServiceDuration and written back only
     * when that gives a non-zero whole-second count. Every other unchecked entry is set to 0.0.
     * Then all of its task statuses become COMPLETED or NOT COMPLETED.
     */
    fun setServiceCodeChecked(
        checked: Boolean,
        serviceCodeId: String,
        context: Context
    ) {
        val services = this.services
        // The map result is discarded and used only for its side effects on each matching service.
        services.filter { it.id == serviceCodeId }.map { service ->
            service.done = checked

            if (!service.done) {
                if (service.id == services.last().id) {
                    val duration = service.durationInSeconds?.let { ServiceDuration.fromTimeInSeconds(it) }
                    if (duration != null && duration.timeInSeconds().toInt() != 0) {
                        service.durationInSeconds = duration.timeInSeconds()
                    }
                } else {
                    service.durationInSeconds = 0.0
                }
            }

            val taskStatus = if(checked) "COMPLETED" else "NOT COMPLETED"
            service.tasks.forEach {
                it.status = taskStatus
            }
        }
        this.setServices(services, context)
    }

    /**
     * Checking a task also marks its service done, but unchecking a task never unmarks the
     * service. An unknown service or task id changes nothing, yet the state is still persisted.
     */
    fun setTaskChecked(
        checked: Boolean,
        serviceCodeId: String,
        taskId: String,
        context: Context
    ) {
        val services = this.services
        services.filter { it.id == serviceCodeId }.map { service ->
            val task = service.tasks.find { it.id == taskId }
            task?.let {
                task.done = checked

                if (checked && !service.done)
                    service.done = true
            }
        }
        this.setServices(services, context)
    }

    /**
     * Any status other than exactly "NOT COMPLETED" selects the service. Every status change marks
     * the task dirty.
     */
    fun setTaskStatus(
        status: String,
        serviceCodeId: String,
        taskId: String,
        context: Context
    ) {
        val services = this.services
        services.filter { it.id == serviceCodeId }.map { service ->
            val task = service.tasks.find { it.id == taskId }
            task?.let {
                task.status = status
                task.isDirty = true
                if (status != "NOT COMPLETED" && !service.done)
                    service.done = true
            }
        }
        this.setServices(services, context)
    }

    /**
     * Replaces each matching service's task list with copies, so task objects taken from state
     * before this call are no longer the ones stored.
     */
    fun markAllTasksDirty(serviceCodeId: String, context: Context) {
        val services = this.services
        services.filter { it.id == serviceCodeId }.map { service ->
            val tasks = service.tasks.map { task ->
                task.copy(isDirty = true)
            }
            service.tasks = tasks
        }
        this.setServices(services, context)
    }

    /**
     * Matches services by code, while the other task mutators match by id. Every matching service
     * gets the same newTasks list instance.
     */
    fun addTaskToService(
        serviceCodeId: String,
        newTasks: MutableList<SavedTask>,
        context: Context
    ) {
        val services = this.services
        services.filter { it.code == serviceCodeId }.map { service ->
            service.tasks = newTasks
        }
        this.setServices(services, context)
    }

    /**
     * The callback runs after setServices calls persists, whose apply() writes to storage
     * asynchronously, so the write may still be pending when the callback runs.
     */
    fun removeTaskFromService(
        serviceCodeId: String,
        newTasks: MutableList<SavedTask>,
        context: Context,
        callback: () -> Unit
    ) {
        val services = this.services
        services.filter { it.id == serviceCodeId }.map { service ->
            service.tasks = newTasks
        }
        this.setServices(services, context)
        callback()
    }

    /**
     * Requires both timeIn and timeOut, because actualTotalVisitTimeInSeconds throws otherwise.
     * Scheduled durations are applied first. Any unique service still at zero seconds that is
     * checked then shares the visit time left after all unique services' current durations.
     */
    fun initializeServicesDuration(context: Context) {
        initializeDefaultDurations(context, actualTotalVisitTimeInSeconds.toInt())
        val nonNullFilteredServices = filteredServices
        // The non-null assertion holds because initializeDefaultDurations writes a duration to
        // every service on both of its paths.
        val durationZeroAndChecked =
            nonNullFilteredServices.filter { it.durationInSeconds!!.toInt() == 0 && it.done }

        val selectedCount = durationZeroAndChecked.size
        if (selectedCount == 0) return
        // Sums the durations of all unique services, done or not, so the time already assigned is
        // taken out of what gets split.
        val dividableTime = nonNullFilteredServices.sumOf { it.durationInSeconds?.toInt() ?: 0 }
        // The local Int hides the Double property for the rest of this method.
        @Suppress("NAME_SHADOWING")
        val actualTotalVisitTimeInSeconds = actualTotalVisitTimeInSeconds.toInt()
        val waitingTime = actualTotalVisitTimeInSeconds - dividableTime

        // Seconds left over after taking the full minutes of the remaining time.
        val leftSeconds = waitingTime % 60
        // Share of the full minutes for each selected ServiceCode.
        val seconds = (waitingTime - leftSeconds) / selectedCount
        // Seconds of the share that do not make a full minute.
        val leftMinutes = seconds % 60
        // Full minutes of the share.
        val minutes = seconds - leftMinutes
        // Make a group of the leftSeconds and leftMinutes (extra time).
        val extraTime = leftSeconds + (leftMinutes * selectedCount)

        // Worked example: 190 s left over and two zero-duration services give leftSeconds 10,
        // seconds 90, leftMinutes 30, minutes 60 and extraTime 70. The first service gets 60 s and
        // the last gets 130 s, which adds up to 190.
        durationZeroAndChecked.forEach { service ->
            this.services.filter { it.id == service.id }.forEach modification@{
                // Compares by id, so every duplicate entry of the last selected service also gets
                // the extra time.
                if (it.id == durationZeroAndChecked.last().id) {
                    // The last selected ServiceCode also gets the extra time.
                    it.durationInSeconds = minutes.toDouble() + extraTime
                    return@modification
                }

                it.durationInSeconds = minutes.toDouble()
            }
        }
        this.setServices(this.services, context)
    }

    /**
     * Sets each service's duration to its scheduled duration; when there is more than one unique
     * service, the last one takes the rest of the visit's total duration.
     * If the visit is too short, a scheduled duration exceeds the visit's duration or no service
     * has a scheduled duration, all durations are set to 0 and false is returned.
     */
    private fun initializeDefaultDurations(
        context: Context,
        visitTotalDurationInSeconds: Int
    ): Boolean {
        // The checks zero every duration and return false in four cases: fewer whole minutes than
        // unique services, a scheduled duration longer than the visit, no service with a non-zero
        // schedule, or the unique services before the last scheduled together longer than the
        // visit. For example, a
        // 150 s visit with three unique services gives 2 minutes
        // < 3.
        val filteredServices = this.filteredServices
        // Integer division rounds down, so a 179 s visit counts as 2 whole minutes.
        val timeInMinutes = visitTotalDurationInSeconds / 60
        //Maximum time check
        if (timeInMinutes < filteredServices.size
            || !services.all { (it.scheduledDurationInSeconds ?: 0) <= visitTotalDurationInSeconds }
            || !services.any { it.scheduledDurationInSeconds != null && it.scheduledDurationInSeconds != 0 }
            || filteredServices.filter { it.id != services.last().id }
                .sumOf { it.scheduledDurationInSeconds ?: 0 } > visitTotalDurationInSeconds
        ) {
            // If there is not enough time or the scheduled durations can't be applied
            services.forEach {
                // Every entry, duplicates included, becomes 0.0. initializeServicesDuration then
                // finds every done unique service at zero and splits the whole visit among them.
                it.durationInSeconds = 0.0
            }
            this.setServices(this.services, context)
            return false
        }
        // Adds up the scheduled seconds of the services handled before the last one, which the
        // last service's share is taken from.
        var scheduledSecondsSoFar = 0
        // Only holds the previous id, so only back-to-back repeats are counted once in the running
        // sum. The sum is in seconds.
        var repeated: String? = null
        services.forEach { service ->
            val scheduledSeconds = service.scheduledDurationInSeconds
            // With one unique service there is no remainder rule, so each entry just gets its
            // scheduled duration.
            if (filteredServices.size > 1) {
                // Every entry whose id matches the final service's id takes this branch, even one
                // that appears earlier in the list, as long as it has a non-zero schedule.
                if (service.id == services.last().id && scheduledSeconds != null
                    && scheduledSeconds != 0
                ) {
                    // For example, a 3600 s visit with A 1200, B 900 and C 600 s scheduled gives A
                    // 1200, B 900 and C 3600 − 2100 = 1500 s.
                    val remainingSeconds = (visitTotalDurationInSeconds - scheduledSecondsSoFar)
                    services.filter { it.id == service.id }.forEach { service ->
                        service.durationInSeconds = remainingSeconds.toDouble()
                    }
                    // The labelled return only skips the rest of this element's lambda, and the
                    // loop goes on with the next service.
                    return@forEach
                }
            }

            if (service.id != repeated) {
                repeated = service.id
                scheduledSecondsSoFar += scheduledSeconds ?: 0
            }

            // A service with no schedule gets 0.0, which leaves it for initializeServicesDuration
            // to fill if it is checked.
            service.durationInSeconds = scheduledSeconds?.toDouble() ?: 0.0
        }
        this.setServices(services, context)
        return true
    }

    /**
     * index points into the full services list, duplicates included, and throws if out of range.
     * Every entry sharing that service's id gets the same duration.
     */
    fun setServiceDuration(
        context: Context,
        index: Int,
        serviceDuration: ServiceDuration
    ) {
        val services = this.services
        val serviceId = services[index].id
        services.filter { it.id == serviceId }.map { carePlan ->
            carePlan.durationInSeconds = serviceDuration.timeInSeconds()
        }
        this.setServices(services, context)
    }

    /**
     * Works as an insert-or-update keyed by recipientId: an existing note's content is replaced,
     * and otherwise the note is appended. Duplicate entries of the service each get the same note
     * object appended.
     */
    fun setSavedCarePlanNote(
        context: Context,
        index: Int,
        savedCarePlanNote: SavedCarePlanNote
    ) {
        val services = this.services
        val serviceId = services[index].id

        services.filter { it.id == serviceId }.map { carePlan ->
            if (carePlan.savedCarePlanNotes.any { it.recipientId == savedCarePlanNote.recipientId })
                carePlan.savedCarePlanNotes.first { it.recipientId == savedCarePlanNote.recipientId }.content = savedCarePlanNote.content
            else
                carePlan.savedCarePlanNotes.add(savedCarePlanNote)
        }
        this.setServices(services, context)
    }

    /**
     * Only the first entry with that id that has a note for the recipient is changed, and all of
     * that recipient's notes are removed from it. The state is persisted even when nothing
     * matched.
     */
    fun deleteSavedCarePlanNote(
        context: Context,
        savedCarePlanId: String,
        recipientId: String
    ) {
        val services = this.services
        services.filter { it.id == savedCarePlanId }.firstOrNull { carePlan ->
            carePlan.savedCarePlanNotes.any { it.recipientId == recipientId }
        }?.let { carePlan ->
            carePlan.savedCarePlanNotes.removeAll { it.recipientId == recipientId }
        }
        this.setServices(services, context)
    }

    /**
     * The visit stays in state after finishing, so isActiveVisit and isInProgress turn false while
     * the getters still return its data.
     */
    fun finish(resolution: Resolution, context: Context) {
        this.state.finished = true
        this.state.resolution = resolution
        this.persists(context)
    }

    fun isActiveVisit(visitId: String): Boolean {
        // The non-null assertion only runs after the null check on the left of the first && has
        // passed.
        return state.visit != null && !state.finished && state.visit!!.id == visitId
    }

    /**
     * Persisting the empty state replaces the stored snapshot, so a later restore gets no visit.
     * The signature files are deleted as well.
     */
    fun reset(context: Context) {
        state = SavedState()
        removeSignatures(context)
        this.persists(context)
    }

    fun saveSignature(
        requestCode: Int,
        bitmap: Bitmap?,
        context: Context,
        recipientIndex: Int = -1,
        timeStamp: String? = null
    ) {
        // Files live per user under filesDir/signatures/<user id>. The name is requestCode followed
        // directly by recipientIndex; for example, requestCode 1 and index 3 give "13.png", while
        // index -1 gives "1.png".
        val path = "${context.filesDir.path}/signatures/${currentUserId(context)}"
        val rootFile = File(path)
        if (!rootFile.exists()) {
            rootFile.mkdirs()
        }

        var filePath = if (recipientIndex != -1)
            "$path/${requestCode}${recipientIndex}.png"
        else "$path/$requestCode.png"

        // A null bitmap deletes the existing file so a cleared signature is not read back later.
        // Deleting a missing file only returns false.
        if (bitmap != null) {
            // Scale down to 60% before compressing
            val scaledSignature = ImageHelper.scaleDownBitmapByPercentage(bitmap, 0.6)
            // use closes the stream even if compress throws. PNG is lossless, so Android ignores
            // the quality argument of 30.
            FileOutputStream(filePath).use { fos ->
                scaledSignature.compress(Bitmap.CompressFormat.PNG, 30, fos)
            }
        } else {
            File(filePath).delete()
        }
    }

    /**
     * Returns a list the same length as the in-memory signature list, with null in each slot whose
     * file is missing.
     */
    private fun getAllRecipientSignatures(requestCode: Int, context: Context): List<ByteArray?> {
        val signatures: MutableList<ByteArray?> =
            List(_recipientsSignatures.size) { null }.toMutableList()

        for (index in _recipientsSignatures.indices) {
            val signaturePath =
                "${context.filesDir.path}/signatures/${currentUserId(context)}/${requestCode}${index}.png"

            val signatureFile = File(signaturePath)

            if (signatureFile.exists()) {
                val currentSig = signatureFile.inputStream().use { it.readBytes() }
                signatures[index] = currentSig
            }
        }
        return signatures.toList()
    }

    /**
     * Always reads files under request code 1. Only existing files give pairs, so a pair's
     * position can differ from its recipient index; the patient id inside each pair says which
     * recipient it belongs to. An index past the patient list throws, and a missing visit gives
     * "".
     */
    private fun getAllRecipientSignaturesPair(context: Context): List<Pair<ByteArray, String>> {
        val signatureBitMaps = mutableListOf<ByteArray>()
        val signaturePairs = mutableListOf<Pair<ByteArray, String>>()

        for (index in _recipientsSignatures.indices) {
            val signaturePath =
                "${context.filesDir.path}/signatures/${currentUserId(context)}/1${index}.png"

            val signatureFile = File(signaturePath)

            if (signatureFile.exists()) {
                val currentSig = signatureFile.inputStream().use { it.readBytes() }
                signatureBitMaps.add(currentSig)
                signaturePairs.add(Pair(currentSig, visit?.patients?.get(index)?.id ?: ""))
            }
        }
        return signaturePairs.toList()
    }

    /**
     * Walks the persisted signers, not the in-memory currentSigners, and adds one entry per signer
     * even when no image exists. reasons and signaturesTimeStamps must have at least as many
     * entries as signers, or indexing throws; signaturesTimeStamps stays empty until
     * saveSignaturesTimeStamps is called.
     */
    private fun getAllRecipientSignaturesData(context: Context): List<SignatureRecipientData> {
        val signatureData = mutableListOf<SignatureRecipientData>()
        signers.forEachIndexed { index, signer ->
            val signaturePath =
                "${context.filesDir.path}/signatures/${currentUserId(context)}/1${index}.png"
            val signatureFile = File(signaturePath)
            val currentSig = if (signatureFile.exists())
                signatureFile.inputStream().use { it.readBytes() } else null
            signatureData.add(
                SignatureRecipientData(
                    signatureBitmap = currentSig,
                    recipientId = visit?.patients?.get(index)?.id ?: "",
                    signer = signer.id,
                    unableToSignReason = reasons[index].id,
                    timeStamp = signaturesTimeStamps[index]
                )
            )
        }
        return signatureData.toList()
    }

    /**
     * Builds the file name the same way as saveSignature and returns null when that file does not
     * exist.
     */
    private fun getSignature(requestCode: Int, context: Context, recipientIndex: Int = -1): ByteArray? {
        val signaturePath = if (recipientIndex != -1)
            "${context.filesDir.path}/signatures/${currentUserId(context)}/${requestCode}${recipientIndex}.png"
        else "${context.filesDir.path}/signatures/${currentUserId(context)}/$requestCode.png"
        val signatureFile = File(signaturePath)
        return if (signatureFile.exists()) signatureFile.inputStream().use { it.readBytes() } else null
    }

    // Loads a saved signature image as a mutable bitmap, or null when there is none.
    fun loadSignature(requestCode: Int, context: Context, recipientIndex: Int = -1): Bitmap? {
        //Get the correct signature path
        val signaturePath = if (recipientIndex != -1)
            "${context.filesDir.path}/signatures/${currentUserId(context)}/${requestCode}${recipientIndex}.png"
        else "${context.filesDir.path}/signatures/${currentUserId(context)}/$requestCode.png"

        //Define the file object (in this case the signature image)
        val signatureFile = File(signaturePath)

        var signatureBitmap: Bitmap? = null

        //If the image file is found we create a bitmap from it
        if (signatureFile.exists()) {
            try{
                val options = BitmapFactory.Options()
                // A mutable bitmap lets the caller draw over the loaded signature.
                options.inMutable = true
                // decodeFile returns null for a file it cannot decode, and any exception is
                // caught, so both cases end with a null result.
                val loadedBitmap = BitmapFactory.decodeFile(signaturePath, options)
                signatureBitmap = loadedBitmap
            } catch (exception: Exception) {
            }
        }
        return  signatureBitmap
    }

    /**
     * Requires a stored visit. The verification types are computed again from the coordinates, not
     * copied from the strings stored in state.
     */
    private fun toParameter(): PendingVisit {
        val visit = PendingVisit(
            visitId = state.visit!!.id,
            actualEndTime = state.timeOut,
            actualStartTime = state.timeIn,
            startCoordinate = state.startCoordinate,
            endCoordinate = state.endCoordinate,
            startVerificationType = startVerificationType,
            endVerificationType = endVerificationType,
            lateVisitReason = state.visit?.lateVisitReason,
            lateVisitReasonNote = state.visit?.lateVisitReasonNote,
            lateVisitAction = state.visit?.lateVisitAction
        )
        visit.tag.patientName = Utils.shortNameOfPatients(state.visit!!.patients)
        return visit
    }

    /**
     * Marks every service as not done, with null times, no notes and its current tasks.
     */
    fun toStartParameter(): PendingVisit {
        val visit = toParameter()
        visit.status = "IN_PROGRESS"
        visit.actualStartTime = state.timeIn
        visit.startCoordinate = state.startCoordinate
        visit.lateVisitAction = state.visit?.lateVisitAction
        visit.lateVisitReason = state.visit?.lateVisitReason
        visit.lateVisitReasonNote = state.visit?.lateVisitReasonNote
        visit.services = state.services.map { serviceCode ->
            PendingVisit.CarePlanParameter(
                serviceCode.id, false, null, null,
                mutableListOf(), createTasks(serviceCode.tasks)
            )
        }
        return visit
    }

    /**
     * Services not marked done report timeIn as both their start and end. Signatures are read from
     * disk at this moment, so saveSignature must run first for them to be included.
     */
    fun toVerifyParameter(context: Context): PendingVisit {
        val visit = toParameter()
        visit.status = "COMPLETED"

        visit.services = state.services.map { serviceCode ->
            PendingVisit.CarePlanParameter(
                serviceCode.id, serviceCode.done,
                if (serviceCode.done) serviceCode.startedTime else state.timeIn,
                if (serviceCode.done) serviceCode.endTime else state.timeIn,
                serviceCode.savedCarePlanNotes.map {
                    PendingVisit.NoteParameter(it.recipientId, it.content)
                },
                createTasks(serviceCode.tasks)
            )
        }

        // This call uses no recipient index, so the file read is named after Signatures.CAREGIVER
        // alone.
        visit.tag.caregiverSignature = getSignature(Signatures.CAREGIVER, context)
        visit.tag.participantSignatures = getAllRecipientSignaturesPair(context)
        visit.tag.participantSignatureData = getAllRecipientSignaturesData(context)
        return visit
    }

    /**
     * Unlike toParameter, this sends the startVerificationType string stored in state, which
     * startVisit or overwriteCurrentVisitWith set.
     */
    fun toUpdateVisitParameter(): UpdateVisitParameter {
        val visit = state.visit!!
        return UpdateVisitParameter(
            visit.id,
            actualStartTime = state.timeIn,
            actualStartLatitude = state.startCoordinate?.latitude,
            actualStartLongitude = state.startCoordinate?.longitude,
            startVerificationType = state.startVerificationType,
            lateVisitReason = state.visit?.lateVisitReason,
            lateVisitReasonNote = state.visit?.lateVisitReasonNote,
            lateVisitAction = state.visit?.lateVisitAction
        )
    }

    /**
     * Counts problems per patient. A signer for whom doesNotRequireSignature is true fails if
     * isNoSignatureGathered is set with an empty reason, or if doesNotRequireReason is set with a
     * reason chosen. Any other signer fails without a bitmap. For example, one valid signature
     * plus one no-signature signer with an empty reason gives a count of 1, so false is published.
     */
    fun verifySignaturesNotEmptyWithoutReason() {
        // Needs an entry per patient in currentSigners, currentReasonsSelected and
        // recipientsSignatures, or indexing throws.
        val patientIndices = visit!!.patients.indices

        var reasonsMissing = 0

        for (index in patientIndices) {
            if(currentSigners[index].doesNotRequireSignature()) {
                if (_currentSigners[index].isNoSignatureGathered && _currentReasonsSelected[index] == Reason.EMPTY_REASON) { ++reasonsMissing }
                if (_currentSigners[index].doesNotRequireReason() && _currentReasonsSelected[index] != Reason.EMPTY_REASON) { ++reasonsMissing }
            } else {
                if (recipientsSignatures[index] == null) { ++reasonsMissing }
            }
        }

        _allSignaturesValidated.value = reasonsMissing == 0
    }

    /**
     * Copies each task's fields into a new mutable list, so later changes to the saved tasks do
     * not affect a payload already built.
     */
    private fun createTasks(tasks: List<SavedTask>): MutableList<PendingVisit.TaskParameter> {
        return tasks.map {
            PendingVisit.TaskParameter(it.id, it.taskId, it.code, it.description, it.done, it.status)
        }.toMutableList()
    }

    /**
     * The whole state is saved as Gson JSON under "visit:<user id>". apply() writes
     * asynchronously, and each call overwrites the previous snapshot.
     */
    private fun persists(context: Context) {
        // Gson builds SavedState with its no-argument constructor when reading, so a field missing
        // from stored JSON keeps its default value.
        val gsonToJson = Gson().toJson(state)

        context.getSharedPreferences(
            context.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        ).edit()
            .putString("visit:${currentUserId(context)}", gsonToJson)
            .apply()
    }

    /**
     * A missing or empty entry gives a fresh state, and so does malformed JSON. Only
     * JsonSyntaxException is caught, so other exceptions from parsing still propagate.
     */
    fun restore(context: Context) {
        val current = context.getSharedPreferences(
            context.getString(R.string.preference_file_key),
            Context.MODE_PRIVATE
        )
            .getString("visit:${currentUserId(context)}", null)
        try {
            state = if (!TextUtils.isEmpty(current)) {
                Gson().fromJson(current, SavedState::class.java)!!
            } else SavedState()
        } catch (e: JsonSyntaxException) {
            state = SavedState()
        }
    }

    /**
     * Uses the single signer and reason in state. It is true only when isNoSignatureGathered is
     * set and a non-empty reason id was chosen.
     */
    private fun isNoSignatureGatheredByRecipient(): Boolean {
        return getSigner().isNoSignatureGathered && getReason().id.isNotEmpty()
    }

    /**
     * Reads the in-memory currentSigners list, not the persisted signers, and throws if the index
     * is out of range.
     */
    private fun isNoSignatureGatheredByRecipient(recipientIndex: Int): Boolean {
        return currentSigners[recipientIndex].doesNotRequireSignature()
    }

    fun isAbleToSign() = !this.isNoSignatureGatheredByRecipient()

    fun isAbleToSign(recipientIndex: Int) = !this.isNoSignatureGatheredByRecipient(recipientIndex)

    /**
     * Everything in this class is written by persists. The default values here are what a fresh
     * visit starts with and what restore falls back to for fields missing from stored JSON.
     */
    private class SavedState {
        var visit: Visit? = null
        var finished = false
        var timeIn: Date? = null
        var timeOut: Date? = null
        var resolution: Resolution = Resolution.UNRESOLVED
        var startCoordinate: Coordinate? = null
        var endCoordinate: Coordinate? = null
        var startVerificationType: String? = null
        var endVerificationType: String? = null
        var servicesEnded = false
        var isServiceCheckout = false
        var haveQuestionnaire: Boolean? = null
        var currentCarePlanId: String = ""
        var services: List<SavedCarePlan> = emptyList()
        var signer: Signer = Signer.EMPTY_SIGNER
        var reason: Reason = Reason.EMPTY_REASON

        var signers: List<Signer> = emptyList()
        var reasons: List<Reason> = emptyList()
        var signaturesTimeStamps: List<Date?> = emptyList()
    }

    /**
     * Rebuilds state from the given visit only if it is in progress. Otherwise the empty state is
     * persisted, which clears any stored local visit. Unlike startVisit, the signers and reasons
     * lists stay empty here, and the signer gets a localized label.
     */
    fun overwriteCurrentVisitWith(visit: Visit, context: Context) {
        this.state = SavedState()
        if (visit.visitStatus.isInProgress) {
            state.visit = visit
            state.timeIn = visit.startTime
            val lat = visit.actualStartLatitude
            val lng = visit.actualStartLongitude
            // A latitude or longitude of exactly 0.0 counts as no coordinate, so
            // startVerificationType then reports "NON".
            state.startCoordinate = if (lat != null && lat != 0.0 && lng != null && lng != 0.0)
                Coordinate(lat, lng)
            else null
            state.startVerificationType = visit.startVerificationType
            state.endVerificationType = visit.endVerificationType
            state.signer = Signer("RECIPIENT", context.getString(R.string.text_recipient))
            setServices(convertCarePlansToSavedCarePlans(visit.services), context)
            // The current care plan is the first service that was started and not ended, or ""
            // when there is none.
            val service = services.firstOrNull { it.startedTime != null && it.endTime == null }
            val currentCarePlanId = service?.id ?: ""
            setCurrentCarePlanId(currentCarePlanId, context)

        }
        // Signature files are removed whether or not the visit is in progress.
        removeSignatures(context)
        this.persists(context)
    }

    fun patchVisitTasksFrom(visit: Visit, context: Context) {
        // Update server-managed fields on the visit copy held in state
        state.visit?.updateSyncedVisit(visit)

        // Apply the task-active flags from the synced visit onto our saved state,
        // without touching any local completion state (status, done, startedTime, etc.).
        val localServices = services
        // Converts the synced visit's services so their tasks can be matched with local tasks by
        // taskId.
        val syncedServices = convertCarePlansToSavedCarePlans(visit.services)

        // Guard: only patch if the list shapes match (same plans)
        if (localServices.size == syncedServices.size &&
            localServices.map { it.id } == syncedServices.map { it.id }
        ) {
            // associateBy keeps the last task for a repeated taskId.
            val syncedTaskMap = syncedServices
                .flatMap { it.tasks }
                .associateBy { it.taskId }

            // A local task with no synced match keeps its own active flag.
            localServices.flatMap { it.tasks }.forEach { localTask ->
                localTask.active = syncedTaskMap[localTask.taskId]?.active ?: localTask.active
            }
        }

        // Persists even when the list shapes differ, so the updated visit fields are still saved.
        persists(context)
    }
}
