/*
 * Runs the visit summary step of checkout and validates the selected services before the visit is
 * checked out. onCreateView restores the visit through VisitServiceViewModel, copies it into
 * VisitSummaryViewModel, computes the actual and entered durations, and renders the Compose
 * summary into the inflated layout. It then registers LiveData observers that drive the flow.
 * confirmEndVisit validates the services and requests checkout, checkoutVisitCompleted marks the
 * checkout and loads the questions, and questionnaires routes to the question screen or the
 * signature screen. Most observers set their LiveData back to null once handled, so each value is
 * acted on once.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.os.Bundle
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
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.AddNoteForServiceDialog
import com.renvator.evv.composables.visit.visit_summary.VisitSummary
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.models.ServiceDuration
import com.renvator.evv.models.ServiceNoteData
import com.renvator.evv.models.VisitSummaryViewModel
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

class VisitSummaryFragment : BaseFragment() {

    /**
     * These lateinit fields are assigned only in onCreateView. That method can return early, which
     * leaves editNoteMenu unset, so the menu and destroy callbacks check isInitialized before
     * using it.
     */
    private lateinit var model: VisitSummaryViewModel
    private lateinit var patientNoteViewModel: PatientNoteViewModel
    private lateinit var visitServiceViewModel: VisitServiceViewModel
    private lateinit var editNoteMenu: EditNoteMenu
    private val visitHelper = VisitHelper()

    override fun getTitle(context: Context) = context.getString(R.string.title_visit_summary)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked and editNoteMenu cannot add its
        // item to the toolbar.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.fragment_checkout_visit, container, false)
        model = getViewModel(this, VisitSummaryViewModel::class.java)
        patientNoteViewModel = getViewModel(this, PatientNoteViewModel::class.java)

        visitServiceViewModel = getViewModel(this, VisitServiceViewModel::class.java)

        // The shared service model is rebuilt from stored state only when it holds no visit. Any
        // exception from restore counts as an invalid token, and the bare layout is returned with
        // no observers, menu or Compose content set up.
        if (visitServiceViewModel.visit == null) {
            try {
                visitServiceViewModel.restore(requireContext())
            } catch (exception: Exception) {
                showInvalidTokenDialog()
                return rootView
            }
        }

        // The summary model gets the service model so it can compute totals and times from the
        // same service list.
        model.visitServiceViewModel = visitServiceViewModel
        // set the visit from the visit service
        model.visit.value = visitServiceViewModel.visit ?: run {
            showInvalidTokenDialog()
            return rootView
        }
        // This cast cannot fail, because the line above has just assigned a non-null visit or
        // returned.
        val visit = model.visit.value as Visit
        // Setup note menu item
        editNoteMenu = EditNoteMenu(this, visit.patients, visit.id, visit.provider.id)
        val accountManager = AccountManager.shared(applicationContext)
        val requireAllTasksMarked: Boolean =
            accountManager.requireAllTasksMarked(visit.provider.id)

        model.actualTotalDuration =
            ServiceDuration.fromTimeInSeconds(visitServiceViewModel.actualTotalVisitTimeInSeconds)

        // Initialize service durations if any of them is missing
        if (isServiceDurationNotInitialized()) {
            visitServiceViewModel.initializeServicesDuration(rootView.context)
        }

        // The check runs again after initialization. If every service now has a duration, the
        // entered total is the sum computed by the model; otherwise it falls back to the actual
        // visit duration.
        model.enteredTotalVisitDuration.value =
            if (!isServiceDurationNotInitialized()) {
                model.getEnteredTotalVisitTimeInSeconds(visitServiceViewModel)
            } else {
                model.actualTotalDuration
            }

        observeViewModel(model)
        observeBaseVisitViewModel(requireActivity(), model)

        // Null values are ignored. A visit that is back in the not-started state opens the start
        // screen. Any other visit replaces the stored current visit, and the visit screen is
        // reopened from the root. The value is reset to null so the same change is not handled
        // twice.
        model.visitChanged.observe(viewLifecycleOwner) { visit ->
            visit?.let {
                if (visit.isNotStarted) {
                    context?.let { context -> openStartVisitScreen(context) }
                } else {
                    context?.let { context ->
                        visitServiceViewModel.overwriteCurrentVisitWith(
                            it,
                            requireContext()
                        )
                        popToRoot()
                        visitHelper.openVisitScreenForLocalVisit(this, null, requireContext())
                    }
                }

                model.visitChanged.value = null
            }
        }

        // The value the action emits is ignored, and the entered total is always recomputed from
        // the current service durations.
        model.updateEnteredTotalTimeAction.observe(viewLifecycleOwner) {
            model.enteredTotalVisitDuration.value =
                model.getEnteredTotalVisitTimeInSeconds(visitServiceViewModel)
        }

        // The step only runs while the fragment is attached. It marks the services as checked out
        // and then loads the questions for the visit captured when the view was created.
        model.checkoutVisitCompleted.observe(viewLifecycleOwner) {
            if (it != null) {

                if (context != null) {
                    visitServiceViewModel.setIsServicesCheckout(true, requireContext())
                    model.checkoutVisitCompleted.value = null
                    model.loadQuestions(requireContext(), visit)
                }
            }

        }

        // The flag is stored first and then read back to choose the next screen. An empty list
        // sets it false and leads to the signature screen, and the progress spinner is hidden on
        // both routes.
        model.questionnaires.observe(viewLifecycleOwner) { questionnaires ->
            if (questionnaires != null) {
                if (context != null) {
                    visitServiceViewModel.setHaveQuestionnaire(
                        questionnaires.isNotEmpty(),
                        requireContext()
                    )
                    if (visitServiceViewModel.haveQuestionnaire == true) {
                        hideProgress()
                        replace(QuestionAnswerVisitFragment())
                    } else {
                        hideProgress()
                        replace(PatientSignatureFragment())
                    }

                    model.questionnaires.value = null
                }
            }
        }

        // The checks run in this fixed order, and the first failure hides the progress, shows a
        // warning and stops: at least one selected service, a minimum duration for each one,
        // marked tasks, and then notes.
        model.confirmEndVisit.observe(viewLifecycleOwner) {
            showProgress(getString(R.string.spinner_loading))

            if (visitServiceViewModel.services.none { it.done }) {
                hideProgress()
                showWarningDialog(
                    message = R.string.message_at_least_one_service_code_required,
                    actionText = R.string.action_ok
                ) { }
                return@observe
            }
            
            // Selected services must last at least one minute
            if (visitServiceViewModel.services.any {
                    it.done && (it.durationInSeconds
                        ?: Double.MAX_VALUE) < 60.0
                }) {
                hideProgress()
                showWarningDialog(
                    message = R.string.message_verify_total_visit_time,
                    actionText = R.string.action_ok
                ) { }
                return@observe
            }

            // Both lists collect savedCarePlan ids. Services without tasks are skipped entirely,
            // so they can never block checkout here.
            val servicesMissingTasksAndNotes = mutableListOf<String>()
            val servicesMissingTasks = mutableListOf<String>()
            visitServiceViewModel.services.filter { it.done }
                .forEach { savedCarePlan ->
                    if (savedCarePlan.tasks.isNotEmpty()) {
                        // Check for missing tasks and no note entered
                        if (savedCarePlan.tasks.none { it.status == "COMPLETED" }) {
                            // This applies to a service where no task has status "COMPLETED". It
                            // needs at least one note whose savedCarePlanId matches, and
                            // savedCarePlanNotes must already hold a value or the !! throws. For
                            // example, a service whose two tasks are both "NOT COMPLETED" and
                            // which has no notes is added here.
                            val notesForSavedCarePlan =
                                patientNoteViewModel
                                    .savedCarePlanNotes
                                    .value!!
                                    .filter { it.savedCarePlanId == savedCarePlan.id }

                            if (notesForSavedCarePlan.isEmpty()) {
                                servicesMissingTasksAndNotes.add(savedCarePlan.id)
                            }
                        }

                        // Check for not completed tasks and not updated
                        if (savedCarePlan.tasks
                                .filter { it.status == "NOT COMPLETED" }
                                .any { task -> !task.isDirty }
                        ) {
                            // The service is flagged when any "NOT COMPLETED" task still has
                            // isDirty false, meaning that task was never updated.
                            servicesMissingTasks.add(savedCarePlan.id)
                        }
                    }
                }

            // check tasks
            if (servicesMissingTasks.isNotEmpty() && requireAllTasksMarked) {
                // Unmarked tasks block checkout only when the account requires all tasks to be
                // marked for this provider. This check runs before the notes check, so its warning
                // takes precedence.
                hideProgress()
                showWarningDialog(
                    message = R.string.message_all_tasks_must_be_addressed,
                    actionText = R.string.action_ok
                ) { }
                return@observe
            }

            // Missing notes block checkout whatever the account setting is.
            if (servicesMissingTasksAndNotes.isNotEmpty()) {
                hideProgress()
                showWarningDialog(
                    message = R.string.message_notes_required,
                    title = R.string.title_notes_required,
                    actionText = R.string.action_ok
                ) { }
            } else {
                // Start and end times are set on the selected services before checkout is
                // requested.
                model.setStartAndEndTimeForSelectedServices()
                context?.let { context ->
                    model.checkoutVisit(context)
                }
            }
        }

        // Whether the note menu is shown depends on the payer configuration of the visit.
        if (model.visit.value!!.payerConfig.allowNotesCapture) {
            editNoteMenu.show()
        } else {
            editNoteMenu.hide()
        }

        val composeView: ComposeView = rootView.findViewById(R.id.compose_view_visit_summary)

        // The statements before AppTheme run inside composition, so they can run again on each
        // recomposition and re-apply the notes, provider id and visit id.
        composeView.setContent {
            patientNoteViewModel.setSavedCarePlanNotes(visitServiceViewModel)

            patientNoteViewModel.providerId = visit.provider.id

            patientNoteViewModel.visitId = visit.id

            // While this flow yields null, no dialog is shown. A non-null value opens the add-note
            // dialog for that saved care plan, index and patient.
            val serviceNoteData: ServiceNoteData? by patientNoteViewModel
                .savedCarePlanToAddNoteFor
                .collectAsState(null)

            AppTheme {

                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.TopStart
                ) {

                    VisitSummary(
                        visit = visit,
                        services = visitServiceViewModel.filteredServices,
                        visitSummaryViewModel = model,
                        visitServiceViewModel = visitServiceViewModel,
                        patientNoteViewModel = patientNoteViewModel,
                        requiresAllTaskToBeMarked = requireAllTasksMarked
                    )

                    serviceNoteData?.let{ note ->

                        AddNoteForServiceDialog(
                            savedCarePlan = note.savedCarePlan,
                            savedCarePlanIndex = note.index,
                            recipients = visit.patients,
                            patientNoteViewModel = patientNoteViewModel,
                            visitServiceViewModel = visitServiceViewModel,
                            itsEditable = note.editable,
                            currentRecipientId = note.patientId
                        )
                    }
                }
            }
        }

        return rootView
    }

    /**
     * The visit is read before reset so that its id, its userId and its not-started copy are taken
     * from it first. The !! means this requires a visit in the service model. The steps then
     * notify listeners with an empty status, refresh the visit in the visits list, and replace the
     * stack with the details screen.
     */
    private fun openStartVisitScreen(context: Context) {
        val visit = visitServiceViewModel.visit!!
        visitServiceViewModel.reset(context)
        val visitEvents = getViewModel(this, VisitEventsViewModel::class.java)
        visitEvents.onVisitStatusChangedEvent(
            VisitEventsViewModel.VisitStatusInfo(
                visitId = visit.id,
                status = "",
                userId = visit.userId
            )
        )

        val visitViewModel = getViewModel(this, VisitsViewModel::class.java)
        visitViewModel.refreshCreatedOrStartedOrCancelledVisit(requireActivity(), visit.id)

        popToRoot()
        push(VisitDetailsFragment.newInstance(visit.getVisitInNotStartedState()))
    }

    /**
     * Returns true as soon as any service has a null duration. An empty service list gives false.
     */
    private fun isServiceDurationNotInitialized(): Boolean {
        for (service in visitServiceViewModel.services) {
            if (service.durationInSeconds == null) {
                return true
            }
        }

        return false
    }

    /**
     * If onCreateView returned early, the menu item is skipped.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        if (::editNoteMenu.isInitialized) {
            editNoteMenu.onCreateOptionsMenu(menu, inflater)
        }
    }

    /**
     * The note menu gets the first chance to handle the item, and the base class handles it only
     * when the note menu declines.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        var handled = ::editNoteMenu.isInitialized && editNoteMenu.onOptionsItemSelected(item)

        if (!handled) {
            handled = super.onOptionsItemSelected(item)
        }

        return handled
    }

    /**
     * Going back always clears the stack to the root instead of returning to the previous screen.
     */
    override fun goBack(): Boolean {
        popToRoot()
        return true
    }

    /**
     * The note menu is hidden before the view goes away, and only if it was created.
     */
    override fun onDestroyView() {
        if (::editNoteMenu.isInitialized) {
            editNoteMenu.hide()
        }
        super.onDestroyView()
    }

    /**
     * The back icon is set again on each resume. The host must be a DashboardActivity, or the cast
     * in setupNavigationIcon throws.
     */
    override fun onResume() {
        super.onResume()
        if (activity != null) {
            setupNavigationIcon()
        }
    }

    /**
     * The drawer icon and its label are replaced with a back icon and a back label. A missing
     * toolbar or missing view is skipped through the safe calls.
     */
    private fun setupNavigationIcon() {
        (activity as DashboardActivity).apply {
            (toolbar?.findViewById<ImageView>(R.id.drawer_icon))?.setImageResource(R.drawable.ic_back_navigation)
            (toolbar?.findViewById<TextView>(R.id.drawer_text))?.text = getText(R.string.action_back)
        }
    }
}
