/*
 * Hosts the home screen, a Compose visit calendar, and turns the LiveData events of four view
 * models into navigation, dialogs, offline-mode switches and visit-status updates. onCreateView
 * gets the view models, restores the visit service view model (showing the invalid-token dialog if
 * that throws), selects the first period, sets the Compose content and then registers every
 * observer. Opening a visit that is online and not finished goes through a fetch, and the
 * homeViewModel.visit observer reconciles the fetched copy with the saved session visit before
 * opening it. Visit and activity events from VisitEventsViewModel feed status updates and
 * refreshes back into the list. A local broadcast receiver, registered in onStart and removed in
 * onStop, updates the sync flag, offline state and list.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.visit_calendar.VisitsHome
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.CreatedActivity
import com.renvator.evv.models.CreatedVisit
import com.renvator.evv.models.Patient
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.SchedulePeriod
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.TellusEnvironment
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.utils.isConflictWith
import com.renvator.evv.viewmodels.NewActivityViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

/**
 * Implements the dismissal listener so that closing the already-verified dialog refreshes that
 * visit in the list.
 */
class HomeFragment : BaseFragment(), VisitHelper.OnVisitAlreadyVerifiedDialogDismissListener {
    /**
     * Last period passed to bindSchedulePeriod, kept only so that repeated binds of the same
     * period return early.
     */
    private var schedulePeriod: SchedulePeriod? = null

    private lateinit var visitServiceViewModel: VisitServiceViewModel
    private lateinit var visitEventsViewModel: VisitEventsViewModel
    lateinit var homeViewModel: VisitsViewModel
    lateinit var activityViewModel: NewActivityViewModel


    /**
     * One helper per fragment, used to open visit screens, show the already-verified dialog and
     * clear local visit storage.
     */
    private val visitHelper = VisitHelper()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned here rather than in onCreateView, so it already exists when onCreateView calls
        // restore and when the observers read the session visit.
        visitServiceViewModel = this.getViewModel()
        setHasOptionsMenu(false)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        val composeLayoutView = inflater.inflate(R.layout.fragment_home, container, false)
        val composeView = composeLayoutView.findViewById<ComposeView>(R.id.compose_view_visit_home)

        // These lateinit fields must be set before the calls and observers below, because reading
        // a lateinit field before assignment throws.
        visitEventsViewModel = getViewModel()
        homeViewModel = getViewModel()
        activityViewModel = getViewModel()

        homeViewModel.initRecipientScheduleAndVisits(null)
        // Both offline fields start from the user's stored preference; the offlineMode observer
        // below then compares it with OfflineManager and only switches modes when they disagree.
        homeViewModel.offlineModeState.value = Settings.shared(requireContext()).isOfflineByUser
        homeViewModel.offlineMode.value = Settings.shared(requireContext()).isOfflineByUser

        //verify if the user is synchronized
        val user = AccountManager.shared(applicationContext).currentUser
        // Skipped when there is no user id, leaving the sync flag as it was. A null or empty
        // pending list counts as synchronized, while two pending visits, for example, set it to
        // false.
        user?.id?.let {
            val pendingVisits: List<PendingVisit>? = PendingSubmissionManager.query(it, applicationContext)
            homeViewModel.setSynchronized(pendingVisits == null || pendingVisits.isEmpty())
        }

        // A failed restore is treated as an invalid token; the dialog is shown and view creation
        // still continues.
        try {
            visitServiceViewModel.restore(requireContext())
        } catch (e: Exception) {
            showInvalidTokenDialog()
        }

        // LiveData replays its last value to new observers, so clearing it here keeps the map
        // observer registered below from reopening the map app with an old coordinate.
        homeViewModel.mapsCoordinates.value = null

        val context = inflater.context


        // periods[0] is TODAY; if TODAY is already current, selectSchedulePeriod returns early and
        // the view model is not reset.
        selectSchedulePeriod(periods[0])

        // Records the period now, because the currentSchedule observer below only keeps it updated
        // after registration.
        bindSchedulePeriod(homeViewModel.currentSchedule.value)

        // The Compose UI gets both view models, and its actions come back through the LiveData
        // observed below, such as openAction and fetchAction.
        composeView.setContent {
            AppTheme {
                VisitsHome(
                    homeViewModel,
                    activityViewModel,
                    requireContext()
                )
            }
        }

        observeViewModel(homeViewModel)

