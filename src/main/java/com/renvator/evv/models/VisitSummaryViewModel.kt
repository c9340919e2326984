/*
 * View model for the visit summary screen. It totals the durations of services marked done, lays
 * those services out in time from the visit's time-in, and decides at checkout whether a remote
 * copy of the visit blocks the local checkout. visitServiceViewModel must be assigned before the
 * service-time methods or the remote-change handlers run, since they read its service lists and
 * timeIn. Questionnaires are fetched one per recipient service, and only those with questions are
 * published.
 */
package com.renvator.evv.models

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.isConflictWith
import com.renvator.evv.viewmodels.BaseVisitViewModel
import com.renvator.evv.viewmodels.SingleLiveEvent
import com.renvator.evv.viewmodels.VisitServiceViewModel
import java.util.Date
import kotlinx.coroutines.flow.MutableStateFlow

class VisitSummaryViewModel: BaseVisitViewModel(), LocationVerifier.Listener{

    val visit = MutableLiveData<Visit>()
    val visitChanged = MutableLiveData<Visit>()
    val updateEnteredTotalTimeAction: SingleLiveEvent<Unit> = SingleLiveEvent<Unit>()
    val checkoutVisitCompleted = MutableLiveData<Unit>()
    val confirmEndVisit = SingleLiveEvent<Unit>()
    var questionnaires = MutableLiveData<List<Questionnaire>>()

    lateinit var visitServiceViewModel: VisitServiceViewModel
    lateinit var actualTotalDuration: ServiceDuration
    val enteredTotalVisitDuration = MutableStateFlow(ServiceDuration(0.0, 0.0, 0.0))

    /**
     * Sums durationInSeconds over done services only, counting a null duration as zero. For
     * example, done services of 600 and 900 seconds plus an undone one give 1500 seconds.
     */
    fun getEnteredTotalVisitTimeInSeconds(visitServiceViewModel: VisitServiceViewModel): ServiceDuration {
        var time = 0.0
        visitServiceViewModel.filteredServices.forEach {
            if (it.done) {
                time += it.durationInSeconds ?: 0.0
            }
        }
        return ServiceDuration.fromTimeInSeconds(time)
    }

    fun updateEnteredTotalTime() {
        updateEnteredTotalTimeAction.call()
    }


    // Clears times of services not done and lays the done ones back to back from the time-in
    fun setStartAndEndTimeForSelectedServices() {
        val doneServices = ArrayList<SavedCarePlan>()
        visitServiceViewModel.filteredServices.forEach {
            if (!it.done) {
                it.startedTime = null
                it.endTime = null

                // Also clears every entry with the same id in the full services list, so both
                // lists agree.
                visitServiceViewModel.services.filter{ plan -> plan.id == it.id}.forEach { itPlan ->
                    itPlan.startedTime = null
                    itPlan.endTime = null
                }
            } else {
                doneServices.add(it)
            }
        }

        // timeIn must be set here, or the non-null assertion throws.
        var enteredStartTime = visitServiceViewModel.timeIn!!.time

        doneServices.forEach {
            visitServiceViewModel.services.filter{ plan -> plan.id == it.id}.forEach { itPlan ->
                itPlan.startedTime = Date(enteredStartTime)
                val scheduleEndTime = itPlan.startedTime!!.time + itPlan.durationInSeconds!!.toLong() * 1000
                itPlan.endTime = Date(scheduleEndTime)
            }
            // The next start comes from this filtered entry's endTime, which must be non-null. It
            // holds the newly set end only when this entry is the same object as a matched
            // services entry.
            enteredStartTime = it.endTime!!.time
        }
    }

    fun checkoutVisit(context: Context) {
        begin {
            val visit = visit.value!!

            // When the remote-change check fails, the progress text is cleared and checkout stops.
            if (visitNotChanged(context, visit)) {
                internalCheckoutVisit()
            } else showProgress.value = null
        }.end()
    }

    private fun internalCheckoutVisit() {
        // Sends the end-visit tracking event before signalling completion to observers.
        GATracker.default.send(Events.Visit.endVisit(visit.value!!.id))

        checkoutVisitCompleted.value = Unit
    }


    /**
     * A remote copy that is not started or conflicts with local services goes to observers through
     * visitChanged and is then dropped. Otherwise its tasks are merged into the local services and
     * the copy is kept.
     */
    override fun handleRemoteVisitChanged(context: Context) {
        remoteVisit?.let { remoteVisit ->
            if (remoteVisit.visitStatus.isNotStarted || visitServiceViewModel.isConflictWith(remoteVisit)) {
                visitChanged.value = remoteVisit
                this.remoteVisit = null
            } else {
                visitServiceViewModel.patchVisitTasksFrom(remoteVisit, context)
            }
        }
    }

    override fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean {
        // The local visit counts as unchanged when there is no remote copy, or when the remote
        // copy could be merged as in handleRemoteVisitChanged.
        return remoteVisit == null || (!remoteVisit!!.visitStatus.isNotStarted && !visitServiceViewModel.isConflictWith(remoteVisit!!))
    }

    override fun showEnableLocationPermissionDialog() {

    }

    fun loadQuestions(context: Context, visit: Visit){
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            val list = ArrayList<Questionnaire>()

            visit.recipientServicesInfo.forEach { serviceInfo ->
                try {
                    // One call per service. A failure skips only that service and clears the
                    // progress text, and the loop continues.
                    val questionnaire = Cloud2.getQuestionnaire(context, visit.id, serviceInfo.id, visit.payerId)

                    // A missing recipient gives an empty recipient id.
                    questionnaire.recipientId = serviceInfo.recipient?.id ?: ""
                    questionnaire.visitRecipientServicesId = serviceInfo.id

                    if (questionnaire.allQuestions.isNotEmpty())
                        list.add(questionnaire)
                } catch (ex: Exception) {
                    System.out.print(ex.stackTrace)
                    showProgress.value = null
                }
            }

            // The list is published even when empty. Apart from the failure path, the progress
            // text is not cleared here.
            questionnaires.value = list

        }.end()
    }
}
