/*
 * Shows one patient's visit notes in a list and lets the user add, edit and delete them, unless
 * the fragment was opened read-only. newInstance packs the patient, read-only flag, visit id and
 * provider id into arguments, and onViewCreated passes them to PatientNoteViewModel and its
 * adapter. The fragment then mirrors the view model's LiveData into the input bar, the send and
 * cancel buttons, the progress spinner and the empty-list text. Sending creates a note, or updates
 * the note picked through the adapter's edit action, while a delete waits for a confirmation
 * dialog. The adapter is refreshed on every onResume and whenever the local refresh broadcast
 * arrives between onStart and onStop.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
import android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.Note
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Terminology
import com.renvator.evv.utils.InfoDialog
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientNoteViewModel
import java.util.Locale

class PatientNoteFragment : BaseRecyclerListFragment() {

    /**
     * Assigned in onViewCreated. onResume wraps its use in a try/catch so that touching it before
     * assignment only logs an error instead of crashing.
     */
    private lateinit var model: PatientNoteViewModel
    private lateinit var sendButton: View
    private lateinit var cancelButton: View
    private lateinit var emptyText: TextView
    /**
     * Read from the arguments. When true, the bottom input bar is hidden, swipe on list rows is
     * off, the options menu is not requested, and onDestroyView leaves the menu item alone.
     */
    private var isReadOnlyMode = false

    /**
     * Registered in onStart and unregistered in onStop, so the adapter is refreshed by this
     * broadcast only while the fragment is started.
     */
    private val broadcastReceiver = object: BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when(intent.action) {
                "com.renvator.evv.v2.action.refreshPatientNotesEvent" -> model.adapter.refresh()
            }
        }
    }

    override val layoutId: Int
        get() = R.layout.fragment_patient_note

    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_visit_notes)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // onViewCreated changes this to false when the fragment is read-only.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = getViewModel(this, PatientNoteViewModel::class.java)

        // requireArguments() and the !! both throw if the fragment was not built with a recipient.
        // The visit and provider ids may be null, because newInstance defaults them to null.
        val recipient: Patient = requireArguments().getParcelable(KEY_RECIPIENT)!!
        isReadOnlyMode = requireArguments().getBoolean(KEY_IS_READ_ONLY_MODE)
        val visitId = arguments?.getString(KEY_VISIT_ID)
        val providerId = arguments?.getString(KEY_PROVIDER_ID)

        val messageEditText: TextView = view.findViewById(R.id.textMessage)
        val remainingCharactersText: TextView = view.findViewById(R.id.textRemainingCharacters)
        val alertCheckBox: CheckBox = view.findViewById(R.id.checkBoxAlertAdmin)
        val recipientText: TextView = view.findViewById(R.id.text_recipient_name)
        val bottomView: View = view.findViewById(R.id.layoutBottom)

        recipientText.text = recipient.fullName

        listView.adapter = model.adapter
        val divider = DividerItemDecoration(activity, DividerItemDecoration.VERTICAL)

        divider.setDrawable(AppCompatResources.getDrawable(requireActivity(), R.drawable.divider)!!)
        listView.addItemDecoration(divider)

        bottomView.visibility = if (isReadOnlyMode) View.GONE else View.VISIBLE
        setHasOptionsMenu(!isReadOnlyMode)
        model.adapter.setSwipeEnabled(!isReadOnlyMode)

        messageEditText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable) {}
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // For example, 10 typed characters show "390" followed by the localized suffix.
                // Send becomes enabled only at 4 to 400 characters, so a 3-character note cannot
                // be sent.
                val remaining = "${MAX_CHARACTERS - s.length} ${getString(R.string.text_characters_remaining)}"
                remainingCharactersText.text = remaining
                sendButton.isEnabled = s.length in 4..MAX_CHARACTERS
            }
        })
        // Assigning the array replaces any input filters that the layout had set on this field.
        messageEditText.filters = EmojiFilter.filter

        // Captured once when the view is created. Losing focus restores this mode, while gaining
        // focus switches to ADJUST_RESIZE so the input bar is not covered by the keyboard.
        val originalSoftInputMode = activity?.window?.attributes?.softInputMode
        messageEditText.setOnFocusChangeListener { _, hasFocus ->
            if(hasFocus) {
                activity?.window?.setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE)
            } else {
                originalSoftInputMode?.let { activity?.window?.setSoftInputMode(it) }
            }
        }

        val noteLabel = view.findViewById<TextView>(R.id.note_label)
        // The asterisk is coloured red to mark the note as required. The content description
        // spells out "required" so screen readers announce that instead of the bare symbol.
        val spannable = SpannableString("*")
        spannable.setSpan(ForegroundColorSpan(ContextCompat.getColor(requireActivity(), R.color.redColorBright)), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        noteLabel.append(spannable)
        noteLabel.contentDescription = "${getString(R.string.placeholder_enter_note)}, ${getString(R.string.required)}"

        //Buttons
        emptyText = view.findViewById(R.id.empty_text)
        cancelButton = view.findViewById(R.id.buttonCancel)
        // The cancel button stays hidden until the edit-mode observer shows it.
        cancelButton.visibility = View.GONE

        sendButton = view.findViewById(R.id.buttonSend)
        // Send starts disabled until the text watcher sees at least 4 characters.
        sendButton.isEnabled = false
        sendButton.setOnClickListener {
            closeKeyboard(sendButton)
            // Disabled at once to block a second tap. The sending or editing observer enables it
            // again once its flag turns false.
            sendButton.isEnabled = false
            if(model.itsEditMode.value == true){
                model.currentNoteEditing.value?.let {
                    // The copied note keeps every field except content, and it goes back with the
                    // list position stored when editing began.
                    editNote(it.first.copy(content = messageEditText.text.toString()), it.second, alertCheckBox.isChecked)
                }
            } else{
                if(!messageEditText.text.isNullOrEmpty()){
                    model.createNote(requireContext(), messageEditText.text.toString(), alertCheckBox.isChecked)
                }
            }
        }
        cancelButton.setOnClickListener {
            // The edit-mode observer reacts to false by clearing the input, the checkbox and the
            // stored note.
            model.itsEditMode.value = false
        }

        observeViewModel(model)

        model.deleteNoteAction.observe(viewLifecycleOwner, { (note, position) ->
            model.itsEditMode.value = false
            showDialogWithOptions(
                message = R.string.message_delete_note_confirmation,
                title = R.string.alert_title_confirm,
                positiveText = R.string.action_delete_note,
                cancelable = false,
                actionPositive = {
                    deleteNote(note, position)
                }
            )
        })

        model.editNoteAction.observe(viewLifecycleOwner, {
            val (note, position) = it
            messageEditText.text = note.content
            model.itsEditMode.value = true
            // The note and its position are stored here for the send handler to use. The checkbox
            // is ticked when the note type matches "ALERT" ignoring case, so "alert" also counts.
            model.currentNoteEditing.value = (it)
            alertCheckBox.isChecked = note.type.uppercase(Locale.ROOT) == ALERT.uppercase(Locale.ROOT)
        })

        model.itsEditMode.observe(viewLifecycleOwner, {
            // The casts need the layout's buttonSend to be a Button; any other view type throws
            // ClassCastException here.
            if(it == true){
                (sendButton as Button).text = getString(R.string.action_save_note)
                (sendButton as Button).contentDescription = getString(R.string.action_save_note)
                cancelButton.visibility = View.VISIBLE
            } else{
                // The stored note is cleared so that a later send creates a new note rather than
                // updating this one.
                model.currentNoteEditing.value = null
                messageEditText.text = ""
                (sendButton as Button).text = getString(R.string.action_add_note)
                (sendButton as Button).contentDescription = getString(R.string.action_add_note)
                cancelButton.visibility = View.GONE
                alertCheckBox.isChecked = false
            }
        })

        // The sending, deleting and editing observers each show their own spinner text while
        // active. When they finish, each one hides the spinner and enables send again.
        model.sending.observe(viewLifecycleOwner, {
            if(it == true){
                showProgress(getString(R.string.spinner_loading))
            } else{
                sendButton.isEnabled = true
                hideProgress()
            }
        })

        model.deleting.observe(viewLifecycleOwner, {
            if(it == true){
                showProgress(getString(R.string.spinner_deleting))
            } else{
                sendButton.isEnabled = true
                hideProgress()
            }
        })

        model.editing.observe(viewLifecycleOwner, {
            if(it == true){
                showProgress(getString(R.string.spinner_loading))
            } else{
                sendButton.isEnabled = true
                hideProgress()
            }
        })

        model.messageSent.observe(viewLifecycleOwner, {
            // After a successful send, the list scrolls to its first row. Clearing the text also
            // fires the watcher, which resets the counter to 400 and disables send.
            listView.scrollToPosition(0)
            messageEditText.text = null
            alertCheckBox.isChecked = false
        })

        model.notesListIsEmpty.observe(viewLifecycleOwner, {
            // The !! throws if the view model posts null to this LiveData.
            if(it!!){
                emptyText.visibility = View.VISIBLE
            } else{
                emptyText.visibility = View.GONE
            }
        })

        // reset list if item is not the same
        if (model.adapter.recipientId != recipient.id) {
            // The adapter belongs to the view model, so it outlives view recreation. Its contents
            // are cleared only when a different patient is shown, which stops the previous
            // patient's notes from appearing.
            model.adapter.recipientId = recipient.id
            model.adapter.clear()
        }

        model.recipient.value = recipient
        model.providerId = providerId
        model.visitId = visitId
        // The recipient and ids are set before loading, so the adapter loads with them in place.
        loadAdapter(model.adapter)
    }

    private fun editNote(note: Note, position: Int, alertAdmin: Boolean){
        model.updateNote(requireContext(), note, position, alertAdmin)
    }

    internal fun deleteNote(note: Note, position: Int){
        model.deleteNote(requireContext(), note, position)
    }

    override fun onResume() {
        super.onResume()
        try {
            model.adapter.refresh()
        } catch (ex: Exception) {
            Log.e("PatientNoteFragment", "ViewModel not initialized")
        }
    }

    override fun onStart() {
        super.onStart()
        //SoftInput mode
        requireActivity().window.setSoftInputMode(SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, IntentFilter().apply {
            addAction("com.renvator.evv.v2.action.refreshPatientNotesEvent")
        })
    }

    override fun onStop() {
        // Unregistering is the counterpart of the registration in onStart. The keyboard is closed
        // before the fragment stops.
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
        closeKeyboard(sendButton)
        super.onStop()
    }

    /**
     * Assigned only in onCreateOptionsMenu, which runs only when the options menu was requested.
     */
    private lateinit var infoNoteMenuItem: MenuItem

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)

        inflater.inflate(R.menu.menu_info_note, menu)

        infoNoteMenuItem = menu.findItem(R.id.visit_details_add_note)

        // The click is routed by hand because a menu item with an action view does not reach
        // onOptionsItemSelected when that view is tapped.
        infoNoteMenuItem.actionView?.setOnClickListener { onOptionsItemSelectedFragment(infoNoteMenuItem) }
        infoNoteMenuItem.isVisible = true
        infoNoteMenuItem.actionView?.run {
            ViewCompat.setAccessibilityDelegate(
                this,
                object: AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        v: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(v, info)
                        // Screen readers announce the action view with the localized "button"
                        // role.
                        info.roleDescription = applicationContext.getString(R.string.voiceover_button)
                    }
                }
            )
        }
    }

    private fun onOptionsItemSelectedFragment(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.visit_details_add_note -> {
                // The recipient terminology is applied to the instructions first. If it is null,
                // the current skin is used, and if that is null too, the untranslated instructions
                // string is shown.
                val message = (AccountManager.shared(requireContext()).recipientTerminology()
                    ?.let { Terminology.apply(it, getString(R.string.message_instructions_guide)) }
                    ?: Settings.shared(requireContext()).currentSkin?.let { Terminology.apply(it, getString(R.string.message_instructions_guide)) }
                    ?: getString(R.string.message_instructions_guide))

                InfoDialog.show(this, message)

                true
            }
            else -> false
        }
    }

    override fun onDestroyView() {
        if (!isReadOnlyMode) {
            // The item is hidden and the menu invalidated so the info action disappears after this
            // view goes away. Read-only mode skips this step because the item was never assigned,
            // and reading it would throw.
            infoNoteMenuItem.isVisible = false

            requireActivity().invalidateOptionsMenu()
        }
        super.onDestroyView()
    }

    companion object {
        /**
         * This is the upper bound for both the remaining-characters counter and the enabled state
         * of send.
         */
        private const val MAX_CHARACTERS = 400
        private const val KEY_RECIPIENT = "KEY_RECIPIENT"
        private const val KEY_VISIT_ID = "KEY_VISIT_ID"
        private const val KEY_PROVIDER_ID = "KEY_PROVIDER_ID"
        private const val KEY_IS_READ_ONLY_MODE = "KEY_IS_READ_ONLY_MODE"
        private const val ALERT = "ALERT"

        /**
         * visitId and providerId default to null, and onViewCreated reads them back without
         * requiring them.
         */
        fun newInstance(recipient: Patient, isReadOnlyMode: Boolean, visitId: String? = null, providerId: String? = null): PatientNoteFragment {
            return PatientNoteFragment().apply {
                val args = Bundle()
                args.putString(KEY_VISIT_ID, visitId)
                args.putParcelable(KEY_RECIPIENT, recipient)
                args.putString(KEY_PROVIDER_ID, providerId)
                args.putBoolean(KEY_IS_READ_ONLY_MODE, isReadOnlyMode)
                arguments = args
            }
        }
    }

}
