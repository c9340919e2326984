/*
 * Drives the cancel-visit form: it loads missed-visit reason and action-taken choices for the
 * visit's provider and payer, keeps the user's selections and notes, validates them and submits
 * the cancellation. `visit` must hold a value before `loadForm` or validation runs, because the
 * fetch and cancel paths dereference it with `!!`. Data flows from `loadForm` into the
 * `reasons`/`actionsTaken` flows, back through the setters and note fields, then through
 * `validateMissedVisitFormInput` into `cancelVisit`, which emits `visitCancelledAction` on
 * success. Most action-taken and note rules apply only when the payer's
 * `enableMissedVisitReporting` is true.
 */
package com.renvator.evv.viewmodels

import android.content.Context

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData

import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.CancelExtra
import com.renvator.evv.models.CancelVisit
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Visit
import com.renvator.evv.models.typecode.ActionTaken
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.utils.MessageBox

import java.net.SocketTimeoutException

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class CancelVisitViewModel : BaseVisitViewModel() {
    val visit: MutableLiveData<Visit> = MutableLiveData()
    /**
     * Emits the cancelled visit only after the server call in `cancelVisit` returns without
     * throwing.
     */
    val visitCancelledAction: SingleLiveEvent<Visit> = SingleLiveEvent()
    /**
     * Stays an empty list until `fetchReasonsAndActions` succeeds.
     */
    private val _reasons = MutableStateFlow<List<Reason>>(ArrayList())
    val reasons: StateFlow<List<Reason>> = _reasons
    private val _currentMissedVisitReason: MutableStateFlow<Reason?> = MutableStateFlow(null)
    val currentMissedVisitReason: StateFlow<Reason?> = _currentMissedVisitReason
    private val _actionsTaken = MutableStateFlow<List<ActionTaken>>(ArrayList())
    val actionsTaken: StateFlow<List<ActionTaken>> = _actionsTaken
    private val _currentMissedVisitActionTaken: MutableStateFlow<ActionTaken?> =
        MutableStateFlow(null)
    val currentMissedVisitActionTaken: StateFlow<ActionTaken?> =
        _currentMissedVisitActionTaken
    /**
     * The UI writes these notes directly; they are sent only when missed-visit reporting is
     * enabled and the text is non-empty.
     */
    var reasonNotes: String = ""
    var actionTakenNotes: String = ""
    /**
     * An empty string means no error; `validateMissedVisitFormInput` submits only when all four of
     * these are empty.
     */
    private val _reasonError: MutableStateFlow<String> = MutableStateFlow("")
    private val _reasonNotesError: MutableStateFlow<String> = MutableStateFlow("")
    private val _actionTakenError: MutableStateFlow<String> = MutableStateFlow("")
    private val _actionTakenNotesError: MutableStateFlow<String> = MutableStateFlow("")



    /**
     * Fetches the choice lists only when the base class's `visitNotChanged` check passes for the
     * given visit.
     */
    fun loadForm(context: Context, visit: Visit) {
        begin {
            if (visitNotChanged(context, visit)) {
                fetchReasonsAndActions(context)
            }
        }.end()
    }

    private fun fetchReasonsAndActions(context: Context) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            // Any exception from either lookup shows an error dialog whose OK button pops the
            // screen. In that case the action-taken lists are not loaded.
            try {
                // Fall back to the provider-wide list when the payer has no specific entries
                _reasons.value = (Cloud2.getTypeCodeSublist(
                    context,
                    "MissedVisitReason",
                    visit.value!!.provider.id,
                    visit.value!!.payer!!.id,
                ).takeIf { it.isNotEmpty() }
                    ?: Cloud2.getTypeCodeSublist(
                        context,
                        "MissedVisitReason",
                        visit.value!!.provider.id,
                        null,
                    )).map { Reason(it.csvTypeCode, it.description) }
            } catch (e: Exception) {
                // The context must be a `FragmentActivity`, or this cast throws.
                MessageBox.showError(
                    context as FragmentActivity,
                    context.getString(R.string.message_no_missed_visit_reason_found),
                    positiveOnClickListener = { _, _ -> popAction.call() }
                )
                showProgress.value = null
                return@begin
            }

            showProgress.value = null

            // Without missed-visit reporting, `actionsTaken` keeps its previous value, which is an
            // empty list on first load.
            if (visit.value?.payer?.enableMissedVisitReporting != true) {
                return@begin
            }

            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                _actionsTaken.value =
                    (Cloud2.getTypeCodeSublist(
                        context,
                        "MissedVisitActionTaken",
                        visit.value!!.provider.id,
                        visit.value!!.payer!!.id
                    ).takeIf { it.isNotEmpty() }
                        ?: Cloud2.getTypeCodeSublist(
                            context,
                            "MissedVisitActionTaken",
                            visit.value!!.provider.id,
                            null
                        )).map { ActionTaken(it.csvTypeCode, it.description) }
            } catch (e: Exception) {
                MessageBox.showError(
                    context as FragmentActivity,
                    context.getString(R.string.message_no_missed_visit_action_taken_found),
                    positiveOnClickListener = { _, _ -> popAction.call() }
                )
                showProgress.value = null
                return@begin
            }

            showProgress.value = null
        }.end()
    }

    fun setCurrentMissedVisitReason(reason: Reason?) {
        _currentMissedVisitReason.value = reason
    }

    fun setCurrentMissedVisitActionTaken(actionTaken: ActionTaken?) {
        _currentMissedVisitActionTaken.value = actionTaken
    }

    /**
     * Runs the checks in order and stops at the first failure with a warning. For example, if
     * reporting is enabled, the reason id is "OTHR" and `reasonNotes` is "", the notes error is
     * set and the action-taken checks are skipped. A reason is required whether or not reporting
     * is enabled.
     */
    fun validateMissedVisitFormInput(context: Context) {
        // Each failing branch clears the spinner before returning. On the passing path,
        // `cancelVisit` replaces it.
        showProgress.value = context.getString(R.string.spinner_loading)
        if (currentMissedVisitReason.value == null) {
            _reasonError.value = context.getString(R.string.cancel_visit_missed_visit_reason_required_message)
            showProgress.value = null

            MessageBox.showWarning(context as FragmentActivity, _reasonError.value)
            return
        } else {
            _reasonError.value = ""
        }
        // Choosing the "OTHR" reason makes notes mandatory, but only under missed-visit reporting.
        if ((visit.value?.payer?.enableMissedVisitReporting == true) && currentMissedVisitReason.value?.id == "OTHR" && reasonNotes.isEmpty()) {
            _reasonNotesError.value =
                context.getString(R.string.cancel_visit_missed_visit_reason_notes_required_message)
            showProgress.value = null
            MessageBox.showWarning(context as FragmentActivity, _reasonNotesError.value)
            return
        } else {
            _reasonNotesError.value = ""
        }
        if ((visit.value?.payer?.enableMissedVisitReporting == true) && currentMissedVisitActionTaken.value == null) {
            _actionTakenError.value =
                context.getString(R.string.cancel_visit_missed_visit_action_taken_required_message)
            showProgress.value = null
            MessageBox.showWarning(context as FragmentActivity, _actionTakenError.value)
            return
        } else if (visit.value?.payer?.enableMissedVisitReporting == true) {
            _actionTakenError.value = ""
        }
        if ((visit.value?.payer?.enableMissedVisitReporting == true) && currentMissedVisitActionTaken.value?.id == "OTHR" && actionTakenNotes.isEmpty()) {
            _actionTakenNotesError.value =
                context.getString(R.string.cancel_visit_missed_visit_action_taken_notes_required_message)
            showProgress.value = null
            MessageBox.showWarning(context as FragmentActivity, _actionTakenNotesError.value)
            return
        } else if (visit.value?.payer?.enableMissedVisitReporting == true) {
            _actionTakenNotesError.value = ""
        }

        // Every failing branch above returns, so the reason errors are always empty here.
        // Submission still depends on the action-taken errors also being empty.
        if (_reasonError.value.isEmpty() && _reasonNotesError.value.isEmpty() && _actionTakenError.value.isEmpty() && _actionTakenNotesError.value.isEmpty()) {
            cancelVisit(context)
        }
    }

    /**
     * Builds a `CancelVisit` from the current selections and notes and sends it. On success it
     * clears the spinner and emits the visit; on failure it may show an error message.
     */
    private fun cancelVisit(context: Context) {
        visit.value!!.let { visit ->
            if (currentMissedVisitReason.value != null) {
                // The analytics event is sent only when a reason is selected, and it carries the
                // visit id and the reason code.
                GATracker.default.send(
                    Events.Visit.cancelVisit(
                        visit.id,
                        currentMissedVisitReason.value!!.id
                    )
                )
            }
            // The reason and action-taken ids are passed as nullable values. Notes are attached as
            // a `CancelExtra` tagged "CANCEL_REASON" or "CANCEL_ACTION" only when reporting is
            // enabled and the text is non-empty.
            val visitCancelled = CancelVisit(
                visit.id,
                visit.provider.id,
                "Provider",
                false,
                null,
                null,
                null,
                emptyList(),
                null,
                currentMissedVisitReason.value?.id,
                currentMissedVisitActionTaken.value?.id,
                null,
                null,
                null,
                null,
                null,
                CancelVisit.Tag(),
                "NON",
                "NON",
                cancelReason = if (visit.payer?.enableMissedVisitReporting == true) {
                    if (reasonNotes.isNotEmpty()) {
                        CancelExtra(
                            reasonNotes,
                            "CANCEL_REASON"
                        )
                    } else {
                        null
                    }
                } else {
                    null
                },
                cancelNote = if (visit.payer?.enableMissedVisitReporting == true) {
                    if (actionTakenNotes.isNotEmpty()) {
                        CancelExtra(
                            actionTakenNotes,
                            "CANCEL_ACTION"
                        )
                    } else {
                        null
                    }
                } else {
                    null
                }
            )

            begin {
                // Clears any leftover progress text before showing the cancelling spinner.
                showProgress.value = null
                showProgress.value = context.getString(R.string.spinner_cancelling)
                try {
                    Cloud2.VisitRepository.cancelVisit(
                        context,
                        visitCancelled
                    )
                } catch (e: Exception) {
                    showProgress.value = null
                    val errorResult = ErrorResult.makeCommonError(context, e)
                    // An error message is shown only when all of these hold: reporting is not
                    // explicitly disabled or the network is available; the error is not a server
                    // error; it is not a socket timeout; and the visits service is not flagged as
                    // down. For example, when reporting is false and there is no network, no
                    // message appears.
                    if ((visit.payer?.enableMissedVisitReporting != false || !errorResult.noNetwork) && !errorResult.isServerError && e !is SocketTimeoutException && !OfflineManager.visitsServiceIsDown) {
                        showMessage.value = messageError(errorResult.message)
                    }
                    return@begin
                }
                showProgress.value = null
                visitCancelledAction.value = visit
            }.end()
        }
    }

    /**
     * Clears the selections and notes only. The loaded lists and the error flows keep their
     * values.
     */
    fun resetMissedVisitReportingFields() {
        setCurrentMissedVisitReason(null)
        setCurrentMissedVisitActionTaken(null)
        reasonNotes = ""
        actionTakenNotes = ""
    }

    /**
     * Reports the local visit as unchanged when there is no remote visit or the remote one is not
     * in progress. A remote visit that is in progress counts as changed.
     */
    override fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean {
        val remoteVisit = remoteVisit
        return remoteVisit == null || !remoteVisit.visitStatus.isInProgress
    }

    /**
     * Does nothing when the remote visit has changed.
     */
    override fun handleRemoteVisitChanged(context: Context) {
    }
}
