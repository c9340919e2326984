/*
 * Runs the visit sign-off screen. It reloads the current visit into the shared
 * VisitServiceViewModel and rebuilds that model's per-patient signer, reason, signature, status
 * and timestamp lists so their indexes match visit.patients. It then renders the Compose sign-off
 * UI and turns PatientSignatureViewModel events into signature, warning, location and submit
 * dialogs. Signature dialogs report back through onSignatureComplete and onSignatureDiscarded,
 * which update and persist those lists. Completing the visit goes through verifyVisit, and offline
 * completion goes through submitToPending. onCreate must run before onCreateView, because
 * editNoteMenu is built there and onCreateView uses it without an initialization check.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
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
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.AddNoteForServiceDialog
import com.renvator.evv.composables.visit.visit_sign_off.VisitSignOff
import com.renvator.evv.fragments.interfaces.VisitNoteInterface
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.Signatures
import com.renvator.evv.models.Signer
import com.renvator.evv.models.Visit
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.convertSavedCarePlansToCarePlans
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientNoteViewModel
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import java.util.Date

class PatientSignatureFragment : VisitStartBaseFragment(), VisitNoteInterface {

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_visit_signoff)
    }

    /**
     * Assigned in onCreateView, so verifyVisit, the signature callbacks and setSignerAndReason can
     * only run once the view exists.
     */
    lateinit var model: PatientSignatureViewModel
    lateinit var patientNoteViewModel: PatientNoteViewModel
    /**
     * Built in onCreate only when a visit is available, which is why the menu and destroy
     * callbacks check isInitialized first.
     */
    private lateinit var editNoteMenu: EditNoteMenu


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag the fragment gets no options-menu callbacks, so editNoteMenu could
        // never add or handle its items.
        setHasOptionsMenu(true)
        visitServiceViewModel =
            getViewModel(this, VisitServiceViewModel::class.java)
        // When the shared model holds no visit, restore tries to reload it from the context; any
        // exception from restore is reported through the invalid-token dialog.
        if (visitServiceViewModel.visit == null) {
            try {
                visitServiceViewModel.restore(requireContext())
            } catch (ex: Exception) {
                showInvalidTokenDialog()
            }
        }
        // The visit is read again after the restore attempt; if it is still null, there is nothing
        // to build the notes menu for.
        val visit = visitServiceViewModel.visit
        if (visit == null) {
            showInvalidTokenDialog()
        } else {
            editNoteMenu =
                EditNoteMenu(this, visit.patients, visit.id, visit.provider.id)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_patient_signature, container, false)
        val context = view.context
        model = getViewModel(this, PatientSignatureViewModel::class.java)
        if (visitServiceViewModel.visit == null) {
            try {
                visitServiceViewModel.restore(requireContext())
            } catch (ex: Exception) {
                showInvalidTokenDialog()
            }
        }
        // Gives the sign-off model the same VisitServiceViewModel instance the fragment edits, so
        // signatures and signers set here are the ones the model verifies.
        model.visitServiceViewModel = visitServiceViewModel
        patientNoteViewModel = getViewModel(this, PatientNoteViewModel::class.java)
        val visit = visitServiceViewModel.visit
        if (visit == null) {
            showInvalidTokenDialog()
            return null
        }
        // The skin JSON for the provider is reused by both signature dialogs and by VisitSignOff.
        val skinJson = Cloud2.getSkinJson(context, visit.provider.skin)
        val applicationContext = this.applicationContext
        val payerId = visit.payerId
        // Requests the signer options for this visit's payer. onViewCreated requests them again if
        // the model reports they are not yet available.
        model.getSignersForRecipient(applicationContext, payerId)

        // Clears the in-memory bitmaps and the visually impaired flag on every view creation. The
        // caregiver bitmap is reloaded from storage further down.
        visitServiceViewModel.bitmapRecipient = null;
        visitServiceViewModel.bitmapCaregiver = null;
        model.isCareGiverVisuallyImpaired = false;

        // The emitted position is the recipient index. The dialog receives that recipient's
        // signature and the index, so the completion callback can write back to the same slot.
        model.showRecipientSignatureModal.observe(viewLifecycleOwner) { position ->
            val orientation = resources.configuration.orientation
            SignatureDialogFragment.newInstance(
                this,
                Signatures.PARTICIPANT,
                visitServiceViewModel.recipientsSignatures[position],
                visitServiceViewModel.signatureCaregiverLiveData.value,
                skinJson,
                model.isCareGiverVisuallyImpaired,
                orientation,
                position
            ).show(parentFragmentManager, null)
        }

        // The caregiver dialog is given no position. onSignatureComplete treats a recipientIndex
        // of -1 as a caregiver-only result.
        model.showCaregiverSignatureModal.observe(viewLifecycleOwner) {
            val orientation = resources.configuration.orientation

            SignatureDialogFragment.newInstance(
                this,
                Signatures.CAREGIVER,
                visitServiceViewModel.signatureRecipientLiveData.value,
                visitServiceViewModel.signatureCaregiverLiveData.value,
                skinJson,
                model.isCareGiverVisuallyImpaired,
                orientation
            ).show(parentFragmentManager, null)
        }
        model.verifyVisitEvent.observe(viewLifecycleOwner) {
            verifyVisit()
        }
        // The working signer list is cleared and refilled from the saved signers. With no saved
        // signers, one default signer is added per patient, so 3 patients give 3 entries whose
        // indexes line up with visit.patients.
        visitServiceViewModel.clearSigners()
        visitServiceViewModel.clearReasons()
        if (visitServiceViewModel.signers.isNullOrEmpty()) {
            for (i in visit.patients.indices) {
                visitServiceViewModel.addSigner(visitServiceViewModel.getSigner())
            }
        } else {
            for (signer in visitServiceViewModel.signers) {
                visitServiceViewModel.addSigner(signer)
            }
        }
        // Saved reasons are copied in the same way, but no defaults are created here.
        // setSignerAndReason fills in defaults later if the signer list is empty.
        for (reason in visitServiceViewModel.reasons) {
            visitServiceViewModel.addReasonSelected(reason)
        }
        // These three lists are emptied so the loop below rebuilds them with exactly one entry per
        // patient.
        visitServiceViewModel.clearSignatures()
        visitServiceViewModel.clearStatuses()
        visitServiceViewModel.clearTimeStamps()
        // Saved timestamps are reused only when their count equals the patient count. For example,
        // 2 saved timestamps for 3 patients means every patient starts with a null timestamp.
        val savedTimeStamps =
            visitServiceViewModel.signaturesTimeStamps.isNotEmpty() && visitServiceViewModel.signaturesTimeStamps.size == visit.patients.size
        // Each patient gets their stored participant signature (null if none), an expanded status
        // only for index 0, and a saved or null timestamp.
        visit.patients.forEachIndexed { index, patient ->
            val signature: Bitmap? =
                visitServiceViewModel.loadSignature(Signatures.PARTICIPANT, context, index)
            val savedTimeStamp =
                if (savedTimeStamps) visitServiceViewModel.signaturesTimeStamps[index] else null
            visitServiceViewModel.addSignature(signature)
            visitServiceViewModel.addStatusToItem(index == 0)
            visitServiceViewModel.addTimeStamp(savedTimeStamp)
        }
        // Writes the view model's current timestamp list back to storage once the per-patient
        // rebuild is done.
        visitServiceViewModel.saveSignaturesTimeStamps(visitServiceViewModel.currentTimeStamps, context)

        // The caregiver has a single signature slot, so it is loaded without an index.
        val bm = visitServiceViewModel.loadSignature(Signatures.CAREGIVER, context)
        visitServiceViewModel.bitmapCaregiver = bm;

        val composeView = view.findViewById<ComposeView>(R.id.compose_view_visit_sign_off)
        // These setup statements sit inside the composable lambda, so they run again whenever it
        // recomposes, for example when data changes. That also sets the selected signer index back
        // to 0.
        composeView.setContent {
            patientNoteViewModel.setSavedCarePlanNotes(visitServiceViewModel)
            patientNoteViewModel.providerId = visit.provider.id
            patientNoteViewModel.visitId = visit.id
            // When the collected value is non-null, the add-note dialog is drawn over the sign-off
            // content for that care plan and patient. When it is null, the dialog is not shown.
            val data = patientNoteViewModel.savedCarePlanToAddNoteFor.collectAsState()
            model.signerIndexSelectedAction.value = 0
            // Read per provider and passed to VisitSignOff along with the filtered services and
            // the visit's time in and time out.
            val requireAllTasksMarked = AccountManager.shared(applicationContext).requireAllTasksMarked(visit.provider.id)
            AppTheme {
                VisitSignOff(visit , visitServiceViewModel.filteredServices, visitServiceViewModel.timeIn, visitServiceViewModel.timeOut, model, visitServiceViewModel, patientNoteViewModel, skinJson, requireAllTasksMarked)
                data.value?.let {
                    AddNoteForServiceDialog(it.savedCarePlan, it.index, visit.patients, patientNoteViewModel ,visitServiceViewModel, it.editable, it.patientId)
                }
            }
        }
        observeViewModel(model)
        observeBaseVisitViewModel(context, model)
        // Choosing a signer resets that patient's reason to EMPTY_REASON. A reason selection
        // carries the signer, the reason and the patient index together.
        model.signerSelectedAction.observe(viewLifecycleOwner) { pair: Pair<Signer, Int> ->
            setSignerAndReason(pair.first, Reason.EMPTY_REASON, pair.second, requireContext())
        }
        model.reasonSelectedAction.observe(viewLifecycleOwner) { triple: Triple<Signer, Reason, Int> ->
            setSignerAndReason(
                triple.first,
                triple.second,
                triple.third,
                requireContext()
            )
        }
        // Each new value of the signer-options data gives updateSignerNameAndUnableToSignReason a
        // list to look up the current signer's display text.
        model.showSelectSignerForRecipientDialog.observe(viewLifecycleOwner) {
            updateSignerNameAndUnableToSignReason()
        }
        model.showEnableLocationPermissionDialog.observe(viewLifecycleOwner) {
            LocationVerifier.showEnableLocationPermissionDialog(requireActivity())
        }

        // Retry clears proceedWithoutCoordinates before verifying again. Proceed sets it so the
        // next verification continues without location coordinates.
        model.showErrorGettingCoordinatesDialog.observe(viewLifecycleOwner) {
            val retry = {
                model.proceedWithoutCoordinates = false
                verifyVisit()
            }
            val proceed = {
                model.proceedWithoutCoordinates = true
                verifyVisit()
            }
            // context here is the inflated view's context, which must be a FragmentActivity for
            // this cast to succeed.
            LocationVerifier.showErrorGettingCoordinatesDialog(context as FragmentActivity, retry, proceed)
        }
        model.submitNoteToPendingAction.observe(viewLifecycleOwner) { submitNoteToPending(it!!) }
        // On no network, the first callback stores the visit for later submission and the last
        // callback re-enables the Complete Visit button.
        model.showSubmitLaterDialog.observe(viewLifecycleOwner) {
            showDialogWithOptions(
                R.string.message_submit_later, R.string.title_no_network,
                R.string.action_submit_later, R.string.action_cancel, false, false,
                { submitToPending(it, requireContext()) }, null,
                { model.enableCompleteVisitButton() })
        }
        // The dialog reference is kept in a captured variable so that dismissNoEndAddressDialog
        // can close the dialog shown most recently.
        var noAddressForVisitDialog: NoAddressForVisitDialog? = null
        // The location note is cleared before the dialog opens. Confirming the dialog runs the
        // onComplete callback that the model emitted with the event.
        val onNoAddressVisit =
            { onComplete: () -> Unit ->
                val fragmentManager = parentFragmentManager
                setLocationNoteText(null)
                noAddressForVisitDialog = NoAddressForVisitDialog.newInstance(
                    this, { onComplete() }, null,
                    R.string.message_visit_completing_without_scheduled_endaddress,
                    R.string.action_complete_visit
                )
                noAddressForVisitDialog!!.show(fragmentManager, null)
            }
        model.showNoEndAddressDialog.observe(viewLifecycleOwner, onNoAddressVisit)
        var notInLocationForVisitDialog: NotAtScheduleLocationDialog? = null
        // The variance reason is cleared first. Confirming completes the visit through the model
        // with the PendingVisit that triggered the warning.
        val onNotInLocationVisit =
            { visit: PendingVisit ->
                val fragmentManager = parentFragmentManager
                setVarianceReasonNoteText(null)
                notInLocationForVisitDialog = NotAtScheduleLocationDialog.newInstance(
                    this, { model.completeVisitAfterLocationWarning(context, visit) }, null,
                    R.string.message_visit_completing_away_from_scheduled_endaddress,
                    R.string.action_complete_visit
                )
                notInLocationForVisitDialog!!.show(fragmentManager, null)
            }
        model.showCompleteVisitOutOfAllowedRadiusDialog.observe(
            viewLifecycleOwner,
            onNotInLocationVisit
        )
        model.dismissNoEndAddressDialog.observe(viewLifecycleOwner) {
            noAddressForVisitDialog?.dismiss()
        }

        // The early-end warning message includes the payer's earlyStartToleranceInMinutes.
        // Confirming hands the same PendingVisit to verifyVisitAfterConfirm, and cancelling does
        // nothing.
        model.showCompleteVisitEarlyDialog.observe(viewLifecycleOwner) { pendingVisit: PendingVisit ->
            context?.let {
                val earlyStartToleranceInMinutes: Int =
                    visit.payerConfig.earlyStartToleranceInMinutes
                showDialogWithOptions(getString(R.string.message_visit_end_early_format,
                    earlyStartToleranceInMinutes
                ), R.string.alert_title_warning, R.string.action_ok, R.string.action_cancel, false, false,
                    { model.verifyVisitAfterConfirm(context, pendingVisit) }, null, {})
            }
        }
        // The late-end warning works the same way but formats the message with
        // lateStartToleranceInMinutes.
        model.showCompleteVisitLateDialog.observe(viewLifecycleOwner) { pendingVisit: PendingVisit ->
            context?.let {
                val lateStartToleranceInMinutes: Int =
                    visit.payerConfig.lateStartToleranceInMinutes
                showDialogWithOptions(getString(R.string.message_visit_end_lately_format,
                    lateStartToleranceInMinutes
                ), R.string.alert_title_warning, R.string.action_ok, R.string.action_cancel, false, false,
                    { model.verifyVisitAfterConfirm(context, pendingVisit) }, null, {})
            }
        }
        model.visitVerifiedAction.observe(viewLifecycleOwner) { visit: Visit -> onVisitVerifiedAction(visit) }
        model.popAction.removeObservers(viewLifecycleOwner)
        // Pops back to the root and notifies the host that the visit finished. The cast requires
        // the host activity to be a DashboardActivity.
        model.popAction.observe(viewLifecycleOwner) {
            popToRoot()
            (activity as DashboardActivity).callVisitFinished()
        }
        // The payer configuration decides whether the notes menu is offered on this screen.
        if (visit.payerConfig.allowNotesCapture) {
            editNoteMenu.show()
        } else {
            editNoteMenu.hide()
        }
        return view
    }

    /**
     * With no visit to sign off, the whole activity is finished. Otherwise, missing signer data is
     * requested again with shouldShowSignersForRecipientDialog off, and data already present is
     * used to fill in the signer's name.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val activity = requireActivity()
        val visit = visitServiceViewModel.visit
        if (visit == null) {
            activity.finish()
            return
        }
        if (!model.isSignerDataForRecipientAvailable) {
            model.shouldShowSignersForRecipientDialog = false
            val applicationContext = this.applicationContext
            val payerId = visit.payerId
            model.getSignersForRecipient(applicationContext, payerId)
        } else {
            updateSignerNameAndUnableToSignReason()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        if (::editNoteMenu.isInitialized) editNoteMenu.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The notes menu gets the first chance to handle the item, and the base fragment handles
        // it only if the menu does not.
        var returned = ::editNoteMenu.isInitialized && editNoteMenu.onOptionsItemSelected(item)
        if (!returned)
            returned = super.onOptionsItemSelected(item)
        return returned
    }

    /**
     * Goes back to the questionnaire when haveQuestionnaire is true, and otherwise to the visit
     * summary, since a null value counts as false. Always reports the back press as handled.
     */
    override fun goBack(): Boolean {
        if (visitServiceViewModel.haveQuestionnaire == true) {
            replace(QuestionAnswerVisitFragment())
        } else {
            replace(VisitSummaryFragment())
        }
        return true
    }

    override fun onDestroyView() {
        // Hides the notes menu when the view goes away.
        if (::editNoteMenu.isInitialized) editNoteMenu.hide()
        super.onDestroyView()
    }


    /**
     * Both note setters write into LiveData on the shared model, and passing null clears the note
     * before a location dialog is shown.
     */
    override fun setVarianceReasonNoteText(message: String?) {
        visitServiceViewModel.visitLocationVarianceReason.value = message
    }

    override fun setLocationNoteText(message: String?) {
        visitServiceViewModel.visitLocationNote.value = message
    }

    override fun startVisit() {
    }

    /**
     * Shows the spinner first. Completion requires the system automatic-time setting to read 1,
     * and an unreadable setting defaults to 0, which counts as disabled.
     */
    internal fun verifyVisit() {
        showProgress(getString(R.string.spinner_loading))
        if (Settings.Global.getInt(
                context?.contentResolver,
                Settings.Global.AUTO_TIME,
                0
            ) == 1
        ) {
            // A caregiver signature is required unless the caregiver is flagged as visually
            // impaired. Without one, the spinner is hidden, a warning is shown and the button is
            // re-enabled.
            if (visitServiceViewModel.signatureCaregiverLiveData.value == null && !model.isCareGiverVisuallyImpaired) {
                if (activity != null) {
                    hideProgress()
                    MessageBox.showWarning(
                        requireActivity(),
                        getString(R.string.message_collect_caregiver_signature)
                    )
                    model.enableCompleteVisitButton()
                }
            } else if (context != null) {
                model.verifyVisit(requireActivity())
            }
        } else {
            if (activity != null) {
                hideProgress()
                // The error dialog's button re-enables the Complete Visit button and opens the
                // system date settings so automatic time can be turned on.
                MessageBox.showError(
                    requireActivity(), getString(R.string.alert_automatic_time_is_disabled),
                    getString(R.string.unable_to_complete), null,
                    { dialog: DialogInterface?, which: Int ->
                        model.enableCompleteVisitButton()
                        startActivity(Intent(Settings.ACTION_DATE_SETTINGS))
                    }
                )
            }
        }
    }

    /**
     * Updates the signer and reason for one patient index and persists both lists. If the signers
     * cannot be cast to a mutable list, an empty list is used instead. An empty list leads to one
     * default signer and one default reason per patient, and the passed signer and reason are not
     * applied.
     */
    private fun setSignerAndReason(
        signer: Signer,
        reason: Reason,
        currentPatientIndex: Int,
        context: Context
    ) {
        val signers: MutableList<Signer> = try {
            visitServiceViewModel.signers as MutableList<Signer>
        } catch (ex: Exception) {
            ArrayList()
        }
        if (signers.isNullOrEmpty()) {
            val defaultSigners: MutableList<Signer> = ArrayList()
            visitServiceViewModel.visit?.let {
                for (patient in it.patients) defaultSigners.add(visitServiceViewModel.getSigner())
            }
            visitServiceViewModel.setSigners(defaultSigners, context)
            val defaultReasons: MutableList<Reason> = ArrayList()
            visitServiceViewModel.visit?.let {
                for (patient in it.patients) defaultReasons.add(visitServiceViewModel.getReason())

            }
            visitServiceViewModel.setReasons(defaultReasons, context)
            updateSignerNameAndUnableToSignReason()
        } else {
            // For example, with 2 patients and currentPatientIndex 1, only entry 1 of each list is
            // replaced. The reasons list must be a MutableList at least as long as the index,
            // otherwise the cast or the assignment throws.
            signers[currentPatientIndex] = signer
            visitServiceViewModel.setSigners(signers, context)
            val reasons: MutableList<Reason> = visitServiceViewModel.reasons as MutableList<Reason>
            reasons[currentPatientIndex] = reason
            visitServiceViewModel.setReasons(reasons, context)
            updateSignerNameAndUnableToSignReason()
        }
        // Recomputed after every signer or reason change, because a reason can make a missing
        // signature acceptable.
        visitServiceViewModel.verifySignaturesNotEmptyWithoutReason()
    }

    /**
     * A recipientIndex of -1 means only the caregiver signed. Otherwise the participant slot is
     * set, both bitmaps are saved, and one Date is used for both the saved participant signature
     * and the timestamp list.
     */
    fun onSignatureComplete(
        participantSignature: Bitmap?,
        recipientIndex: Int,
        caregiverSignature: Bitmap?,
        context: Context
    ) {
        if (recipientIndex != -1) {
            val timeStamp = this.timeStamp
            visitServiceViewModel.setSignature(recipientIndex, participantSignature)
            visitServiceViewModel.bitmapCaregiver = caregiverSignature;
            visitServiceViewModel.saveSignature(
                Signatures.PARTICIPANT,
                participantSignature,
                context,
                recipientIndex,
                timeStamp.toString()
            )
            visitServiceViewModel.saveSignature(
                Signatures.CAREGIVER,
                caregiverSignature,
                context
            )
            // The timestamp list is changed in place and also updated through setTimeStamp before
            // being persisted, so memory and storage hold the same value.
            val list = visitServiceViewModel.currentTimeStamps as MutableList<Date?>
            list[recipientIndex] = timeStamp
            visitServiceViewModel.setTimeStamp(recipientIndex, timeStamp)
            visitServiceViewModel.saveSignaturesTimeStamps(list, context)
        } else {
            visitServiceViewModel.bitmapCaregiver = caregiverSignature;
            visitServiceViewModel.saveSignature(
                Signatures.CAREGIVER,
                caregiverSignature,
                context
            )
        }
        visitServiceViewModel.verifySignaturesNotEmptyWithoutReason()
    }

    /**
     * The two type checks are independent. A participant discard needs a real recipient index,
     * because the default of -1 would be out of range for the list writes.
     */
    fun onSignatureDiscarded(signerType: Int, context: Context, recipientIndex: Int = -1) {
        if (signerType == Signatures.PARTICIPANT) {
            visitServiceViewModel.setSignature(recipientIndex, null)
            visitServiceViewModel.saveSignature(
                Signatures.PARTICIPANT, null,
                context, recipientIndex
            )
            val list = visitServiceViewModel.currentTimeStamps as MutableList<Date?>
            list[recipientIndex] = null
            visitServiceViewModel.setTimeStamp(recipientIndex, null)
            visitServiceViewModel.saveSignaturesTimeStamps(list, context)
        }
        if (signerType == Signatures.CAREGIVER) {
            visitServiceViewModel.bitmapCaregiver = null;
            visitServiceViewModel.saveSignature(Signatures.CAREGIVER, null, context)
        }
        visitServiceViewModel.verifySignaturesNotEmptyWithoutReason()
    }

    /**
     * Each read creates a new Date, which is why onSignatureComplete copies it into a local once
     * and reuses it.
     */
    private val timeStamp: Date
        get() = Date()

    /**
     * Runs only when the current signer has no display text. It looks up the signer by id in the
     * loaded options and falls back to an empty string if none match. The current signer and the
     * options data must both be non-null, or the non-null assertions throw.
     */
    private fun updateSignerNameAndUnableToSignReason() {
        if (visitServiceViewModel.getSigner()!!.text.isEmpty()) {
            val data =
                model.showSelectSignerForRecipientDialog.value
            val resultingSigner = data!!.signers.firstOrNull { it.id == visitServiceViewModel.getSigner()!!.id }
            var signerText = ""
            if (resultingSigner != null) {
                signerText = resultingSigner.text
            }
            visitServiceViewModel.getSigner()!!.text = signerText
        }
    }

    /**
     * Needs a signed-in user. The visit is queued for later submission, a sync is scheduled for
     * when the network returns, the visit is finished as RESOLVED, its services are converted back
     * to care plans, the verified event is published, and the screen is popped.
     */
    internal fun submitToPending(visit: PendingVisit, context: Context) {
        val userId = AccountManager.shared(context).currentUser?.id
        if (userId != null) {
            PendingSubmissionManager.add(userId, visit, context)
            OfflineManager.syncCachedDataWhenBackOnline(context)
            visitServiceViewModel.finish(VisitServiceViewModel.Resolution.RESOLVED, context)
            val resultVisit = visitServiceViewModel.visit!!
            resultVisit.services = convertSavedCarePlansToCarePlans(visitServiceViewModel.services)
            onVisitVerifiedAction(resultVisit)
            model.popAction.call()
        } else {
            // Without a user, the session-expired handling runs. If the host is not a BaseActivity
            // or the fragment is detached, the exception is sent to the tracker instead.
            try {
                (requireActivity() as BaseActivity).handleSessionExpired()
            } catch (e: Exception) {
                GATracker.default.send(Events.User.userWasNull(e, javaClass.toString()))
            }
        }
    }

    /**
     * Publishes the verified visit through VisitEventsViewModel, obtained through getViewModel
     * with this fragment as the owner argument.
     */
    private fun onVisitVerifiedAction(visit: Visit) {
        val viewModel =
            getViewModel(this, VisitEventsViewModel::class.java)
        viewModel.onVisitVerifiedEvent(visit)
    }

    override fun onResume() {
        super.onResume()
        if (activity != null){
            setupNavigationIcon()
        }
    }

    /**
     * Switches the dashboard toolbar's drawer icon to a back arrow and its label to the back text.
     * The cast requires a DashboardActivity host, and a missing toolbar or view is skipped.
     */
    private fun setupNavigationIcon() {
        val dashboardActivity = activity as DashboardActivity
        val toolbar = dashboardActivity.toolbar
        if (toolbar != null) {
            val v = toolbar.findViewById<View>(R.id.drawer_icon) as ImageView?
            v?.setImageResource(R.drawable.ic_back_navigation)
        }
        val tv = toolbar?.findViewById<View>(R.id.drawer_text) as TextView?

        tv?.text = getText(R.string.action_back)
    }

}
