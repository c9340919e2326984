/*
 * Holds the screen state for a patient's visit notes and for notes attached to saved care plans.
 * Ordinary notes go through Cloud2.VisitRepository, and the results are pushed into the
 * NoteAdapter while the sending, deleting and editing flags and one-shot events report progress to
 * the view. Care-plan notes live in a StateFlow list that mirrors changes first handed to
 * VisitServiceViewModel. setSavedCarePlanNotes seeds that list, and the create, update and delete
 * methods rewrite it by matching savedCarePlanId together with recipientId. Failures are turned
 * into a showMessage error instead of being thrown.
 */
package com.renvator.evv.viewmodels

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.adapters.NoteAdapter
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Note
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedCarePlanNote
import com.renvator.evv.models.ServiceNoteData

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PatientNoteViewModel  : BaseViewModel() {

    companion object {
        /**
         * These are the note types sent to the repository: ALERT when alertAdmin is true, NORMAL
         * otherwise.
         */
        const val ALERT = "ALERT"
        const val NORMAL = "NORMAL"
    }

    /**
     * visitId and providerId are passed unchanged to createNote, null included.
     */
    var visitId: String? = null

    var providerId: String? = null

    /**
     * Row actions do not change any data here; they become editNoteAction or deleteNoteAction
     * events carrying the note and its adapter position.
     */
    val adapter = NoteAdapter(object : NoteAdapter.Listener {
        override fun onRemoveItem(item: Note, position: Int) {
            deleteNoteAction.value = Pair(item, position)
        }

        override fun onEditItem(item: Note, position: Int) {
            editNoteAction.value = Pair(item, position)
        }

        override fun finishedLoading(notesAreEmpty: Boolean) {
            notesListIsEmpty.value = notesAreEmpty
        }
    })

    /**
     * createNote and updateNote do nothing without a recipient, so it must be set first.
     */
    val recipient = MutableLiveData<Patient>()

    val sending = MutableLiveData<Boolean>()

    val deleting = MutableLiveData<Boolean>()

    val editing = MutableLiveData<Boolean>()

    val itsEditMode = MutableLiveData<Boolean>()

    val currentNoteEditing = MutableLiveData<Pair<Note, Int>>()

    /**
     * Fires once after a successful create or update.
     */
    val messageSent = SingleLiveEvent<Unit>()

    val editNoteAction = SingleLiveEvent<Pair<Note, Int>>()

    val deleteNoteAction = SingleLiveEvent<Pair<Note, Int>>()

    val notesListIsEmpty = SingleLiveEvent<Boolean>()

    /**
     * A non-null value means the add-note dialog for that care plan should be shown;
     * hideAddNoteForServiceDialog clears it.
     */
    private val _savedCarePlanToAddNoteFor = MutableStateFlow<ServiceNoteData?>(null)
    val savedCarePlanToAddNoteFor: StateFlow<ServiceNoteData?> = _savedCarePlanToAddNoteFor


    private val _savedCarePlanNotes = MutableStateFlow<List<SavedCarePlanNote>>(listOf())
    val savedCarePlanNotes: StateFlow<List<SavedCarePlanNote>> = _savedCarePlanNotes

    /**
     * Flattens the notes of every filtered service into one list and replaces any earlier
     * contents; for example, services holding 2, 0 and 1 notes yield a list of 3.
     */
    fun setSavedCarePlanNotes(visitServiceViewModel: VisitServiceViewModel) {
        val notes = arrayListOf<SavedCarePlanNote>()
        visitServiceViewModel.filteredServices.forEach {
            if (it.savedCarePlanNotes.isNotEmpty()) {
                notes.addAll(it.savedCarePlanNotes)
            }
        }
        _savedCarePlanNotes.value = notes
    }

    fun createNote(context: Context, message: String, alertAdmin: Boolean) {
        // Only an empty string is rejected here, so a whitespace-only message still reaches the
        // repository.
        if (message.isEmpty()) {
            sending.value = false
            return
        }
        val patient = recipient.value ?: return
        if (message.isNotEmpty()) {
            // The coroutine runs in viewModelScope, so it is cancelled when the ViewModel is
            // cleared.
            viewModelScope.launch {
                sending.value = true
                try {
                    val noteType: String = if (alertAdmin) ALERT else NORMAL
                    val newNote = Cloud2.VisitRepository.createNote(
                        context, patient.id, message, noteType, visitId, providerId, null
                    )
                    sending.value = false
                    // The new note is added locally from the server's reply rather than by
                    // reloading, and then the whole list is redrawn.
                    adapter.addNote(NoteAdapter.Item(newNote))
                    adapter.notifyDataSetChanged()
                    messageSent.call();
                } catch (throwable: Exception) {
                    // On failure the adapter is left untouched and only the busy flag is reset.
                    sending.value = false
                    showMessage.value = messageError(ErrorResult.makeCommonError(context, throwable).message)
                }
            }
        }
    }

    fun createNoteForSavedCarePlan(
        context: Context,
        message: String,
        savedCarePlan: SavedCarePlan,
        savedCarePlanIndex: Int,
        recipientId: String,
        visitServiceViewModel: VisitServiceViewModel
    ) {
        // Don't create empty note
        if (message.isEmpty() || message.isBlank() || message.isEmpty()) return

        try {
            val newSavedCarePlanNote = SavedCarePlanNote(
                savedCarePlan.id, recipientId, message
            )

            // VisitServiceViewModel is updated first, so if it throws, the local list stays as it
            // was.
            visitServiceViewModel.setSavedCarePlanNote(
                context, savedCarePlanIndex, newSavedCarePlanNote
            )

            // At most one note is kept per care plan and recipient. A matching entry is replaced
            // in place and keeps its position; otherwise the note is appended. For example, saving
            // for plan A with recipient R replaces the existing A/R note rather than adding a
            // second one.
            if (savedCarePlanNotes.value.any { it.savedCarePlanId == savedCarePlan.id && it.recipientId == recipientId }) {
                val updatedList = savedCarePlanNotes.value.toMutableList()
                updatedList[updatedList.indexOfFirst { it.savedCarePlanId == savedCarePlan.id && it.recipientId == recipientId }] =
                    newSavedCarePlanNote
                _savedCarePlanNotes.value = updatedList
            } else {
                val updatedList = savedCarePlanNotes.value.toMutableList()
                updatedList.add(newSavedCarePlanNote)
                _savedCarePlanNotes.value = updatedList
            }
        } catch (throwable: Exception) {
            showMessage.value = messageError(ErrorResult.makeCommonError(context, throwable).message)
        }
    }

    fun deleteNote(
        context: Context, item: Note, position: Int
    ) {
        // The adapter row is removed only after the repository delete succeeds.
        begin {
            deleting.value = true
            try {
                Cloud2.VisitRepository.deleteNote(context, item.id)

                deleting.value = false

                adapter.deleteNote(NoteAdapter.Item(item), position)
            } catch (throwable: Exception) {
                deleting.value = false
                showMessage.value = messageError(ErrorResult.makeCommonError(context, throwable).message)
            }
        }.end()
    }

    fun deleteNoteForSavedCarePlan(
        context: Context,
        savedCarePlanId: String,
        recipientId: String,
        visitServiceViewModel: VisitServiceViewModel
    ) {
        try {
            visitServiceViewModel.deleteSavedCarePlanNote(
                context, savedCarePlanId, recipientId
            )
            val updatedList = savedCarePlanNotes.value.toMutableList()
            // Drops every entry for that plan and recipient, not just the first.
            updatedList.removeAll { it.savedCarePlanId == savedCarePlanId && it.recipientId == recipientId }
            _savedCarePlanNotes.value = updatedList
        } catch (throwable: Exception) {
            showMessage.value = messageError(ErrorResult.makeCommonError(context, throwable).message)
        }
    }

    /**
     * The text sent is note.content, so the caller must pass the already edited note. alertAdmin
     * only sets the type.
     */
    fun updateNote(context: Context, note: Note, position: Int, alertAdmin: Boolean) {
        if (recipient.value == null) {
            editing.value = false
            return
        }
        val patient = recipient.value!!
        val noteType = if (alertAdmin) ALERT else NORMAL
        begin {
            editing.value = true
            try {
                val newNote = Cloud2.VisitRepository.updateNote(
                    context, note.id, patient.id, note.content, noteType
                )
                editing.value = false

                adapter.replace(position, NoteAdapter.Item(newNote))
                // Only the changed row is redrawn, and clearing itsEditMode takes the screen out
                // of edit mode.
                adapter.notifyItemChanged(position)
                itsEditMode.value = false
                messageSent.call();
            } catch (throwable: Exception) {
                editing.value = false
                showMessage.value = messageError(ErrorResult.makeCommonError(context, throwable).message)
            }
        }.end()
    }

    fun updateNoteForSavedCarePlan(
        context: Context,
        savedCarePlanNote: SavedCarePlanNote,
        savedCarePlanIndex: Int,
        recipientId: String,
        visitServiceViewModel: VisitServiceViewModel
    ) {
        // Don't update empty note
        if (savedCarePlanNote.content.isEmpty() || savedCarePlanNote.content.isBlank() || savedCarePlanNote.content.isEmpty()) return

        try {
            visitServiceViewModel.setSavedCarePlanNote(
                context, savedCarePlanIndex, savedCarePlanNote
            )

            val updatedList = savedCarePlanNotes.value.toMutableList()
            // The entry is matched on the note's own savedCarePlanId and the recipientId argument.
            // Unlike create, a missing entry is not appended, and the list is reassigned
            // unchanged.
            val index = updatedList.indexOfFirst { it.savedCarePlanId == savedCarePlanNote.savedCarePlanId && it.recipientId == recipientId }
            if (index >= 0) updatedList[index] = savedCarePlanNote
            _savedCarePlanNotes.value = updatedList
        } catch (throwable: Exception) {
            showMessage.value = messageError(ErrorResult.makeCommonError(context, throwable).message)
        }
    }

    fun showAddNoteForServiceDialog(
        savedCarePlan: SavedCarePlan,
        index: Int,
        editable: Boolean,
        patientId: String? = null
    ) {
        // Publishing new data reopens the dialog for the given plan and index. editable and
        // patientId are passed through for the dialog to use.
        _savedCarePlanToAddNoteFor.value =
            ServiceNoteData(
                savedCarePlan = savedCarePlan,
                index = index,
                editable = editable,
                patientId = patientId
            )
    }

    fun hideAddNoteForServiceDialog() {
        _savedCarePlanToAddNoteFor.value = null
    }
}
