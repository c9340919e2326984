/*
 * Adds an edit-note action to a fragment's options menu and sends taps on it to a patient note
 * screen. onCreateOptionsMenu inflates either the read-only or the editable menu, forwards the
 * action view's clicks to onOptionsItemSelected, and applies the stored visibility flag. show and
 * hide change that flag and invalidate the activity's options menu, so the flag only takes effect
 * when the menu is rebuilt. Choosing the action shows a message while offline, opens the note
 * directly for one recipient, or offers a popup to pick among several.
 */
package com.renvator.evv.utils

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.PopupMenu

import com.renvator.evv.R
import com.renvator.evv.fragments.BaseFragment
import com.renvator.evv.fragments.PatientNoteFragment
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.models.Patient

class EditNoteMenu(val fragment: BaseFragment,
                   private val recipients:List<Patient>,
                   private val visitId: String? = null,
                   private val providerId: String? = null,
                   private val isReadOnlyMode: Boolean = false) {
    /**
     * Assigned in onCreateOptionsMenu, so it must not be read before the menu has been created.
     */
    private lateinit var editNoteMenuItem: MenuItem
    private var isVisible: Boolean = true

    fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (isReadOnlyMode) {
            inflater.inflate(R.menu.menu_non_editable_note, menu)
        } else {
            inflater.inflate(R.menu.menu_edit_note, menu)
        }

        editNoteMenuItem = menu.findItem(R.id.action_edit_note)
        // An item with an action view does not route its clicks through the menu callback, so the
        // view's click is forwarded here by hand.
        editNoteMenuItem.actionView?.setOnClickListener {
            onOptionsItemSelected(editNoteMenuItem) }

        editNoteMenuItem.isVisible = isVisible
    }

    fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Popup entries carry only a display name, so each added MenuItem is keyed to its patient;
        // two patients with the same full name still get separate entries.
        val map = HashMap<MenuItem, Patient>()
        when (item.itemId) {
            R.id.action_edit_note->{
                // for offline to show error message
                if (OfflineManager.isOffline()) {
                    MessageBox.show(fragment.requireActivity(), fragment.getString(R.string.message_feature_unavailable_offlinemode),
                                                               fragment.getString(R.string.title_no_network))
                    // Returning false tells the caller the selection was not handled.
                    return false
                }else{
                    //if list of patients consist of one patient - just get into. If there is more then 1 - show pop up menu
                    if(recipients.size == 1){
                        fragment?.push(PatientNoteFragment.newInstance(recipients[0], isReadOnlyMode, visitId, providerId))
                    }else{
                        val popupMenu = PopupMenu(fragment.activity, item.actionView)
                        for(contr in recipients){
                            map[popupMenu.menu.add(contr.fullName)]=contr
                        }
                        popupMenu.setOnMenuItemClickListener {
                            val patientFromMenu = map[it]
                            fragment?.push(PatientNoteFragment.newInstance(patientFromMenu!!, isReadOnlyMode, visitId, providerId))
                            true
                        }
                        popupMenu.show()
                    }
                }
            }
            else ->return false
        }
        return true
    }

    fun show() {
        setVisible(true)
    }

    fun hide() {
        setVisible(false)
    }

    private fun setVisible(visible:Boolean){
        // onCreateOptionsMenu reads this flag when the invalidated menu is recreated.
        isVisible = visible
        fragment.requireActivity().invalidateOptionsMenu()
    }
}
