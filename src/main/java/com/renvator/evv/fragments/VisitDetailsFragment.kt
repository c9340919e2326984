/*
 * Shows one visit's details in a Compose view and drives the start, cancel, late-start and
 * offline-submit flows from that screen. onCreate reads the Visit from the fragment arguments and
 * builds the note menu. onCreateView then links VisitDetailsViewModel to VisitServiceViewModel,
 * seeds the visit, renders VisitDetails and subscribes to the view model's action LiveData. The
 * fragment answers each action by pushing another fragment, showing a dialog, or calling
 * startVisit, startLateVisit or submitToPending. A start request passes a today check, then an
 * optional late-reason lookup, then an automatic-time check, and only after that is the care plan
 * started.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.compose.ui.platform.ComposeView
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.visit_details.VisitDetails
import com.renvator.evv.fragments.interfaces.VisitNoteInterface
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.ReasonCode
import com.renvator.evv.models.Visit
import com.renvator.evv.models.enums.Role
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.VisitDetailsViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel
import java.util.Locale

/**
 * Implements VisitNoteInterface so that the address and radius dialogs can write location and
 * variance notes into VisitServiceViewModel through setLocationNoteText and
 * setVarianceReasonNoteText.
 */
class VisitDetailsFragment : VisitStartBaseFragment(), VisitNoteInterface {

    /**
     * Assigned in onCreate, so it is ready before the menu callbacks and onDestroyView use it.
     */
    private lateinit var editNoteMenu: EditNoteMenu

    override fun getTitle(context: Context): String =
        context.getString(R.string.title_visit_details)

    private val visitHelper = VisitHelper()

    /**
     * Filled in onCreateView through Role.valueOf, which throws IllegalArgumentException if the
     * stored role string matches no Role constant.
     */
    private var role: Role? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without this call, onCreateOptionsMenu is never invoked and the edit-note item cannot
        // appear.
        setHasOptionsMenu(true)

        // newInstance always stores the visit, so a fragment created any other way crashes here.
        val visit = requireArguments().getParcelable<Visit>(KEY_VISIT)!!
        editNoteMenu = EditNoteMenu(this, visit.patients, visit.id, visit.provider.id)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        modelDetails = getViewModel(this, VisitDetailsViewModel::class.java)
        visitServiceViewModel = getViewModel(this, VisitServiceViewModel::class.java)
        // The service view model is handed over before any observer is attached, so start-visit
        // logic in the details model can read it from the first action onward.
        modelDetails.visitServiceViewModel = visitServiceViewModel

        val visit = requireArguments().getParcelable<Visit>(KEY_VISIT)!!
        // Seeding the LiveData here means the Compose content can use value!! safely, and the
        // visit observer registered below receives this value and runs loadVisit once the view is
        // active.
        modelDetails.visit.value = visit

        val hideCancelAndStartButtons = requireArguments().getBoolean(KEY_HIDE_CANCEL_AND_START_BUTTONS)
        val root = inflater.inflate(R.layout.fragment_visit_details, container, false)

        val act = requireActivity()
        role = Role.valueOf(UiTypeHelper.getCurrentRole(act))
        // Falls back to false when no user is signed in.
        val enterprise = AccountManager.shared(requireContext()).currentUser?.hasCaregiverRoleFor(visit.provider.id) ?: false

        root.findViewById<ComposeView>(R.id.compose_view_visit_details).setContent {
            AppTheme {
                val requireServiceTaskCompletion = AccountManager.shared(applicationContext).requireAllTasksMarked(visit.provider.id)
                VisitDetails(modelDetails.visit.value!!, modelDetails, hideCancelAndStartButtons, AccountManager.shared(applicationContext).itsEnterprise(modelDetails.visit.value!!.provider.id), enterprise, requireServiceTaskCompletion)
            }
        }

        observeViewModel(modelDetails)
        observeBaseVisitViewModel(act, modelDetails)

        modelDetails.showConfirmStartVisitDialog.observe(viewLifecycleOwner) { carePlan ->
            showDialogWithOptions(
                R.string.message_manage_visitinprogress,
                R.string.message_visit_in_progress,
                R.string.action_undostart_previous_visit,
                R.string.action_complete_previous_visit,
                cancelable = false,
                actionPositive = { startVisitAfterConfirming(carePlan) },
                actionAlternative = { gotoCurrentVisitAndStart(carePlan) }
            )
        }

