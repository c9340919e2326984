/*
 * Drives the screen of a visit in progress. It exposes the visit, one-shot actions for restarting,
 * ending and queuing the visit offline, and a ticking elapsed-time string. Most work reads timeIn,
 * services or verification types from visitServiceViewModel, which must be assigned before those
 * calls or the lateinit access throws. loadTasks builds allCarePlan from stored payer relations.
 * restartVisitAfterConfirmation asks the server to undo the start and falls back to a pending
 * visit on network-type failures.
 */
package com.renvator.evv.viewmodels

import android.content.Context

import androidx.lifecycle.MutableLiveData

import com.google.gson.GsonBuilder
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Patient
import com.renvator.evv.models.PayerRelation
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.isConflictWith

import java.net.SocketTimeoutException
import java.util.Date

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class VisitStartedViewModel : BaseVisitViewModel() {
    val visit = MutableLiveData<Visit>()
    /**
     * Must be set by the owner before loadTasks, the counter, or any remote-change handling runs.
     */
    lateinit var visitServiceViewModel: VisitServiceViewModel
    val restartVisitAction = SingleLiveEvent<Unit>()
    val visitRestarted = MutableLiveData<Unit>()
    val visitChanged = MutableLiveData<Visit?>()
    val confirmEndVisitAction = SingleLiveEvent<Unit>()
    val submitToPendingAction = SingleLiveEvent<PendingVisit>()
    val instructionAction = SingleLiveEvent<Unit?>()
    val goToRecipientDetails = SingleLiveEvent<List<Patient>>()
    /**
     * Starts as an empty string until updateCounter produces its first value.
     */
    private val _counter = MutableStateFlow<String>("")
    val counter: StateFlow<String>
        get() = _counter
    val allCarePlan = mutableListOf<SavedCarePlan>()
    /**
     * Result goes into allCarePlan: the provider's care plans whose id matches a visit service
     * code, each cut down to the tasks that service doesn't already have. Example: codes A(t1,t2)
     * and B(t3), visit service A with [t1], gives [A(t2)].
     */
    fun loadTasks(context: Context, payerId: String, providerId: String) {
        allCarePlan.clear()
        val allProcedureCodeOfUser =
            Settings.shared(context).allProcedureCodeOfUser
        // With no stored relations, allCarePlan stays empty after the clear above.
        if (allProcedureCodeOfUser.isNullOrEmpty()) return

        val relations: List<PayerRelation> = GsonBuilder().create().fromJson<List<PayerRelation>>(
            allProcedureCodeOfUser,
            PayerRelationListType().type
        ) ?: emptyList()

        // first throws if the payer or provider id is absent, and the cast can throw too; the
        // catch then leaves allCarePlan empty.
        try {
            val allProcedureCodeOfSelectedPayer =
                relations.first { it.id == payerId }
            val allProcedureCodeOfSelectedProvider =
                allProcedureCodeOfSelectedPayer.providers.first { it.id == providerId }
            val codesForProvider: MutableList<SavedCarePlan> =
                allProcedureCodeOfSelectedProvider.procedureCodes as MutableList<SavedCarePlan>
            // Task ids already assigned to each service of the visit
            val allVisitServices =
                visitServiceViewModel.services.associate { service ->
                    service.code to service.tasks.map { it.taskId }
                }
            val allVisitCodes = codesForProvider.filter { carePlan ->
                allVisitServices.keys.contains(carePlan.id)
            }
            allVisitCodes.forEach { visitCode ->
                val newTasks = mutableListOf<SavedTask>()
                visitCode.tasks.forEach { taskCode ->
                    val visitServiceTasks = allVisitServices[visitCode.id]
                    // The non-null assertion holds because allVisitCodes was filtered to ids that
                    // are keys of allVisitServices.
                    if (!visitServiceTasks!!.contains(taskCode.taskId)) {
                        newTasks.add(taskCode)
                    }
                }
                // Replaces the task list on the freshly parsed care plan object, not on any stored
                // copy.
                visitCode.tasks = newTasks
            }
            allCarePlan.addAll(allVisitCodes)
        } catch (_: Exception) {
            allCarePlan.clear()
        }
    }

    override fun handleRemoteVisitChanged(context: Context) {
        remoteVisit?.let {
            // A remote visit that is back to not started, or conflicts with local services, is
            // published for the screen and dropped. Otherwise its tasks are merged into the local
            // services.
            if (it.visitStatus.isNotStarted || visitServiceViewModel.isConflictWith(it)) {
                visitChanged.value = it
                remoteVisit = null
            } else
                visitServiceViewModel.patchVisitTasksFrom(it, context)
        }
    }

    fun restartVisit() {
        restartVisitAction.call()
    }

    fun restartVisitAfterConfirmation(context: Context) {
        visit.value?.let {
            begin {
                try {
                    // Only a visit that passes visitNotChanged is sent to the server.
                    if (visitNotChanged(context, visit.value!!)) {
                        showProgress.value =
                            context.getString(R.string.spinner_loading)
                        Cloud2.VisitRepository.updateVisit(
                            context,
                            UpdateVisitParameter(visit.value!!.id, isUndoStart = true)
                        )
                        showProgress.value = null
                        // Marks the local visit as updated now, after the server accepted the
                        // undo.
                        visit.value?.updatedTimestamp = Date(System.currentTimeMillis())
                        visitRestarted.value = Unit
                    }
                } catch (e: Exception) {
                    val error = ErrorResult.makeCommonError(context, e)
                    // Offline-type failures still count as a local restart, and a PendingVisit
                    // with only the id and verification types is queued for later submission.
                    if (error.noNetwork || error.isServerError || e is SocketTimeoutException || OfflineManager.visitsServiceIsDown) {
                        visitRestarted.value = Unit
                        submitToPendingAction.value = PendingVisit(
                            visit.value!!.id, null, null, null, null, null, null, emptyList(), null,
                            null, null, "",
                            startVerificationType = visitServiceViewModel.startVerificationType,
                            endVerificationType = visitServiceViewModel.endVerificationType
                        )
                    } else {
                        handleErrorException(context, e)
                    }
                }
                // Clears the spinner again so the failure path also ends without progress showing.
                showProgress.value = null
            }.end()
        }
    }


    /**
     * Mirrors the condition in handleRemoteVisitChanged: true when no remote visit is pending or
     * it is started and conflict-free.
     */
    override fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean {
        return remoteVisit == null || (!(remoteVisit!!.visitStatus.isNotStarted) && !visitServiceViewModel.isConflictWith(
            remoteVisit!!
        ))
    }

    fun isVisitEndedEarly(): Boolean? {
        return VisitHelper.isVisitEndedEarly(visit.value!!)
    }

    /**
     * Integer division truncates: 150,000 ms elapsed gives 2. A null timeIn makes the start 0.
     */
    fun getVisitDurationInMinutes(): Long {
        val start = visitServiceViewModel.timeIn?.time ?: 0
        val now = System.currentTimeMillis()
        val duration = now - start
        return duration / (60 * 1000)
    }

    private var counterTask: Deferred<Unit>? = null
    fun updateCounter() {
        // Cancels any running loop first so only one counter writes at a time.
        cancelCounter()
        counterTask = begin {
            while (true) {
                val start = visitServiceViewModel.timeIn?.time ?: 0
                val now = System.currentTimeMillis()
                var diff = now - start
                // Example: 3,725,000 ms gives 3725 s, so 5 seconds, 62 minutes gives 2 minutes,
                // and 1 hour, giving "01 : 02 : 05". Hours are never wrapped.
                diff /= 1000L //seconds
                val seconds = diff % 60
                diff /= 60L //minutes
                val minutes = diff % 60
                diff /= 60L //hours
                val hours = diff
                val value = String.format(
                    Utils.currentLocale,
                    "%02d : %02d : %02d",
                    hours,
                    minutes,
                    seconds
                )
                _counter.value = value
                // The loop ends only through cancellation, which the cancellable delay here picks
                // up.
                delay(1_000L)
            }
        }
    }

    fun cancelCounter() {
        // Clearing the reference lets the next updateCounter start cleanly.
        counterTask?.cancel()
        counterTask = null
    }

}
