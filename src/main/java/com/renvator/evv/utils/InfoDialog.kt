/*
 * Shows a dialog holding one text message. The companion's show passes the text through fragment
 * arguments under the "content" key, so it is kept if the framework recreates the dialog. It also
 * links the dialog to a target fragment, which dismiss uses later to close every such dialog
 * belonging to that target.
 */
package com.renvator.evv.utils

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.renvator.evv.R
import com.renvator.evv.fragments.PatientNoteFragment

class InfoDialog : DialogFragment() {

    companion object {
        fun show(
            target: Fragment,
            textContent: String
        ) {
            // A null fragment manager, as for a detached fragment, means nothing is shown.
            target.fragmentManager?.let {
                val dialog = InfoDialog()
                val args = Bundle()
                args.putString("content", textContent)
                dialog.arguments = args
                // This link is what dismiss matches on when it searches the manager's fragments.
                dialog.setTargetFragment(target, 0)
                dialog.show(
                    it, null
                )
            }
        }

        fun dismiss(target: PatientNoteFragment) {
            target.fragmentManager?.let {
                it.fragments.filterIsInstance<InfoDialog>()
                    .filter { d -> d.targetFragment == target }
                    .forEach { d -> d.dismiss() }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialogBuilder = AlertDialog.Builder(requireActivity())
        dialogBuilder.setView(R.layout.layout_information_dialog)
        val dialog = dialogBuilder.create()
        // Forces the layout to be installed now, so the findViewById calls below find views before
        // the dialog is shown.
        dialog.create()
        val exitBtn = dialog.findViewById<View?>(R.id.buttonDismissInstruction)
        exitBtn?.setOnClickListener { dialog.dismiss() }
        val content = dialog.findViewById<TextView?>(R.id.message_content)
        if (content != null) {
            // Missing arguments or a missing key both leave the message empty.
            val text = if (arguments != null) requireArguments()
                .getString("content", "") else ""
            content.text = text
        }
        return dialog

    }
}