        // A payload with an empty or IN_PROGRESS status is queued straight away. Any other status,
        // such as UNABLE_TO_COMPLETE, first asks the user to confirm submitting later.
        modelDetails.submitToPendingAction.observe(viewLifecycleOwner) { payload ->
            if (payload.status == "" || payload.status == "IN_PROGRESS") {
                submitToPending(payload!!)
            } else {
                showDialogWithOptions(R.string.message_submit_later,
                    R.string.title_no_network,
                    R.string.action_submit_later,
                    android.R.string.cancel,
                    actionPositive = { submitToPending(payload) })
            }
        }

        modelDetails.submitNoteToPendingAction.observe(viewLifecycleOwner) { payload ->
            submitNoteToPending(payload!!)
        }

        // The visits list is refreshed and the back stack is cleared. If a current visit exists, a
        // set timeOut routes to PatientSignatureFragment and otherwise to VisitStartedFragment.
        // With no current visit, the user stays at the root.
        modelDetails.visitStartedAction.observe(viewLifecycleOwner) { visit ->
            if (visit != null) {
                getViewModel(this, VisitsViewModel::class.java).refreshCreatedOrStartedOrCancelledVisit(requireActivity(), visit.id)
            }

            popToRoot()

            if (visitServiceViewModel.visit != null) {
                if (visitServiceViewModel.timeOut != null) {
                    push(PatientSignatureFragment())
                } else {
                    push(VisitStartedFragment())
                }
            }
        }

        modelDetails.visitChangedStatusAction.observe(viewLifecycleOwner) { visitEventArgs ->
            if (visitEventArgs != null) {
                getViewModel(this, VisitEventsViewModel::class.java).onVisitStatusChangedEvent(visitEventArgs)
            }
        }

        modelDetails.coordinatesToOpenMapAction.observe(viewLifecycleOwner) {
            showNavigationFor(it)
        }

        modelDetails.callToPhoneAction.observe(viewLifecycleOwner) {
            Utils.openDial(requireActivity(), it!!)
        }

        // Shared by the show and dismiss observers so that dismiss reaches the dialog shown most
        // recently. It stays null until a dialog has been shown.
        var dialog: NoAddressForVisitDialog? = null

        modelDetails.showNoStartAddressDialog.observe(viewLifecycleOwner) {
            // Clears any earlier location note so it is not carried into this start attempt.
            setLocationNoteText(null)
            dialog = NoAddressForVisitDialog.newInstance(this, { it() })
            dialog?.show(parentFragmentManager, null)
        }

        modelDetails.dismissNoStartAddressDialog.observe(viewLifecycleOwner) {
            dialog?.dismiss()
        }

        modelDetails.startVisitAction.observe(viewLifecycleOwner) {
            showProgress(act.getString(R.string.spinner_loading))

            // In-progress and active visits skip the date check. A visit scheduled for another day
            // stops here, with the spinner hidden and a warning shown.
            if (visit.visitStatus.isInProgress || visitServiceViewModel.isActiveVisit(visit.id)) {
                // Continue
            } else if (!Utils.isToday(visit.scheduledStartTime)){
                hideProgress()
                showMessage(act.getString(R.string.message_visit_only_today_visit_start), act.getString(R.string.alert_title_warning))
                return@observe
            }

            // A late visit looks for payer reason codes, and if any apply, the user is sent to
            // LateVisitFragment to choose one.
            if (VisitHelper.isVisitLate(visit)) {
                begin {
                    //Verify if the visit is late to add the reason code
                    var payerReasonCodes: List<ReasonCode> = emptyList()
                    // If the fetch fails, the list stays empty and the visit starts normally
                    // without a reason.
                    try {
                        payerReasonCodes = Cloud2.getAllReasonCode(act, visit.userId)
                    } catch (ignored: Exception) {}

                    // Keeps only the codes that belong to this visit's payer.
                    var filteredlatelist = payerReasonCodes.filter { it.payerId == visit.payerId }

                    //Time delay in minutes
                    val delay = (System.currentTimeMillis()-visit.scheduledStartTime.time)/1000/60

                    //Check if is a subcategories reason code in filteredlatelist
                    if(filteredlatelist.any { it.extensions.any { list ->  list.name == "LATE_VISIT_SUBLIST_CRITERIA" }}){
                        if(delay > 180)
                            filteredlatelist = filteredlatelist.filter { it.extensions.any{extension -> extension.value.replace(" ","") == ">180" } }
                        else
                            filteredlatelist = filteredlatelist.filter { it.extensions.any{extension -> extension.value.replace(" ","") == "<=180" } }
                    }

                    // When no reason code applies, the visit starts as usual.
                    if(filteredlatelist.isEmpty())
                        startVisit()
                    else
                        startLateVisit(visit)
                }.end()
            }
            else {
                startVisit()
            }
        }

