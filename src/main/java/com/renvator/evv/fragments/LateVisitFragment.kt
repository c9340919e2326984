/*
 * Shows a late-visit screen for the one Visit passed in the arguments, with a Compose form backed
 * by LateVisitViewModel and the visit-start flow run through VisitDetailsViewModel and
 * VisitServiceViewModel. onCreateView gives both view models the same visit, then observes their
 * LiveData events. A completed form posts a "LATE_VISIT" fragment result and pops. A validated
 * late report checks automatic time and starts the visit's first service. Start, status and
 * offline events push or pop screens, and offline submissions are queued for the current user
 * through submitToPending. The edit-note menu is built in onCreate, so it exists before
 * onCreateView and the options-menu callbacks use it.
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
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import androidx.core.os.bundleOf
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.missed_visits_reporting.LateVisit
import com.renvator.evv.fragments.interfaces.VisitNoteInterface
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.LateVisitViewModel
import com.renvator.evv.viewmodels.VisitDetailsViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

class LateVisitFragment: VisitStartBaseFragment(), VisitNoteInterface {

    companion object {
        /**
         * Bundle key written by newInstance and read back with !! in onCreate and onCreateView, so
         * an instance created without newInstance fails at that read.
         */
        private const val KEY_VISIT = "visit"

        fun newInstance(visit: Visit): LateVisitFragment {
            val fragment = LateVisitFragment()

            fragment.arguments = Bundle().apply {
                putParcelable(KEY_VISIT, visit)
            }

            return fragment
        }
    }

    private val visitHelper = VisitHelper()

    /**
     * Assigned in onCreate; onCreateView, the menu callbacks and onDestroyView all use it and rely
     * on onCreate having run first.
     */
    private lateinit var editNoteMenu: EditNoteMenu

    /**
     * Starts false; when true, startVisit calls callStartCarePlanInternally instead of
     * startCarePlan.
     */
    private var visitAlreadyValidated = false

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_late_visit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this, onCreateOptionsMenu is not called and EditNoteMenu cannot add its items.
        setHasOptionsMenu(true)
        val visit = requireArguments().getParcelable<Visit>(KEY_VISIT)!!
        editNoteMenu = EditNoteMenu(
            fragment = this,
            recipients = visit.patients,
            visitId = visit.id,
            providerId = visit.provider.id
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_late_visit, container, false)
        val context = view.context
        val viewModel = getViewModel(this, LateVisitViewModel::class.java)
        val visit = requireArguments().getParcelable<Visit>(KEY_VISIT)!!

        // modelDetails and visitServiceViewModel are fields of the base fragment; linking them
        // lets the details model reach the service model's state.
        modelDetails = getViewModel(this, VisitDetailsViewModel::class.java)
        visitServiceViewModel = getViewModel(this, VisitServiceViewModel::class.java)
        modelDetails.visitServiceViewModel = visitServiceViewModel

        // Both view models get the visit before any observer is attached; the modelDetails.visit
        // observer below then calls loadVisit with it.
        modelDetails.visit.value = visit
        viewModel.visit.value = visit
        // Clears any reporting fields the view model still holds before loadForm fills the form
        // for this visit.
        viewModel.resetLateVisitReportingFields()
        viewModel.loadForm(context, visit)
        // The composable reads viewModel.visit.value with !!, which depends on the assignment a
        // few lines above.
        view.findViewById<ComposeView>(R.id.compose_view_late_visit).setContent {
            AppTheme {
                LateVisit(
                    visit = viewModel.visit.value!!,
                    lateVisitViewModel = viewModel
                )
            }
        }

        observeViewModel(viewModel)
        observeViewModel(modelDetails)
        observeBaseVisitViewModel(context, viewModel)
        observeBaseVisitViewModel(context, modelDetails)

        viewModel.apply {
            // A non-null visit is refreshed in VisitsViewModel, but popToRoot runs for every
            // emission, including a null one.
            visitLateActionTaken.observe(viewLifecycleOwner) {
                it?.let {
                    getViewModel(
                        this@LateVisitFragment,
                        VisitsViewModel::class.java
                    ).refreshCreatedOrStartedOrCancelledVisit(requireActivity(), it.id)
                }
                popToRoot()
            }

            // Only a non-null value starts the visit; if the automatic-time check fails, only the
            // progress indicator is hidden.
            visitLateValidated.observe(viewLifecycleOwner) {
                it?.let {
                    modelDetails.verifyAutomaticTimeEnabled(
                        context = requireContext(),
                        activity = requireActivity(),
                        onError = {
                            hideProgress()
                        },
                        lambda = {
                            // The late visit is started with its first service
                            val carePlans = modelDetails.convertCarePlanToSavedCaredPlan(modelDetails.visit.value!!.services)
                            modelDetails.callStartCarePlanInternally(context, carePlans[0])
                        }
                    )
                }
            }

            // Decided once, when the view is created, from the payer configuration of the visit.
            if (viewModel.visit.value!!.payerConfig.allowNotesCapture) {
                editNoteMenu.show()
            } else {
                editNoteMenu.hide()
            }

            // The empty bundle only signals completion to whoever listens for "LATE_VISIT" on the
            // activity's fragment manager; the screen is then popped from that same manager's back
            // stack.
            lateVisitFormCompleted.observe(viewLifecycleOwner) {
                requireActivity().supportFragmentManager.setFragmentResult(
                    /* requestKey = */ "LATE_VISIT",
                    /* result = */ bundleOf()
                )
                requireActivity().supportFragmentManager.popBackStack()
            }
        }

        modelDetails.apply {
            // The dialog cannot be dismissed, so the user must pick one path:
            // startVisitAfterConfirming or gotoCurrentVisitAndStart, each with the same care plan.
            showConfirmStartVisitDialog.observe(viewLifecycleOwner) { carePlan ->
                showDialogWithOptions(
                    title = R.string.message_visit_in_progress,
                    message = R.string.message_manage_visitinprogress,
                    positiveText = R.string.action_undostart_previous_visit,
                    alternativeText = R.string.action_complete_previous_visit,
                    cancelable = false,
                    actionPositive = {
                        startVisitAfterConfirming(carePlan)
                    },
                    actionAlternative = {
                        gotoCurrentVisitAndStart(carePlan)
                    }
                )
            }

            // Any status other than "" or "IN_PROGRESS", for example "UNABLE_TO_COMPLETE", asks
            // the user before queuing; those two statuses are queued with no prompt.
            submitToPendingAction.observe(viewLifecycleOwner) { pendingVisit ->
                if ((pendingVisit.status != "") && (pendingVisit.status != "IN_PROGRESS")) {
                    showDialogWithOptions(
                        R.string.message_submit_later,
                        R.string.title_no_network,
                        R.string.action_submit_later,
                        android.R.string.cancel,
                        actionPositive = {
                            submitToPending(pendingVisit)
                        }
                    )
                } else {
                    submitToPending(pendingVisit)
                }
            }

            submitNoteToPendingAction.observe(viewLifecycleOwner) { pendingNote ->
                submitNoteToPending(pendingNote)
            }

            // Pops, then pops to root, then pushes the signature screen when the service model has
            // a timeOut, or VisitStartedFragment when it has none; nothing is pushed when the
            // service model has no visit.
            visitStartedAction.observe(viewLifecycleOwner) {
                it?.let {
                    getViewModel(this@LateVisitFragment, VisitsViewModel::class.java)
                        .refreshCreatedOrStartedOrCancelledVisit(requireActivity(), it.id)
                }

                pop()
                popToRoot()

                this@LateVisitFragment.visitServiceViewModel.visit?.let {
                    this@LateVisitFragment.visitServiceViewModel.timeOut?.let {
                        push(PatientSignatureFragment())
                    } ?: push(VisitStartedFragment())
                }
            }

            visitChangedStatusAction.observe(viewLifecycleOwner) {
                it?.let {
                    getViewModel(this@LateVisitFragment, VisitEventsViewModel::class.java)
                        .onVisitStatusChangedEvent(it)
                }
            }

            modelDetails.visit.observe(viewLifecycleOwner) { visit ->
                loadVisit(visit)
            }

            showEnableLocationPermissionDialog.observe(viewLifecycleOwner) {
                LocationVerifier.showEnableLocationPermissionDialog(context)
            }

            showErrorGettingCoordinatesDialog.observe(viewLifecycleOwner) {
                showErrorCoordinatesForStartVisit()
            }

            // Held outside the observer so each emission replaces it with a new dialog.
            var notInLocationForVisitDialog: NotAtScheduleLocationDialog? = null
            // The variance reason is cleared before a new dialog is shown; starting from that
            // dialog passes lateAlreadyValidated = true.
            showStartVisitOutOfAllowedRadiusDialog.observe(viewLifecycleOwner) { carePlan ->
                setVarianceReasonNoteText(null)
                notInLocationForVisitDialog = NotAtScheduleLocationDialog.newInstance(
                    target = this@LateVisitFragment,
                    onVisitStart = {
                        this@LateVisitFragment.startVisitOutOfAllowedRadius(carePlan, lateAlreadyValidated = true)
                    }
                )
                notInLocationForVisitDialog?.show(parentFragmentManager, null)
            }

            // Confirming the warning goes on to checkIfVisitIsInProgress with the care plan
            // carried in the event.
            showStartVisitEarlyOrLateDialog.observe(viewLifecycleOwner) {
                showWarningDialog(
                    message = it.message,
                    cancelable = true,
                    action = {
                        checkIfVisitIsInProgress(
                            context = requireActivity(),
                            carePlan = it.carePlan
                        )
                    }
                )
            }

            // Removes the local copy, overwrites the current visit, pops, opens the local visit
            // screen and refreshes the list, in that order.
            visitStatusChangedToInProgress.observe(viewLifecycleOwner) {
                it?.let {
                    visitHelper.removeVisitFromLocalStorageIfNeeded(
                        context = context,
                        fragment = this@LateVisitFragment
                    )

                    this@LateVisitFragment.visitServiceViewModel.overwriteCurrentVisitWith(it, context)
                    pop()
                    visitHelper.openVisitScreenForLocalVisit(
                        context = context,
                        visit = null,
                        target = this@LateVisitFragment
                    )

                    getViewModel(this@LateVisitFragment, VisitsViewModel::class.java)
                        .refreshCreatedOrStartedOrCancelledVisit(requireActivity(), it.id)
                    // Reset to null because LiveData replays its last value to new observers, and
                    // a replay would rerun this whole sequence.
                    modelDetails.visitStatusChangedToInProgress.value = null
                }
            }

            // Kept so dismissNoStartAddressDialog can close the most recently shown dialog; the
            // safe call does nothing if none has been shown.
            var noAddressForVisitDialog: NoAddressForVisitDialog? = null
            // The location note is cleared before each new dialog, so no earlier text carries
            // over.
            showNoStartAddressDialog.observe(viewLifecycleOwner) { startCarePlan ->
                setLocationNoteText(null)
                noAddressForVisitDialog = NoAddressForVisitDialog.newInstance(
                    target = this@LateVisitFragment,
                    onVisitStart = {
                        startCarePlan()
                    }
                )
                noAddressForVisitDialog?.show(parentFragmentManager, null)
            }

            dismissNoStartAddressDialog.observe(viewLifecycleOwner) {
                noAddressForVisitDialog?.dismiss()
            }
        }

        return view
    }

    /**
     * The note text lives on visitServiceViewModel; null clears it, as the dialog observers above
     * do before each dialog.
     */
    override fun setLocationNoteText(message: String?) {
        visitServiceViewModel.visitLocationNote.value = message
    }

    override fun setVarianceReasonNoteText(message: String?) {
        visitServiceViewModel.visitLocationVarianceReason.value = message
    }

    /**
     * Uses the same automatic-time gate as the visitLateValidated observer and starts the first
     * service, so services must not be empty.
     */
    override fun startVisit() {
        modelDetails.verifyAutomaticTimeEnabled(
            context = requireContext(),
            activity = requireActivity(),
            onError = {
                hideProgress()
            },
            lambda = {
                // The late visit is started with its first service
                val carePlans = modelDetails.convertCarePlanToSavedCaredPlan(modelDetails.visit.value!!.services)
                if (visitAlreadyValidated) {
                    modelDetails.callStartCarePlanInternally(requireActivity(), carePlans[0])
                } else {
                    modelDetails.startCarePlan(requireActivity(), carePlans[0])
                }
            },
        )
    }

    /**
     * Queues a visit that could not be sent online for the current user and asks OfflineManager to
     * sync once back online.
     */
    private fun submitToPending(pendingVisit: PendingVisit) {
        val currentUserId = AccountManager.shared(requireActivity()).currentUser?.id
        // With no current user, the session-expired handler runs instead; if the activity is not a
        // BaseActivity or the handler throws, the exception is only reported to GATracker.
        if (currentUserId == null) {
            try {
                (requireActivity() as BaseActivity).handleSessionExpired()
            } catch (e: Exception) {
                GATracker.default.send(Events.User.userWasNull(e, javaClass.toString()))
            }
        } else {
            PendingSubmissionManager.add(
                userId = currentUserId,
                parameter = pendingVisit,
                context = requireActivity()
            )

            OfflineManager.syncCachedDataWhenBackOnline(requireActivity())

            // Only this status gives feedback and leaves the screen: a toast, a cancel event with
            // the current visit, then pop; other statuses stay here.
            if (pendingVisit.status == "UNABLE_TO_COMPLETE") {
                Toast.makeText(activity, R.string.text_visit_cancelled, Toast.LENGTH_LONG).show()
                getViewModel(this, VisitEventsViewModel::class.java)
                    .onVisitCancelledEvent(modelDetails.visit.value)
                this.pop()
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        editNoteMenu.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * EditNoteMenu handles the item first; the superclass is asked only when it returns false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return with(editNoteMenu.onOptionsItemSelected(item)) {
            if (!this) super.onOptionsItemSelected(item) else this
        }
    }

    override fun onDestroyView() {
        // Hidden before the view goes away, matching the show or hide chosen in onCreateView.
        editNoteMenu.hide()
        super.onDestroyView()
    }

}
