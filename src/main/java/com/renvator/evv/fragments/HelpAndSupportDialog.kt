/*
 * Builds a help-and-support alert dialog from a layout with three buttons. Every button goes
 * through dismissAndSet, which records in Settings that the current user dismissed the support
 * modal and then closes the dialog. The help-center button also starts the support center wrapper
 * activity with canGoBackPreviousScreen set to true.
 */
package com.renvator.evv.fragments

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings

class HelpAndSupportDialog : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireActivity())
        builder.setView(R.layout.fragment_help_and_support)

        val dialog = builder.create()
        // Build the content view now so the buttons can be looked up
        dialog.create()

        // The !! throws if the layout has no view with this id.
        val buttonHelpCenter = dialog.findViewById<View>(R.id.buttonHelpCenter)!!
        buttonHelpCenter.setOnClickListener {
            val intent = Intent(requireActivity(), SupportCenterFragment.WrapperActivity::class.java);
            intent.putExtra("canGoBackPreviousScreen", true)
            // The dismissal is recorded before the support activity is started.
            dismissAndSet()
            startActivity(intent);
        }

        val buttonMaybeLater = dialog.findViewById<View>(R.id.buttonMaybeLater)!!
        buttonMaybeLater.setOnClickListener {
            dismissAndSet()
        }

        val buttonDismissModal = dialog.findViewById<View>(R.id.buttonDismissModal)!!
        buttonDismissModal.setOnClickListener {
            dismissAndSet()
        }

        return dialog
    }


    private fun dismissAndSet() {
        val accountManager = AccountManager.shared(requireActivity())
        // With no logged-in user, the dismissal is recorded under an empty user name.
        val userName = accountManager.currentUser?.userName ?: ""
        Settings.shared(requireContext()).setDismissedSupportModalForUser(userName)
        dismiss()
    }
}