        modelDetails.openVisitLateAction.observe(viewLifecycleOwner) {
            hideProgress()
            push(LateVisitFragment.newInstance(visit))
        }

        modelDetails.cancelVisitAction.observe(viewLifecycleOwner) {
            if (OfflineManager.isOffline()) {
                MessageBox.show(requireActivity(), getString(R.string.message_feature_unavailable_offlinemode), getString(R.string.title_no_network))
                return@observe
            }
            push(CancelVisitFragment.newInstance(visit))
        }

        // Every new visit value reloads the screen.
        modelDetails.visit.observe(viewLifecycleOwner) { visitReceived ->
            loadVisit(visitReceived!!)
        }

        modelDetails.showEnableLocationPermissionDialog.observe(viewLifecycleOwner) {
            LocationVerifier.showEnableLocationPermissionDialog(act)
        }

        modelDetails.showErrorGettingCoordinatesDialog.observe(viewLifecycleOwner) {
            showErrorCoordinatesForStartVisit()
        }

        // The variance note is cleared before the dialog so that a previous reason is not reused.
        modelDetails.showStartVisitOutOfAllowedRadiusDialog.observe(viewLifecycleOwner) { carePlan ->
            NotAtScheduleLocationDialog.newInstance(this, { startVisitOutOfAllowedRadius(carePlan) }).let { dialog ->
                setVarianceReasonNoteText(null)
                dialog.show(parentFragmentManager, null)
            }
        }

        // Confirming the warning continues to the in-progress check with the same care plan.
        modelDetails.showStartVisitEarlyOrLateDialog.observe(viewLifecycleOwner) { message ->
            showWarningDialog(
                message!!.message,
                R.string.title_start_visit,
                true
            ) { modelDetails.checkIfVisitIsInProgress(requireActivity(), message.carePlan) }
        }

        // The steps run in a fixed order: clear local storage, overwrite the current visit, leave
        // this screen, open the visit screen, then refresh the list. The value is then reset to
        // null so that a recreated view does not replay the transition.
        modelDetails.visitStatusChangedToInProgress.observe(viewLifecycleOwner) { visitStarted ->
            if (visitStarted != null) {
                visitHelper.removeVisitFromLocalStorageIfNeeded(this, act)
                visitServiceViewModel.overwriteCurrentVisitWith(visitStarted, act)
                pop()
                visitHelper.openVisitScreenForLocalVisit(this, null, act)
                getViewModel(this, VisitsViewModel::class.java).refreshCreatedOrStartedOrCancelledVisit(requireActivity(), visitStarted.id)
                modelDetails.visitStatusChangedToInProgress.value = null
            }
        }

        modelDetails.goToRecipientDetails.observe(viewLifecycleOwner) { patients ->
            if (patients != null)
                push(PatientFragment.newInstance(patients))
        }

        // The note menu appears only when the visit's payer allows note capture.
        if (modelDetails.visit.value!!.payerConfig.allowNotesCapture) {
            editNoteMenu.show()
        } else {
            editNoteMenu.hide()
        }

        return root
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        editNoteMenu.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The note menu gets the first chance at the item, and only unhandled items go to the
        // superclass.
        var handled = editNoteMenu.onOptionsItemSelected(item)

        if (!handled)
            handled = super.onOptionsItemSelected(item)

