/*
 * Runs the screen for a visit that is in progress: it draws the visit with Compose, reacts to
 * events from the visit view models, and handles the end-visit flow. onCreate makes sure the
 * shared VisitServiceViewModel holds a visit, restoring it if needed, and builds the note menu.
 * onCreateView then links VisitStartedViewModel to that same service view model, loads tasks, sets
 * the Compose content and subscribes to the LiveData events. Ending a visit goes from
 * confirmEndVisitAction through the checks and a confirmation dialog, then to validateEndTime and
 * endVisit, and finally replaces the screen with VisitSummaryFragment. onStart and onStop start
 * and cancel the visit counter, so it runs only while the fragment is started.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.AddNoteForServiceDialog
import com.renvator.evv.composables.visit.visit_started.VisitStarted
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.InfoDialog
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitStartedViewModel
import com.renvator.evv.viewmodels.VisitsViewModel
import java.util.Calendar

class VisitStartedFragment : BaseListFragment<Unit>() {

    /**
     * Stays null when no visit could be found or restored. Every use goes through ?., so menu
     * calls do nothing in that case.
     */
    private var editNoteMenu: EditNoteMenu? = null
    private val visitHelper = VisitHelper()

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_visit_started)
    }

    /**
     * visitServiceViewModel is set in onCreate and the other two in onCreateView. onStart and
     * onStop rely on visitStartedViewModel, which is already set because onCreateView runs before
     * them.
     */
    lateinit var visitServiceViewModel: VisitServiceViewModel
    lateinit var visitStartedViewModel: VisitStartedViewModel
    lateinit var patientNoteViewModel: PatientNoteViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        visitServiceViewModel =
            this.getViewModel(VisitServiceViewModel::class.java)

        // When the view model has no visit, restore is tried. If the restore leaves visit null,
        // the !! throws, so that case also ends in the catch and yields null.
        val visit = if (visitServiceViewModel.visit == null) {
            try {
                visitServiceViewModel.restore(requireContext())
                visitServiceViewModel.visit!!
            } catch (error: Exception) {
                showInvalidTokenDialog()
                null
            }
        } else visitServiceViewModel.visit!!

        visit?.let {
            editNoteMenu = EditNoteMenu(this, it.patients, it.id, it.provider.id)
        } ?: showInvalidTokenDialog()
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_visit_started, container, false)
        val context = view.context
        visitStartedViewModel = this.getViewModel(VisitStartedViewModel::class.java)
        patientNoteViewModel = this.getViewModel(PatientNoteViewModel::class.java)
        // Hands over the same instance, so the started-screen logic reads the same services, times
        // and visit as this fragment.
        visitStartedViewModel.visitServiceViewModel = visitServiceViewModel

        // Without a visit, the bare view is returned and onViewCreated finishes the activity.
        val visit = visitServiceViewModel.visit ?: return view
        // Runs before the visit is published to visitStartedViewModel and before its tasks are
        // loaded.
        visit.setFromPending(context)
        visitStartedViewModel.visit.value = visit
        visitStartedViewModel.loadTasks(context, visit.payerId, visit.provider.id)

        val composeView: ComposeView = view.findViewById(R.id.compose_view_visit_started)
        // Both account flags are read once per view creation. A change to the account settings
        // only takes effect once the view is built again.
        val showUnitBasedServiceMessage =
            AccountManager.shared(applicationContext)
                .itsEnterprise(visit.provider.id)
        val requireAllTasksMarked =
            AccountManager.shared(applicationContext)
                .requireAllTasksMarked(visit.provider.id)

        // The statements before AppTheme run inside composition, so they run again whenever this
        // scope recomposes, for example when savedCarePlanToAddNoteFor changes.
        composeView.setContent {
            patientNoteViewModel.setSavedCarePlanNotes(visitServiceViewModel)
            patientNoteViewModel.providerId = visit.provider.id
            patientNoteViewModel.visitId = visit.id

            val savedCarePlanToAddNoteFor by patientNoteViewModel.savedCarePlanToAddNoteFor.collectAsState()

            AppTheme {
                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ) {

                    VisitStarted(
                        visit, visitServiceViewModel.filteredServices as MutableList<SavedCarePlan>, visitStartedViewModel,
                        visitServiceViewModel, patientNoteViewModel, requireContext(), showUnitBasedServiceMessage, requireAllTasksMarked
                    )

                    // The note dialog is part of the tree only while the state holds a value.
                    // Setting the state back to null removes the dialog.
                    savedCarePlanToAddNoteFor?.let {
                        AddNoteForServiceDialog(
                            savedCarePlan = it.savedCarePlan,
                            savedCarePlanIndex = it.index,
                            recipients = visit.patients,
                            patientNoteViewModel = patientNoteViewModel,
                            visitServiceViewModel = visitServiceViewModel,
                            itsEditable = it.editable,
                            currentRecipientId = it.patientId
                        )
                    }
                }
            }

        }

        observeViewModel(visitStartedViewModel)
        observeBaseVisitViewModel(context, visitStartedViewModel)

        // Asks for confirmation first. Only the positive button restarts the visit; the other
        // button just closes the dialog and the visit continues.
        visitStartedViewModel.restartVisitAction.observe(viewLifecycleOwner) {
            showDialogWithOptions(R.string.message_undo_start, R.string.alert_title_confirm,
                R.string.action_comfirm_undo_start, R.string.action_continue_visit, actionPositive = {
                    visitStartedViewModel.restartVisitAfterConfirmation(requireActivity())
                }
            )
        }

        // After handling, the value is reset to null so the event is consumed, and the null
        // emission that follows is skipped by ?.let.
        visitStartedViewModel.visitRestarted.observe(viewLifecycleOwner) {
            it?.let {
                openStartVisitScreen(context)
                visitStartedViewModel.visitRestarted.value = null
            }
        }

        // With a signed-in user, the emitted visit (required to be non-null) is queued for that
        // user and a sync is scheduled for when the device is back online. With no user, session
        // expiry is handled. If the host is not a BaseActivity, the cast fails and the error is
        // reported as a missing-user event.
        visitStartedViewModel.submitToPendingAction.observe(viewLifecycleOwner) { submittedVisit ->
            val userId = AccountManager.shared(context).currentUser?.id
            if (userId != null) {
                PendingSubmissionManager.add(userId, submittedVisit!!, context)
                OfflineManager.syncCachedDataWhenBackOnline(context)
            } else try {
                (requireActivity() as BaseActivity)
                    .handleSessionExpired()
            } catch (error: Exception) {
                GATracker.default.send(Events.User.userWasNull(error, this.javaClass.toString()))
            }
        }

        // A visit that has gone back to not-started sends the user to the start screen. Any other
        // state overwrites the local copy, clears the back stack and reopens the visit screen for
        // the local visit.
        visitStartedViewModel.visitChanged.observe(viewLifecycleOwner) {
            it?.let { changedVisit ->
                if (changedVisit.isNotStarted) openStartVisitScreen(context)
                else {
                    visitServiceViewModel.overwriteCurrentVisitWith(changedVisit, context)
                    popToRoot()
                    visitHelper.openVisitScreenForLocalVisit(this, null, context)
                }
                visitStartedViewModel.visitChanged.value = null
            }
        }

        // The checks run in order and each one stops at its own warning: at least one service
        // done, enough minutes for the done services, no unaddressed tasks when that is required,
        // and a note for each service that needs one. Only after all of them does the confirmation
        // dialog appear.
        visitStartedViewModel.confirmEndVisitAction.observe(viewLifecycleOwner) {
            if (visitServiceViewModel.services.none { it.done }) {
                showWarningDialog(
                    R.string.message_at_least_one_service_code_required,
                    cancelable = false,
                    actionText = R.string.action_ok
                ) {}
                return@observe
            }

            val doneServices = visitServiceViewModel.services.filter { it.done }


            // Each done service needs one minute of visit time. For example, 3 done services in a
            // 2-minute visit gives 2 < 3, which is rejected; a 3-minute visit passes.
            if (visitStartedViewModel.getVisitDurationInMinutes() < doneServices.size) {
                showWarningDialog(
                    R.string.message_minimun_visit_required_time,
                    cancelable = false,
                    actionText = R.string.action_ok
                ) {}
                return@observe
            }

            val carePlanIdsWithoutNotes = ArrayList<String>()
            val carePlanIdsWithPendingTasks = ArrayList<String>()
            for (service in doneServices) {
                // A service without tasks skips both the pending-task check and the note check.
                if (service.tasks.isEmpty()) continue
                val hasCompletedTask = service.tasks.any { it.status == "COMPLETED" }
                // A "NOT COMPLETED" task counts as unaddressed only while isDirty is false. For
                // example, the statuses [COMPLETED, NOT COMPLETED (dirty)] leave the service
                // clear, while one clean NOT COMPLETED task marks it pending. The status strings
                // must match exactly.
                val hasUnmarkedTasks =
                    service.tasks.filter { it.status == "NOT COMPLETED" }.any { !it.isDirty }

                if (hasUnmarkedTasks) {
                    carePlanIdsWithPendingTasks.add(service.id)
                }

                // Notes are matched to a service by savedCarePlanId.
                if (!hasCompletedTask && patientNoteViewModel.savedCarePlanNotes.value!!.none { it.savedCarePlanId == service.id }) {
                    // if at least one task is marked as completed, the note becomes optional
                    carePlanIdsWithoutNotes.add(service.id)
                }
            }

            // Pending tasks block the end only when the account requires all tasks to be marked.
            // This check comes before the note check, so its warning is shown first.
            if (carePlanIdsWithPendingTasks.isNotEmpty() && requireAllTasksMarked) {
                showWarningDialog(
                    R.string.message_all_tasks_must_be_addressed,
                    cancelable = false,
                    actionText = R.string.action_ok
                ) {}
                return@observe
            }

            if (carePlanIdsWithoutNotes.isNotEmpty()) {
                showWarningDialog(
                    R.string.message_notes_required,
                    R.string.title_notes_required,
                    actionText = R.string.action_ok
                ) {}
                return@observe
            }

            showDialogWithOptions(R.string.message_ask_when_end_this_visit,
                R.string.alert_title_confirm,
                R.string.action_yes,
                actionPositive = {
                    validateEndTime()
                }
            )
        }

        visitStartedViewModel.instructionAction.observe(viewLifecycleOwner) {
            InfoDialog.show(this, getString(R.string.message_complete_tasks_guide))
        }

        visitStartedViewModel.goToRecipientDetails.observe(viewLifecycleOwner) {
            it?.let { selectedPatient ->
                push(PatientFragment.newInstance(selectedPatient))
            }
        }

        // The payer configuration decides whether the note menu is visible on this screen.
        if (visit.payerConfig.allowNotesCapture)
            editNoteMenu?.show()
        else
            editNoteMenu?.hide()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        editNoteMenu?.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // super is reached only when the Elvis left side is null, as happens when no note menu was
        // built.
        return editNoteMenu?.onOptionsItemSelected(item) ?: run {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * Hides the note menu when the view goes away, matching the show or hide done in onCreateView.
     */
    override fun onDestroyView() {
        editNoteMenu?.hide()
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()

        // The counter resumes only once a time-in is recorded; onStop cancels it again.
        if (visitServiceViewModel.timeIn != null) {
            visitStartedViewModel.updateCounter()
        }
    }

    override fun onResume() {
        super.onResume()
        if (activity != null) {
            setupNavigationIcon()
        }
    }

    private fun setupNavigationIcon() {
        // Expects the host to be a DashboardActivity, otherwise this cast throws. The drawer icon
        // and text in the toolbar are switched to a back arrow and a back label.
        val dashboardActivity = activity as DashboardActivity
        val drawerIcon =
            dashboardActivity
                .toolbar
                ?.findViewById<ImageView>(R.id.drawer_icon)
        drawerIcon?.setImageResource(R.drawable.ic_back_navigation)

        val drawerText =
            dashboardActivity
                .toolbar
                ?.findViewById<TextView>(R.id.drawer_text)
        drawerText?.text = getText(R.string.action_back)
    }

    override fun onStop() {
        super.onStop()
        visitStartedViewModel.cancelCounter()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Pairs with the early return in onCreateView: without a visit the whole activity is
        // closed.
        if (visitServiceViewModel.visit == null)
            requireActivity().finish()
    }

    /**
     * Does nothing when there is no visit. localVisit is captured before reset, so its id and
     * userId are still available for the status event with an empty status, for the list refresh
     * and for the not-started copy pushed to the details screen.
     */
    private fun openStartVisitScreen(context: Context) {
        visitServiceViewModel.visit?.let { localVisit ->
            visitServiceViewModel.reset(context)

            getViewModel(
                VisitEventsViewModel::class.java).onVisitStatusChangedEvent(
                VisitEventsViewModel.VisitStatusInfo(
                    visitId = localVisit.id,
                    status = "",
                    userId = localVisit.userId
                )
            )

            val activity = requireActivity()
            getViewModel(VisitsViewModel::class.java)
                .refreshCreatedOrStartedOrCancelledVisit(
                    activity,
                    localVisit.id
                )

            // Clear the back stack so the details screen sits directly above the root
            popToRoot()
            push(
                VisitDetailsFragment.newInstance(localVisit.getVisitInNotStartedState())
            )
        }
    }

    internal fun validateEndTime() {
        // isVisitEndedEarly has three states. null ends the visit directly, true shows the early
        // message with the early tolerance, and false shows the late message with the late
        // tolerance. In both message cases the dialog action still ends the visit.
        val visit = visitServiceViewModel.visit ?: return
        val isVisitEndedEarly =
            visitStartedViewModel.isVisitEndedEarly()


        if (isVisitEndedEarly != null) {
            val message = if (isVisitEndedEarly) {
                context?.getString(
                    R.string.message_visit_end_early_format,
                    visit.payerConfig.earlyStartToleranceInMinutes
                )
            } else {
                context?.getString(
                    R.string.message_visit_end_lately_format,
                    visit.payerConfig.lateStartToleranceInMinutes
                )
            }
            // When the fragment is detached, context is null and the dialog shows an empty
            // message.
            showDialogNeutral(message = message ?: "", action = {
                endVisit()
            })
        } else endVisit()

    }

    private fun endVisit() {
        // Ending requires the system's automatic time (AUTO_TIME) to be 1. A missing setting reads
        // as 0 and counts as disabled. If no activity is attached, nothing happens.
        if (context != null && Settings.Global.getInt(
                context?.contentResolver,
                Settings.Global.AUTO_TIME, 0
            ) == 1
        ) {
            // Time-out is stored to whole seconds; for example, 10:15:30.742 becomes 10:15:30.000.
            visitServiceViewModel.setTimeOut(Calendar.getInstance().apply {
                this.set(Calendar.MILLISECOND, 0)
            }.time, requireContext())
            visitServiceViewModel.setServicesEnded(true, requireContext())

            // Replaces this screen only after the time-out and the ended flag have been written,
            // so the summary reads the final values.
            replace(
                VisitSummaryFragment()
            )
        } else if (activity != null) {
            // The positive button opens the system date settings so the user can turn automatic
            // time on and try again.
            MessageBox.showError(
                requireActivity(),
                getString(R.string.alert_automatic_time_is_disabled),
                getString(R.string.visit_status_unable2complete),
                positiveOnClickListener = { _: DialogInterface, _: Int ->
                    val intent = Intent(Settings.ACTION_DATE_SETTINGS)
                    startActivity(intent)
                })
        }
    }
}
