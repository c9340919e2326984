/*
 * Runs the late-visit reporting form. loadForm fetches late reasons and actions taken for the
 * visit's user, keeps only those whose payerId matches the visit, and publishes them through state
 * flows. The screen pushes its choices through the two setters and reasonNotes, then calls
 * shouldButtonBeEnabled to recompute the three validity flags and buttonStatus.
 * validateLateVisitFormInput copies the chosen ids and notes onto the current visit and emits it
 * through visitLateValidated. The visit LiveData is read at each step; when it is null, an empty
 * user id is sent and payerId is compared against null.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ReasonCode
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.MessageBox
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class LateVisitViewModel: BaseVisitViewModel() {
    val visit = MutableLiveData<Visit>()
    val visitLateActionTaken = SingleLiveEvent<Visit>()
    val visitLateValidated = SingleLiveEvent<Visit>()
    val lateVisitFormCompleted = SingleLiveEvent<Unit>()
    /**
     * These flags are reset when the form loads and recomputed by shouldButtonBeEnabled.
     */
    var lateReasonValid: Boolean = false
    var actionTakenValid: Boolean = false
    var notesValid: Boolean = false

    private val _reasonsCodes = MutableStateFlow<List<ReasonCode>>(arrayListOf())
    private val _actionTaken: MutableStateFlow<List<ReasonCode>> = MutableStateFlow(arrayListOf())
    private val _currentLateVisitReason = MutableStateFlow<ReasonCode?>(null)
    private val _currentLateVisitActionTaken = MutableStateFlow<ReasonCode?>(null)
    private val _buttonStatus = MutableStateFlow(false)

    val reasonsCodes: StateFlow<List<ReasonCode>>
        get() = _reasonsCodes

    val actionTaken: StateFlow<List<ReasonCode>>
        get() = _actionTaken

    val currentLateVisitReason: StateFlow<ReasonCode?>
        get() = _currentLateVisitReason

    val buttonStatus: StateFlow<Boolean>
        get() = _buttonStatus.asStateFlow()

    /**
     * This is checked against the selected reason's requiresComment and copied onto the visit as
     * lateVisitReasonNote.
     */
    var reasonNotes = String()

    fun loadForm(context: Context, visit: Visit) {
        begin {
            // Lists are fetched only when the base class check reports the visit as unchanged.
            if (visitNotChanged(context, visit)) {
                fetchReasonsAndActions(context)
            }
        }.end()
    }

    private fun fetchReasonsAndActions(context: Context) {
        // Resetting the flags keeps a previous form's validity from carrying over before the new
        // lists arrive.
        lateReasonValid = false;
        actionTakenValid = false;
        notesValid = false;
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)

            try {
                _reasonsCodes.value = Cloud2.getAllReasonCode(context, visit.value?.userId ?: "")
            } catch (ex: Exception) {
                MessageBox.showError(
                    context as FragmentActivity,
                    context.getString(R.string.message_no_late_visit_reason_found),
                    null,
                    null,
                    { _, _ ->
                        popAction.call()
                    }
                )

                showProgress.value = null

                return@begin
            }

            // A reason is kept only when its payerId equals the visit's. For example, if the visit
            // has payer "A", codes for payers "A" and "B" reduce to the "A" code alone.
            _reasonsCodes.value = _reasonsCodes.value.filter { it.payerId == visit.value?.payerId }
            // An empty list after filtering shows the same error, but loading still continues to
            // the actions.
            if(_reasonsCodes.value.isNullOrEmpty()){
                MessageBox.showError(
                    context as FragmentActivity,
                    context.getString(R.string.message_no_late_visit_reason_found),
                    null,
                    null,
                    { _, _ ->
                        popAction.call()
                    }
                )
            }

            // A failed action fetch is not fatal. The empty list makes an action optional in
            // shouldButtonBeEnabled.
            _actionTaken.value = try {
                Cloud2.getAllActionTaken(context, visit.value?.userId ?: "")
            } catch (ex: Exception) {
                emptyList()
            }
            _actionTaken.value = _actionTaken.value.filter { it.payerId == visit.value?.payerId }

            showProgress.value = null

            // With nothing selected yet, lateReasonValid is false, so the button starts disabled.
            shouldButtonBeEnabled()
        }.end()
    }

    fun setCurrentLateVisitReason(reason : ReasonCode?){
        _currentLateVisitReason.value = reason
    }

    fun setCurrentLateVisitActionTaken(actionTaken : ReasonCode?){
        _currentLateVisitActionTaken.value = actionTaken
    }

    fun validateLateVisitFormInput(context: Context) {
        showProgress.value = context.getString(R.string.spinner_loading)

        // A null id is stored when nothing was selected.
        visit.value?.lateVisitReason =_currentLateVisitReason.value?.id
        visit.value?.lateVisitReasonNote = reasonNotes
        visit.value?.lateVisitAction = _currentLateVisitActionTaken.value?.id
        // The progress message set above is not cleared in this method.
        visitLateValidated.value = visit.value
    }

    fun shouldButtonBeEnabled() {
        _buttonStatus.value = false
        val lateReason = _currentLateVisitReason.value
        val actionTaken = _currentLateVisitActionTaken.value
        lateReasonValid = false
        actionTakenValid = false
        notesValid = false

        if (lateReason != null) {
            lateReasonValid = true
            // A reason with requiresComment true and empty notes gives notesValid false. The same
            // reason with notes "late bus" gives true.
            notesValid = !lateReason.requiresComment || reasonNotes.isNotEmpty()
        } else {
            lateReasonValid = false
        }

        if (!_actionTaken.value.isNullOrEmpty()) {
            actionTakenValid = actionTaken != null
        }

        // An action is required only when the filtered action list is non-empty.
        if (_actionTaken.value.isNullOrEmpty()) {
            _buttonStatus.value = lateReasonValid && notesValid
        } else {
            _buttonStatus.value = (lateReasonValid && actionTakenValid) && notesValid
        }
    }

    /**
     * Only the selections and notes are cleared; buttonStatus keeps its value until
     * shouldButtonBeEnabled runs again.
     */
    fun resetLateVisitReportingFields(){
        setCurrentLateVisitReason(null)
        setCurrentLateVisitActionTaken(null)
        reasonNotes=""
    }

    override fun handleRemoteVisitChanged(context: Context) {
        // Nothing to do
    }

    override fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean {
        // A remote visit that is in progress counts as changed. Without a remote visit, the local
        // one counts as unchanged.
        if(remoteVisit != null) return  !remoteVisit!!.visitStatus.isInProgress
        return true
    }
}