        // Example: the user switches to online (false) while OfflineManager reports offline
        // (true); the values differ, so the mode is changed and six refresh broadcasts go out. If
        // both already agree, nothing beyond the state field changes. Of those broadcasts, only
        // refreshVisitsEvent is in this fragment's receiver filter.
        homeViewModel.offlineMode.observe(viewLifecycleOwner) { offlineMode: Boolean ->
            homeViewModel.offlineModeState.value = OfflineManager.isOffline()
            //try to establish the connection if the user switches back to online mode
            val isOffline = OfflineManager.isOffline()
            if (isOffline != homeViewModel.offlineMode.value) {
                OfflineManager.changeOfflineModeState(offlineMode, context)

                if (!offlineMode) {
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.refreshVisitsEvent"))
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.refreshDocumentsEvent"))
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.refreshProviderAccountsEvent"))
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.refreshMessagesEvent"))
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.refreshPatientsEvent"))
                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.refreshPatientNotesEvent"))
                }
            }
        }

        // When the services are down, the error is shown and the app stays offline; otherwise
        // offlineMode is set to false, which runs the offlineMode observer above to switch back
        // online.
        homeViewModel.validateServiceHealth.observe(viewLifecycleOwner) {
            begin {
                if (homeViewModel.servicesAreDown(context)) {
                    MessageBox.showError(
                        context as FragmentActivity,
                        getString(R.string.message_online_mode_unavailable),
                        getString(R.string.title_offline_mode),
                        R.string.action_cancel
                    )
                } else {
                    homeViewModel.offlineMode.value = false
                }
            }.end()
        }

        homeViewModel.showOfflineWarning.observe(viewLifecycleOwner) {
            MessageBox.showError(
                context as FragmentActivity,
                getString(R.string.message_online_mode_unavailable),
                getString(R.string.title_offline_mode),
                R.string.action_cancel
            )
        }

        // Keeps schedulePeriod in step with the period chosen in the view model.
        homeViewModel.currentSchedule.observe(viewLifecycleOwner) { schedule: SchedulePeriod? -> bindSchedulePeriod(schedule) }

        // Each opened visit is tracked first. An online, unfinished visit is fetched fresh, and
        // the result arrives through the homeViewModel.visit observer below instead of opening
        // here.
        homeViewModel.openAction.observe(viewLifecycleOwner) { visit: Visit ->
            GATracker.default.send(Events.View.selectVisit(visit.id))
            if (!visit.isCompletedOrCancelled && !OfflineManager.isOffline()) {
                homeViewModel.getVisit(applicationContext, visit)
            } else {
                // Completed, cancelled or offline visits open directly
                openVisitScreen(visit)
            }
        }

        // Three checks run in order: the provider allows activities, the current user has a
        // caregiver role for that provider, and the app is online. The first check that fails
        // shows a warning and stops. NewActivityFragment is pushed only when all three pass.
        activityViewModel.openAction.observe(viewLifecycleOwner) { event: ActivityEvent ->
            val accountManager: AccountManager = AccountManager.shared(requireContext())

            if (!accountManager.allowActivities(event.provider.id)) {
                MessageBox.showWarning(requireActivity(),
                    getString(R.string.message_feature_unavailable_for_provider),
                    getString(R.string.alert_title_disabled_feature))
                return@observe
            }

            val currentUser = accountManager.currentUser

            if (currentUser == null || !currentUser.hasCaregiverRoleFor(event.provider.id)) {
                MessageBox.showWarning(requireActivity(),
                    getString(R.string.message_feature_unavailable_for_provider),
                    getString(R.string.alert_title_disabled_feature))
                return@observe
            }

            if(OfflineManager.isOffline()) {
                MessageBox.showWarning(requireActivity(),
                    getString(R.string.message_feature_unavailable_offlinemode),
                    getString(R.string.title_no_network))
                return@observe
            }

            push(NewActivityFragment.newInstance(event.id))

        }


