/*
 * Holds observable channels that carry visit and activity events between the parts of the app that
 * cause them and the parts that react to them. Each on… method only assigns its argument as the
 * value of the matching observable, so posting an event is a plain value set. A null argument is
 * stored as the event value as is; nothing here filters it.
 */
package com.renvator.evv.viewmodels

import androidx.lifecycle.ViewModel

import com.renvator.evv.models.ActiveMutableLiveData
import com.renvator.evv.models.CreatedActivity
import com.renvator.evv.models.CreatedVisit
import com.renvator.evv.models.Visit

class VisitEventsViewModel: ViewModel() {
    val visitCreatedAction = SingleLiveEvent<CreatedVisit>()
    val visitCancelledAction = SingleLiveEvent<Visit>()
    val visitVerifiedAction = SingleLiveEvent<Visit>()
//    visitId, status, userId
    val visitStatusChangedAction = ActiveMutableLiveData<VisitStatusInfo?>()

    fun onVisitCreatedAction(createdVisit: CreatedVisit?) {
        visitCreatedAction.value = createdVisit
    }

    fun onVisitCancelledEvent(visit: Visit?) {
        visitCancelledAction.value = visit
    }

    fun onVisitVerifiedEvent(visit: Visit?) {
        visitVerifiedAction.value = visit
    }

    /**
     * Bundles the three values a status change event carries; only status may be null.
     */
    class VisitStatusInfo(val visitId: String, val status: String?, val userId: String)
    /**
     * Unlike the other channels, status changes go to an ActiveMutableLiveData rather than a
     * SingleLiveEvent.
     */
    fun onVisitStatusChangedEvent(visitIdWithStatus: VisitStatusInfo?) {
        visitStatusChangedAction.value = visitIdWithStatus
    }

    val activityCreatedAction = SingleLiveEvent<CreatedActivity>()
    fun onActivityCreatedAction(createdActivity: CreatedActivity?) {
        activityCreatedAction.value = createdActivity
    }

    val activityUpdatedAction = SingleLiveEvent<CreatedActivity>()
    fun onActivityUpdatedAction(createdActivity: CreatedActivity?) {
        activityUpdatedAction.value = createdActivity
    }

    val activityDeletedAction = SingleLiveEvent<String?>()
    fun onActivityDeletedAction(activityId: String?) {
        activityDeletedAction.value = activityId
    }
}
