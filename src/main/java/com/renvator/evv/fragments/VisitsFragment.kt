/*
 * Shows a calendar of visits, either for the one recipient passed as the "patient" argument or,
 * without one, for all visits of the user, with a spinner that picks the schedule period. onCreate
 * picks the options menu and onCreateView builds the Compose calendar, then wires LiveData
 * observers that pass open requests, fetches, status changes and activity events between
 * VisitsViewModel, VisitServiceViewModel, VisitEventsViewModel and NewActivityViewModel.
 * visitsViewModel is only assigned in onCreateView, so the observers, the broadcast receiver and
 * goBack all depend on that view having been built first. The local broadcast receiver is live
 * only between onStart and onStop, and it refreshes the list, shows a message or pushes
 * VisitStartedFragment.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.adapters.ArrayAdapter
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.visit_calendar.VisitCalendar
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SchedulePeriod
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.AddActivityMenu
import com.renvator.evv.utils.CurrentPatientInHomeHelper
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.EvvDateUtils
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.TellusEnvironment
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.utils.isConflictWith
import com.renvator.evv.viewmodels.NewActivityViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel
import java.text.SimpleDateFormat
import java.util.Date

class VisitsFragment : BaseFragment(), VisitHelper.OnVisitAlreadyVerifiedDialogDismissListener {
    lateinit var activityViewModel: NewActivityViewModel
    lateinit var visitsViewModel: VisitsViewModel

    private lateinit var topLayout: View
    private lateinit var textPeriod: TextView
    private lateinit var visitServiceViewModel: VisitServiceViewModel
    private lateinit var visitEventsViewModel: VisitEventsViewModel

    /**
     * Shared by the open, dialog and local-storage paths below; this fragment is passed in as the
     * host of the already-verified dialog, which reports back through
     * onVisitAlreadyVerifiedDialogDismiss.
     */
    private val visitHelper = VisitHelper()

    /**
     * Exactly one of these two menus is created in onCreate: editNoteMenu when a patient argument
     * exists, addActivityMenu otherwise.
     */
    private var addActivityMenu: AddActivityMenu? = null
    private var editNoteMenu: EditNoteMenu? = null
    /**
     * Last period rendered into textPeriod, so bindSchedulePeriod can skip repeated values.
     */
    private var schedulePeriod: SchedulePeriod? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        visitServiceViewModel = getViewModel(VisitServiceViewModel::class.java)

        val patient = arguments?.getParcelable<Patient>(KEY_PATIENT)
        setHasOptionsMenu(true)
        patient?.let {
            // In the single-recipient mode the note menu works on a one-element list holding that
            // patient.
            this.editNoteMenu = EditNoteMenu(this, arrayListOf(it),  null,  null, true)
        } ?: run {
            // Tells the add-activity menu whether any provider allows activities for this account.
            val allowProviders =
                AccountManager.shared(requireContext())
                    .allowActivityProviders()
                    .isNotEmpty()
            this.addActivityMenu = AddActivityMenu(this, allowProviders)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        val patient = arguments?.getParcelable<Patient>(KEY_PATIENT)
        // A null id is passed on when there is no patient, so the helper is updated in both modes.
        CurrentPatientInHomeHelper().setCurrentPatientId(patient?.id, requireContext())
        val view = inflater.inflate(R.layout.fragment_visits, container, false)

        val composeView = view.findViewById<ComposeView>(R.id.compose_view_visit_calendar)

        visitEventsViewModel = getViewModel(VisitEventsViewModel::class.java)
        visitsViewModel = getViewModel(VisitsViewModel::class.java)
        activityViewModel = getViewModel(NewActivityViewModel::class.java)

        visitsViewModel.initRecipientScheduleAndVisits(patient)

        // Remember the recipient when it changed, or always while offline
        var sameRecipient = true
        // Without a patient, sameRecipient stays true, so in that mode lastRecipientId is only
        // written, with null, while offline.
        patient?.let { sameRecipient = visitsViewModel.lastRecipientId == it.id }
        if (!sameRecipient || OfflineManager.isOffline()) {
            visitsViewModel.lastRecipientId = patient?.id
        }
        // Any exception thrown by restore is treated as an invalid token and shows the token
        // dialog instead of failing the view.
        try { visitServiceViewModel.restore(requireContext()) } catch (invalidToken: Exception) { showInvalidTokenDialog() }

        if (patient != null && !sameRecipient) {
            visitsViewModel.lastRecipientId = patient.id
            visitsViewModel.clear()
        }

        // Cleared before the observer at the end is attached, so a stale coordinate replayed by
        // LiveData doesn't reopen the map app when the view is recreated.
        visitsViewModel.mapsCoordinates.value = null
        val context = inflater.context

        topLayout = view.findViewById<View>(R.id.top_layout)
        textPeriod = view.findViewById<TextView>(R.id.visits_scheduleperiod)

        val spinnerPeriod = view.findViewById<Spinner>(R.id.spinnerPeriod)
        val periodAdapter = ArrayAdapter(
            context,
            periods.asList(),
            R.layout.simple_spinner_item_subtitle,
            formatter = SchedulePeriod::format,
        )

        periodAdapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice)
        spinnerPeriod.adapter = periodAdapter

        spinnerPeriod.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long,
            ) {
                val newSchedulePeriod = parent.selectedItem as SchedulePeriod
                selectSchedulePeriod(newSchedulePeriod)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // The period spinner and label are only shown for the all-recipients calendar.
        topLayout.visibility = if (patient != null) View.GONE else View.VISIBLE

        // A recreated view has a fresh textPeriod, so the remembered period is dropped to force
        // bindSchedulePeriod to write the label again.
        schedulePeriod = null
        bindSchedulePeriod(visitsViewModel.currentSchedule.value)

        composeView.setContent {
            AppTheme {
                VisitCalendar(
                    visitsViewModel,
                    activityViewModel,
                    patient != null,
                )
            }
        }

        observeViewModel(visitsViewModel)

        visitsViewModel.currentSchedule.observe(
            viewLifecycleOwner
        ) { newSchedule -> bindSchedulePeriod(newSchedule) }

        visitsViewModel.openAction.observe(
            viewLifecycleOwner,
        ) { visit ->
            GATracker.default.send(
                Events.View.selectVisit(visit.id)
            )
            // Completed, cancelled or offline visits open from what the list holds; otherwise
            // getVisit fetches the visit, and the result comes back through visitsViewModel.visit
            // observed below.
            if (visit.isCompletedOrCancelled || OfflineManager.isOffline()) {
                openVisitScreen(visit)
            } else {
                visitsViewModel.getVisit(
                    applicationContext,
                    visit
                )
            }
        }

        // Three gates run in order, each showing a warning and stopping on failure: the provider
        // must allow activities, the user must hold a caregiver role for it, and the device must
        // be online. Only then is NewActivityFragment pushed.
        activityViewModel.openAction.observe(viewLifecycleOwner) {
            val accountManager = AccountManager.shared(requireContext())
            val providerId = it.provider.id
            if (!accountManager.allowActivities(providerId)) {
                MessageBox.showWarning(
                    requireActivity(),
                    getString(R.string.message_feature_unavailable_for_provider),
                    getString(R.string.alert_title_disabled_feature),
                )
                return@observe
            }

            if (accountManager.currentUser?.hasCaregiverRoleFor(providerId) != true) {
                MessageBox.showWarning(
                    requireActivity(),
                    getString(R.string.message_feature_unavailable_for_provider),
                    getString(R.string.alert_title_disabled_feature),
                )
                return@observe
            }

            if (OfflineManager.isOffline()) {
                MessageBox.showWarning(
                    requireActivity(),
                    getString(R.string.message_feature_unavailable_offlinemode),
                    getString(R.string.title_no_network),
                )
                return@observe
            }

            push(NewActivityFragment.newInstance(it.id))
        }

        visitsViewModel.visit.observe(viewLifecycleOwner) { visit ->
            if (visit == null) return@observe

            // Branch order matters. A completed or cancelled visit wins first and drops a matching
            // local in-progress copy. A visit matching the local copy is merged, overwritten on
            // conflict or else patched with its tasks. Another in-progress visit replaces the
            // local one after stored data is removed where needed. Any other visit opens as
            // fetched.
            when {
                visit.isCompletedOrCancelled -> {
                    if (visitServiceViewModel.visit?.id == visit.id)
                        visitServiceViewModel.reset(context)

                    visitHelper.showVisitAlreadyVerifiedDialog(this, visit)
                }

                visitServiceViewModel.visit?.id == visit.id -> {
                    if (visitServiceViewModel.isConflictWith(visit))
                        visitServiceViewModel.overwriteCurrentVisitWith(visit, context)
                    else
                        visitServiceViewModel.patchVisitTasksFrom(visit, context)

                    // Opens the local copy after merging, falling back to the fetched visit if the
                    // service holds none.
                    openVisitScreen(visitServiceViewModel.visit ?: visit)
                }

                visit.isInProgress -> {
                    visitHelper.removeVisitFromLocalStorageIfNeeded(this, context)
                    visitServiceViewModel.overwriteCurrentVisitWith(visit, context)
                    openVisitScreen(visitServiceViewModel.visit!!)
                }

                else -> openVisitScreen(visit)
            }

            visitsViewModel.syncRemoteVisit(visit)
            // Resetting to null stops LiveData from redelivering the same visit to a new observer,
            // and the null check above ignores that reset.
            visitsViewModel.visit.setValue(null)
        }

        visitsViewModel.visitInvalidAction.observe(viewLifecycleOwner, {localOrRemoteVisit ->
            localOrRemoteVisit?.let {
                visitServiceViewModel.reset(context)
                visitHelper.showVisitAlreadyVerifiedDialog(this, localOrRemoteVisit)
            }
        })

        visitsViewModel.fetchAction.observe(viewLifecycleOwner) {
            // Skipped when detached, and while a fetch is already running, so fetches don't
            // overlap.
            activity ?: return@observe

            if (visitsViewModel.fetching)
                return@observe

            // The host activity is assumed to be a DashboardActivity, since its updateResult is
            // handed to the fetch.
            val dashboardActivity = activity as DashboardActivity?

            visitsViewModel.fetchVisits(
                requireActivity(),
                patient?.id,
                visitServiceViewModel,
                dashboardActivity!!.updateResult,
            )
        }

        visitsViewModel.visitModelsForHome.observe(
            viewLifecycleOwner,
        ) { visitModels ->
            if (visitModels.isEmpty() || patient != null)
                return@observe

            if (visitsViewModel.currentSchedule.value == SchedulePeriod.TODAY) {
                visitsViewModel.setVisitsFromVisitModelsForHome(visitModels)
            }
        }

        visitsViewModel.openVisitInOfflineMode.observe(viewLifecycleOwner) {
                visit -> visit?.let{
            openVisitScreen(it)
            // Cleared after opening so the same visit isn't opened again when the view is
            // recreated.
            visitsViewModel.openVisitInOfflineMode.value = null
        }}

        visitEventsViewModel.visitCreatedAction.observe(
            viewLifecycleOwner
        ) { createdVisit ->
            if (createdVisit != null) {
                visitsViewModel.setShouldNavigateToNow(true)
                visitsViewModel.refreshCreatedOrStartedOrCancelledVisit(
                    applicationContext,
                    createdVisit.id
                )
            }
        }

        visitEventsViewModel.visitCancelledAction.observe(viewLifecycleOwner) { visit ->
            visit?.let {
                // A visit with a pending local submission is flagged so updateVisitStatus can take
                // that into account.
                val hasPendingStatus = visit.getPendingStatus(context) != null
                visitsViewModel.updateVisitStatus(
                    visit.id,
                    "UNABLE_TO_COMPLETE",
                    hasPendingStatus,
                    null,
                    null
                )
            }
        }

        visitEventsViewModel.visitVerifiedAction.observe(viewLifecycleOwner) {
            if (it == null) return@observe
            // timeIn and timeOut are read before the reset below can clear the service state.
            // Example: a finished visit with resolution CANCELLED gives "UNABLE_TO_COMPLETE", any
            // other resolution gives "COMPLETED", and an unfinished one gives "IN_PROGRESS" and
            // keeps its local state.
            val timeIn = visitServiceViewModel.timeIn
            val timeOut = visitServiceViewModel.timeOut
            val status: String =
                if (visitServiceViewModel.isFinished) {
                    val resolution = visitServiceViewModel.resolution
                    val result: String = when (resolution) {
                        VisitServiceViewModel.Resolution.CANCELLED ->
                            "UNABLE_TO_COMPLETE"

                        else -> "COMPLETED"
                    }

                    visitServiceViewModel.reset(context)
                    result
                } else {
                    "IN_PROGRESS"
                }

            visitsViewModel.updateVisitStatus(
                it.id,
                status,
                it.getPendingStatus(context) != null,
                timeIn,
                timeOut,
                it.services
            )

            // The update check is skipped in the DEMO environment.
            if (Configuration.currentEnvironment != TellusEnvironment.DEMO) {
                val dashboardActivity = activity as DashboardActivity?

                visitsViewModel.checkForUpdates(
                    requireActivity(),
                    dashboardActivity!!.updateResult
                )
            }
        }
        visitsViewModel.mapsCoordinates.observe(viewLifecycleOwner) {
            if (it != null)
                Utils.openMapApp(it, requireActivity())
        }

        visitEventsViewModel.visitStatusChangedAction.observe(viewLifecycleOwner) { visitStatusInfo ->
            visitStatusInfo?.let {
                // Pending state is looked up by the user and visit ids that come with the event,
                // not from a Visit object.
                val hasPendingStatus =
                    PendingSubmissionManager.getPendingVisit(
                        it.userId, it.visitId, context
                    ) != null

                visitsViewModel.updateVisitStatus(
                    it.visitId,
                    it.status,
                    hasPendingStatus,
                    null,
                    null
                )
            }

        }

        // Creating, updating or deleting an activity moves the calendar to now and refreshes the
        // affected entry, labelled "saved" or "deleted".
        visitEventsViewModel.activityCreatedAction.observe(
            viewLifecycleOwner
        ) { activityCreated ->
            activityCreated?.let {
                visitsViewModel.setShouldNavigateToNow(true)
                visitsViewModel.refreshAfterActivityChange(
                    applicationContext,
                    it.id,
                    "saved"
                )
            }
        }

        visitEventsViewModel.activityUpdatedAction.observe(
            viewLifecycleOwner
        ) { activityUpdated ->
            activityUpdated?.let {
                visitsViewModel.setShouldNavigateToNow(true)
                visitsViewModel.refreshAfterActivityChange(
                    applicationContext,
                    it.id,
                    "saved"
                )
            }
        }

        visitEventsViewModel.activityDeletedAction.observe(
            viewLifecycleOwner
        ) { deletedEvent ->
            deletedEvent?.let {
                visitsViewModel.setShouldNavigateToNow(true)
                visitsViewModel.refreshAfterActivityChange(
                    applicationContext,
                    it,
                    "deleted"
                )
            }
        }

        // Menus are shown once the view exists and hidden again in onDestroyView.
        editNoteMenu?.show()
        addActivityMenu?.show()

        return view
    }

    override fun getTitle(context: Context): String? {
        val patient = arguments?.getParcelable<Patient>(KEY_PATIENT)
        return patient?.fullName
    }

    /**
     * requireActivity throws when the fragment is detached; that case is swallowed, so a dialog
     * dismissed after detaching refreshes nothing.
     */
    override fun onVisitAlreadyVerifiedDialogDismiss(visitId: String?) {
        visitId?.let {
            var activity: FragmentActivity? = null
            try {
                activity = requireActivity()
            } catch (ignored: Exception) {
            }

            activity?.let {
                visitsViewModel.refreshCreatedOrStartedOrCancelledVisit(it, visitId)
            }
        }
    }

    /**
     * The equality guard makes repeated LiveData values with the same period a no-op. TODAY shows
     * the localized "today" text plus a weekday-month-day date; other periods show "lower - upper"
     * with the upper bound moved back through removeMinutes by 60, so an upper bound at midnight
     * is labelled with the day before. Dots from abbreviated month names are stripped in both
     * cases.
     */
    private fun bindSchedulePeriod(schedule: SchedulePeriod?) {
        if (schedulePeriod == schedule) return

        schedulePeriod = schedule

        val formatToday = SimpleDateFormat("EEE, MMM d", Utils.currentLocale)
        val formatPeriod = SimpleDateFormat("MMM d", Utils.currentLocale)
        var text: String? = null
        if (schedule === SchedulePeriod.TODAY) {
            text = getString(R.string.text_today) + " - " + formatToday.format(Date())
            text = text.replace(".", "")
        } else {
            val range = schedulePeriod?.toRange()
            // A period with no range leaves the label empty.
            if (range != null) {
                val lowerDate = range.lower
                val upperDate = EvvDateUtils.removeMinutes(range.upper, 60)
                text = formatPeriod.format(lowerDate) + " - " + formatPeriod.format(upperDate)
                text = text.replace(".", "")
            }
        }

        textPeriod.text = text
    }

    public override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        editNoteMenu?.onCreateOptionsMenu(menu, inflater)
        addActivityMenu?.onCreateOptionsMenu(menu, inflater)
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The note menu gets the item first, then the add-activity menu, then the base class; the
        // first one returning true stops the chain.
        return editNoteMenu?.onOptionsItemSelected(item) == true ||
                addActivityMenu?.onOptionsItemSelected(item) == true || super.onOptionsItemSelected(item)
    }

    /**
     * The spinner also reports a selection when its adapter is first set, so a period equal to the
     * current one is ignored here rather than resetting the list.
     */
    private fun selectSchedulePeriod(item: SchedulePeriod) {
        if (item == visitsViewModel.currentSchedule.value
        ) {
            return
        }
        visitsViewModel.setSchedule(item)
        visitsViewModel.setShouldNavigateToNow(true)
        visitsViewModel.reset()
    }

    private fun openVisitScreen(visit: Visit) {
        // Guards against an open request arriving after the fragment lost its context.
        if (context != null)
            visitHelper.openVisitScreen(this, visit, requireContext())
    }

    override fun onStart() {
        super.onStart()
        val broadcastManager =
            LocalBroadcastManager.getInstance(requireActivity().applicationContext)

        // Registered in onStart and unregistered in onStop, so these broadcasts are only handled
        // while the fragment is started.
        broadcastManager.registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction("com.renvator.evv.v2.action.visitAlreadyVerified")
            addAction("com.renvator.evv.v2.action.visitsSynchronized")
            addAction("com.renvator.evv.v2.action.refreshVisitsEvent")
            addAction("com.renvator.evv.v2.action.visitCreated")
        })
    }

    override fun onResume() {
        super.onResume()

        // The title is only set when this fragment is the top of the route stack, so a fragment
        // pushed over it keeps its own title.
        if (routeFragment.stack.lastElement() is VisitsFragment) {
            val patient = arguments?.getParcelable<Patient>(KEY_PATIENT)
            if (patient != null) {
                activity?.title = patient.fullName
            } else {
                activity?.setTitle(getString(R.string.visits))
            }
        }
    }

    override fun onStop() {
        val broadcastManager =
            LocalBroadcastManager.getInstance(requireActivity())

        broadcastManager.unregisterReceiver(broadcastReceiver)
        super.onStop()
    }

    override fun onDestroyView() {
        editNoteMenu?.hide()
        addActivityMenu?.hide()
        super.onDestroyView()
    }

    @Suppress("unused")
    override fun goBack(): Boolean {
        visitsViewModel.resetRecipientId()
        return false
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Sync and refresh broadcasts reload the list, the already-verified broadcast shows
            // the "message" and "title" extras in a message box, and a created visit pushes
            // VisitStartedFragment.
            when (intent.action) {
                "com.renvator.evv.v2.action.visitsSynchronized",
                "com.renvator.evv.v2.action.refreshVisitsEvent" -> {
                    visitsViewModel.refresh()
                }

                "com.renvator.evv.v2.action.visitAlreadyVerified" -> {
                    MessageBox.show(
                        requireActivity(),
                        intent.getStringExtra("message"),
                        intent.getStringExtra("title")
                    )
                }

                "com.renvator.evv.v2.action.visitCreated" -> {
                    val fragment = VisitStartedFragment()
                    push(fragment)
                }
            }
        }
    }

    /**
     * newInstance stores the patient under KEY_PATIENT, and onCreate, onCreateView, getTitle and
     * onResume each read it back from the arguments rather than keeping it in a field.
     */
    companion object {
        private const val KEY_PATIENT = "patient"

        fun newInstance(patient: Patient): VisitsFragment {
            val args = Bundle()
            args.putParcelable(KEY_PATIENT, patient)
            val fragment = VisitsFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Array order is the spinner order, so TODAY is the first entry.
         */
        private val periods = arrayOf(
            SchedulePeriod.TODAY,
            SchedulePeriod.LAST_WEEK,
            SchedulePeriod.THIS_WEEK,
            SchedulePeriod.NEXT_WEEK,
            SchedulePeriod.LAST_45_DAYS,
        )
    }
}