        //Observe the fetched visit
        homeViewModel.visit.observe(viewLifecycleOwner) { visitGotFromNetwork: Visit? ->
            visitGotFromNetwork?.let { visit ->
                val savedSessionVisit = visitServiceViewModel.visit
                // When the server reports the visit as finished and it is the saved session visit,
                // the session is reset before the dialog so that it is not resumed later.
                if (visit.isCompletedOrCancelled) {
                    if (savedSessionVisit?.id == visit.id) {
                        visitServiceViewModel.reset(context)
                    }
                    visitHelper.showVisitAlreadyVerifiedDialog(this, visit)
                } else {
                    val finalVisit: Visit
                    // For the session's own visit, a conflict replaces the session with the server
                    // copy; without a conflict only the tasks are patched, keeping the local
                    // session. The visit then opens from the session, falling back to the fetched
                    // copy.
                    if (savedSessionVisit?.id == visit.id) {
                        if (visitServiceViewModel.isConflictWith(visit)) {
                            visitServiceViewModel.overwriteCurrentVisitWith(visit, context)
                        } else {
                            visitServiceViewModel.patchVisitTasksFrom(visit, context)
                        }
                        finalVisit = visitServiceViewModel.visit ?: visit
                    } else if (visit.isInProgress) {
                        visitHelper.removeVisitFromLocalStorageIfNeeded(this, context)
                        visitServiceViewModel.overwriteCurrentVisitWith(visit, context)
                        finalVisit = visitServiceViewModel.visit!!
                    } else {
                        // Any other visit opens as fetched, and the session is left untouched.
                        finalVisit = visit
                    }
                    openVisitScreen(finalVisit)
                }
                homeViewModel.syncRemoteVisit(visit)
                // Cleared after handling so that the null branch skips it when the observer
                // re-registers and the last value is replayed.
                homeViewModel.visit.value = null
            }
        }

        //Observe visits that are no longer valid
        homeViewModel.visitInvalidAction.observe(viewLifecycleOwner) { visitGotOffline: Visit? ->
            visitGotOffline?.let {
                // A visit found invalid offline also drops the session before the dialog is shown.
                visitServiceViewModel.reset(context)
                visitHelper.showVisitAlreadyVerifiedDialog(this, it)
            }
        }

        //Observe the refresh action
        homeViewModel.fetchAction.observe(viewLifecycleOwner) { _: Boolean? ->
            if (activity != null) {
                // The fetching flag keeps repeated refresh requests from starting overlapping
                // fetches. The cast expects the host activity to be DashboardActivity for its
                // updateResult.
                if (!homeViewModel.fetching) {

                    homeViewModel.fetchVisits(requireActivity(), null, visitServiceViewModel, (activity as DashboardActivity).updateResult)
                    homeViewModel.fetchWeeklyVisits(requireActivity())

                }
            }
        }

        //Observe the visit models for the home screen
        homeViewModel.visitModelsForHome.observe(viewLifecycleOwner) { visitModels: List<VisitsViewModel.VisitInfoModel> ->
            if (visitModels.isNotEmpty()) {
                // Home visit models are applied only while TODAY is the selected period; empty
                // lists are ignored.
                if (homeViewModel.currentSchedule.value == SchedulePeriod.TODAY) {
                    homeViewModel.setVisitsFromVisitModelsForHome(visitModels)
                }
            }
        }

        //Observe the onOpenVisitInOfflineModeAction
        homeViewModel.openVisitInOfflineMode.observe(viewLifecycleOwner) { visit: Visit? ->
            visit?.let {
                openVisitScreen(it)
                // Reset to null after opening so the same visit is not opened again on replay.
                homeViewModel.openVisitInOfflineMode.value = null
            }
        }

        homeViewModel.mapsCoordinates.observe(viewLifecycleOwner) { coordinate: Coordinate? ->
            if (coordinate != null) {
                Utils.openMapApp(coordinate, requireActivity())
            }
        }

        visitEventsViewModel.visitCreatedAction.observe(viewLifecycleOwner) { createdVisit: CreatedVisit? ->
            createdVisit?.let {
                // A new visit asks the calendar to move to now and refreshes the period by the new
                // visit's id.
                homeViewModel.setShouldNavigateToNow(true)

                //refresh the current period to get the new visit
                homeViewModel.refreshCreatedOrStartedOrCancelledVisit(applicationContext, it.id)
            }
        }

        visitEventsViewModel.visitCancelledAction.observe(viewLifecycleOwner) { cancelledVisit: Visit? ->
            cancelledVisit?.let {
                // A visit with a pending status is treated as offline. A cancelled visit gets the
                // same UNABLE_TO_COMPLETE status that a cancelled resolution gets below.
                val isOffline = (it.getPendingStatus(context) != null)
                homeViewModel.updateVisitStatus(it.id, "UNABLE_TO_COMPLETE", isOffline, null, null)
            }
        }

