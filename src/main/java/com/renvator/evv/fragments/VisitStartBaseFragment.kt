/*
 * Base fragment for screens that start visits, forwarding start requests to VisitDetailsViewModel.
 * Subclasses must set modelDetails and visitServiceViewModel before calling these methods.
 * startVisit does nothing here. showErrorCoordinatesForStartVisit sets whether to proceed without
 * coordinates and then calls startVisit again, so subclasses that override startVisit can read
 * that flag. submitNoteToPending queues a note for the current user and starts an offline sync.
 */
package com.renvator.evv.fragments

import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingNoteSubmissionManager
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.PendingNote
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.viewmodels.VisitDetailsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

open class VisitStartBaseFragment : BaseFragment() {
    // Public: the new-visit action classes (StartVisitAfterConfirmingAction...) start through these.
    lateinit var modelDetails: VisitDetailsViewModel
    protected lateinit var visitServiceViewModel: VisitServiceViewModel

    fun startVisitAfterConfirming(carePlan: SavedCarePlan) {
        modelDetails.startVisitAfterConfirming(requireContext(), carePlan)
    }

    fun startVisitOutOfAllowedRadius(item: SavedCarePlan, lateAlreadyValidated: Boolean = false) {
        // A fragment with no context returns without starting anything.
        if (context == null) return
        modelDetails.startVisitOutOfAllowedRadius(applicationContext, item, lateAlreadyValidated)
    }

    fun gotoCurrentVisitAndStart(carePlan: SavedCarePlan) {
        // The !! throws if the service view model holds no visit. The visit is copied into
        // modelDetails before the in-progress check runs.
        modelDetails.visit.value = visitServiceViewModel.visit!!
        modelDetails.checkIfVisitIsInProgress(requireContext(), carePlan)
    }

    protected fun loadVisit(visit: Visit) {
        // Upcoming or in-progress visits are left as they are. Only other statuses are filled from
        // pending data.
        if (visit.visitStatus.isUpComingOrInProgress) return
        visit.setFromPending(requireActivity())
    }

    protected fun submitNoteToPending(parameter: PendingNote) {
        val context = requireActivity()
        context.let {
            // uId is null when there is no current user or the user has no id.
            AccountManager.shared(it).currentUser?.id.let { uId ->
                if (uId != null) {
                    PendingNoteSubmissionManager.add(uId, parameter, it)
                    // A sync is requested right after queueing, so the note goes out once the
                    // device is online.
                    OfflineManager.syncCachedDataWhenBackOnline(it)
                } else {
                    // A missing user is handled as an expired session. If the cast to BaseActivity
                    // fails, the exception is sent as an analytics event instead.
                    try {
                        (requireActivity() as BaseActivity).handleSessionExpired()
                    } catch (e: Exception) {
                        GATracker.default.send(Events.User.userWasNull(e, javaClass.toString()))
                    }
                }
            }
        }
    }

    open fun startVisit() {

    }

    protected fun showErrorCoordinatesForStartVisit() {
        LocationVerifier.showErrorGettingCoordinatesDialog(requireActivity(), {
            // The flag is set before startVisit runs, so the retried start sees the user's choice.
            modelDetails.proceedWithoutCoordinates = false
            startVisit()
        }, {
            modelDetails.proceedWithoutCoordinates = true
            startVisit()
        })
    }
}