        return handled
    }

    override fun onDestroyView() {
        // Hides the note menu together with the view so the menu does not outlive it.
        editNoteMenu.hide()
        super.onDestroyView()
    }

    override fun setLocationNoteText(message: String?) {
        visitServiceViewModel.visitLocationNote.value = message
    }

    override fun setVarianceReasonNoteText(message: String?) {
        visitServiceViewModel.visitLocationVarianceReason.value = message
    }

    /**
     * Unlike openNavigation, this path hands the coordinate to Utils.openMapApp and does no null
     * or install checks here.
     */
    private fun showNavigationFor(coordinate: Coordinate) {
        Utils.openMapApp(coordinate, requireActivity())
    }

    /**
     * A null coordinate shows an error and returns. The activity null checks keep requireActivity
     * from throwing once the fragment is detached.
     */
    private fun openNavigation(coord: Coordinate?) {
        if (coord == null) {
            if (activity != null)
                MessageBox.showError(requireActivity(), getString(R.string.message_address_not_found))
            return
        }

        GATracker.default.send(Events.View.openNavigation())

        // Locale.US keeps a dot as the decimal separator. For example, 40.5 and -73.25 become
        // q=40.500000,-73.250000.
        val navigationIntentUri = Uri.parse(String.format(Locale.US, "google.navigation:q=%f,%f", coord.latitude, coord.longitude))
        val mapIntent = Intent(Intent.ACTION_VIEW, navigationIntentUri)
        mapIntent.setPackage(getString(R.string.maps_package_name))

        // When the maps package is not installed, startActivity throws, and the catch shows an
        // install prompt instead.
        try {
            startActivity(mapIntent)
        } catch (ex: Exception) {
            if (activity != null)
                MessageBox.showError(requireActivity(), getString(R.string.message_install_maps), getString(R.string.message_maps_not_found))
        }
    }

    /**
     * The first callback hides the spinner when automatic time is off. The second starts the first
     * saved care plan converted from the visit's services, and [0] throws if that list is empty.
     */
    override fun startVisit() {
        val context = requireContext()
        val act = requireActivity()

        modelDetails.verifyAutomaticTimeEnabled(context, act, { hideProgress() },{
            modelDetails.startCarePlan(requireActivity(), modelDetails.convertCarePlanToSavedCaredPlan(modelDetails.visit.value!!.services)[0])
        })
    }

    /**
     * Runs the same automatic-time check as startVisit, but on success it opens LateVisitFragment
     * so a reason code is chosen before the start.
     */
    fun startLateVisit(visit: Visit)
    {
        val context = requireContext()
        val act = requireActivity()

        modelDetails.verifyAutomaticTimeEnabled(context, act, { hideProgress() },{
            hideProgress()
            push(LateVisitFragment.newInstance(visit))
        })
    }

    /**
     * Queues the payload under the current user and asks OfflineManager to sync once the network
     * returns. An UNABLE_TO_COMPLETE payload also shows a cancellation toast, raises the cancelled
     * event and leaves this screen.
     */
    fun submitToPending(payload : PendingVisit) {
        val accountManager = AccountManager.shared(requireActivity())
        val userId = accountManager.currentUser?.id

        if (userId != null) {
            PendingSubmissionManager.add(userId, payload, requireActivity())
            OfflineManager.syncCachedDataWhenBackOnline(requireActivity())

            if (payload.status == "UNABLE_TO_COMPLETE") {
                Toast.makeText(this.activity, R.string.text_visit_cancelled, Toast.LENGTH_LONG).show()
                getViewModel(this, VisitEventsViewModel::class.java).onVisitCancelledEvent(modelDetails.visit.value)
                pop()
            }
        } else {
            // With no signed-in user, session-expiry handling runs. A failure there, such as the
            // activity not being a BaseActivity, is reported to GATracker instead.
            try {
            (requireActivity() as BaseActivity).handleSessionExpired()}
            catch (ex: Exception){
                GATracker.default.send(Events.User.userWasNull(ex, this.javaClass.toString()))
            }
        }
    }

    companion object {
        private const val KEY_VISIT = "visit"
        private const val KEY_HIDE_CANCEL_AND_START_BUTTONS = "hideCancelAndStartButtons"

        /**
         * This is the only shown way to supply the arguments that onCreate and onCreateView
         * require. The buttons stay visible unless hideCancelAndStartButtons is true.
         */
        fun newInstance(visit: Visit, hideCancelAndStartButtons: Boolean = false): VisitDetailsFragment {
            val fragment = VisitDetailsFragment()
            val args = Bundle()
            args.putParcelable(KEY_VISIT, visit)
            args.putBoolean(KEY_HIDE_CANCEL_AND_START_BUTTONS, hideCancelAndStartButtons)
            fragment.arguments = args
            return fragment
        }
    }
}