        visitEventsViewModel.visitVerifiedAction.observe(viewLifecycleOwner) { visit: Visit? ->
            visit?.let { verifiedVisit ->
                val timeIn = visitServiceViewModel.timeIn
                // Both times are read before the reset below, because the reset comes before
                // updateVisitStatus uses them.
                val timeOut = visitServiceViewModel.timeOut

                // Example: a finished session whose resolution is CANCELLED gives
                // UNABLE_TO_COMPLETE, and any other resolution gives COMPLETED. An unfinished
                // session stays IN_PROGRESS, and the session is not reset.
                var status = "IN_PROGRESS"
                if (visitServiceViewModel.isFinished) {
                    status = when (visitServiceViewModel.resolution) {
                        VisitServiceViewModel.Resolution.CANCELLED -> "UNABLE_TO_COMPLETE"
                        else -> "COMPLETED"
                    }

                    visitServiceViewModel.reset(context)
                }

                val isOffline = (verifiedVisit.getPendingStatus(context) != null)
                homeViewModel.updateVisitStatus(verifiedVisit.id, status, isOffline, timeIn, timeOut, verifiedVisit.services)

                // Update checks are skipped in the DEMO environment; the check uses an identity
                // comparison.
                if (Configuration.currentEnvironment !== TellusEnvironment.DEMO) {
                    homeViewModel.checkForUpdates(
                        requireActivity(),
                        (activity as DashboardActivity).updateResult
                    )
                }
            }
        }

        visitEventsViewModel.visitStatusChangedAction.observe(viewLifecycleOwner) { eventData: VisitEventsViewModel.VisitStatusInfo? ->
            eventData?.let {
                // A status change counts as offline when a pending submission exists for that user
                // and visit.
                val isPendingVisit = PendingSubmissionManager.getPendingVisit(it.userId, it.visitId, context) != null
                homeViewModel.updateVisitStatus(it.visitId, it.status, isPendingVisit, null, null)
            }
        }

        visitEventsViewModel.activityCreatedAction.observe(viewLifecycleOwner) { eventData: CreatedActivity? ->
            eventData?.let {
                homeViewModel.setShouldNavigateToNow(true)

                //refresh the current period to get the new activity
                homeViewModel.refreshAfterActivityChange(applicationContext, it.id, "saved")
            }

        }

        visitEventsViewModel.activityUpdatedAction.observe(viewLifecycleOwner) { eventData: CreatedActivity? ->
            eventData?.let {
                homeViewModel.setShouldNavigateToNow(true)

                //refresh the current period to get the updated activity
                homeViewModel.refreshAfterActivityChange(applicationContext, it.id, "saved")
            }
        }

        visitEventsViewModel.activityDeletedAction.observe(viewLifecycleOwner) { activityId: String? ->
            activityId?.let {
                // Only the id is available after deletion, so the refresh works from the id alone.
                homeViewModel.setShouldNavigateToNow(true)

                //refresh the current period to drop the deleted activity
                homeViewModel.refreshAfterActivityChange(applicationContext, activityId, "deleted")
            }
        }

        val accountManager: AccountManager = AccountManager.shared(requireActivity())
        val userName = accountManager.currentUser?.userName.orEmpty()
        val dismissedModal = Settings.shared(context).getDismissedSupportModalForUser(userName)
        // The help and support dialog appears each time the view is created until a dismissal is
        // stored for this user name.
        if (dismissedModal == null) {
            showHelpAndSupport()
        }

        return composeLayoutView
    }

    private fun showHelpAndSupport() {
        val dialog = HelpAndSupportDialog()
        // Shown on the parent fragment manager without a tag.
        dialog.show(parentFragmentManager, null)
    }

    //region UI state management
    private fun selectSchedulePeriod(item: SchedulePeriod) {
        // Selecting the current period again does nothing. Otherwise the period is set before
        // navigate-to-now is requested and the view model is reset.
        if (item === homeViewModel?.currentSchedule?.value) {
            return
        }

        homeViewModel?.setSchedule(item)
        homeViewModel?.setShouldNavigateToNow(true)
        homeViewModel?.reset()
    }
    //endregion

    private fun openVisitScreen(visit: Visit) {
        // Skipped when the fragment has no context, since requireContext would throw.
        if (context != null) {
            visitHelper.openVisitScreen(this, visit, requireContext())
        }
    }



    override fun onVisitAlreadyVerifiedDialogDismiss(visitId: String?) {
        visitId?.let {
            // requireActivity throws when the fragment is not attached; that case becomes null, so
            // the refresh runs only while attached.
            val activity = try {
                requireActivity()
            } catch (ex: Exception) {
                null
            }

            activity?.let {
                //refresh the visit
                homeViewModel.refreshCreatedOrStartedOrCancelledVisit(it, visitId)
            }
        }
    }

    //region UI state management
    private fun bindSchedulePeriod(schedulePeriod: SchedulePeriod?) {
        // Only records the period; equal values return early.
        if (this.schedulePeriod == schedulePeriod) {
            return
        }

        this.schedulePeriod = schedulePeriod
    }


    //endregion



    //region Broadcasts
    override fun onStart() {
        super.onStart()

        // The receiver is registered in onStart and unregistered in onStop, so broadcasts are
        // handled only while the fragment is started. LocalBroadcastManager.getInstance returns
        // the same instance for the activity and the application context, so the unregister in
        // onStop reaches this registration.
        LocalBroadcastManager.getInstance(requireActivity().applicationContext).registerReceiver(
                broadcastReceiver,
            IntentFilter().apply {
                    addAction("com.renvator.evv.v2.action.visitAlreadyVerified")
                    addAction("com.renvator.evv.v2.action.visitsSynchronized")
                    addAction("com.renvator.evv.v2.action.refreshVisitsEvent")
                    addAction("com.renvator.evv.v2.action.offlineModeChanged")
                    addAction("com.renvator.evv.v2.action.visitsNotSynchronized")
                })
    }

    override fun onResume() {
        super.onResume()

        // The title is set only when this fragment is on top of the route stack; with no current
        // user, the first name is empty.
        val currentFragment = routeFragment.stack.lastElement()
        if (currentFragment is HomeFragment) {
            val firstName = AccountManager.shared(requireActivity()).currentUser?.firstName
                    .orEmpty()
            val welcomeText = getString(R.string.title_welcome_user)

            activity?.let { it.title = String.format(welcomeText, firstName) }
        }
    }

    override fun onStop() {
        // Unregistered before super.onStop, mirroring registration after super.onStart.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        super.onStop()
    }

    private val broadcastReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Broadcasts without an action are ignored. Example: offlineModeChanged with isOffline
            // false updates the offline state and refreshes, while true only updates the state.
            // visitsSynchronized sets the flag and refreshes, and visitsNotSynchronized only
            // clears the flag.
            when (intent.action ?: return) {
                "com.renvator.evv.v2.action.visitsSynchronized" -> {
                    homeViewModel.setSynchronized(true)
                    homeViewModel.refresh()
                }
                "com.renvator.evv.v2.action.visitAlreadyVerified" -> {
                    val message = intent.getStringExtra("message")
                    val title = intent.getStringExtra("title")
                    // The message and title come from the broadcast extras.
                    MessageBox.show(requireActivity(), message, title)
                }
                "com.renvator.evv.v2.action.offlineModeChanged" -> {
                    val isOffline = intent.getBooleanExtra("isOffline", false)
                    homeViewModel.offlineModeState.value = OfflineManager.isOffline()
                    if (!isOffline) {
                        homeViewModel.refresh()
                    }
                }
                "com.renvator.evv.v2.action.refreshVisitsEvent" -> {
                    homeViewModel.refresh()
                }
                "com.renvator.evv.v2.action.visitsNotSynchronized" -> {
                    homeViewModel.setSynchronized(false)
                }
            }
        }
    }

    override fun goBack(): Boolean {
        // Always returns false, whatever the stack state.
        return false
    }

    companion object {
        private const val KEY_PATIENT = "patient"

        /**
         * Selectable periods in display order; onCreateView selects index 0, TODAY.
         */
        private val periods = arrayOf(SchedulePeriod.TODAY, SchedulePeriod.LAST_WEEK, SchedulePeriod.THIS_WEEK, SchedulePeriod.NEXT_WEEK, SchedulePeriod.LAST_45_DAYS)

        /**
         * Stores the patient in the fragment arguments under KEY_PATIENT.
         */
        fun newInstance(patient: Patient): HomeFragment {
            val fragment = HomeFragment()
            val args = Bundle()
            args.putParcelable(KEY_PATIENT, patient)
            fragment.arguments = args
            return fragment
        }
    }
    //endregion
}
