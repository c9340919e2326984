/*
 * Shows a non-cancelable dialog that collects a visit location note before a visit starts.
 * newInstance stores the target, callbacks and string ids in companion fields, and onCreateDialog
 * reads them. So newInstance must run before the dialog is built, and a later newInstance call
 * replaces the values for every instance. The start button hands the entered text to the target's
 * setLocationNoteText and then runs onVisitStart. Either close button runs onCancel, if one is
 * set, and dismisses.
 */
package com.renvator.evv.fragments

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renvator.evv.R
import com.renvator.evv.fragments.interfaces.VisitNoteInterface
import com.renvator.evv.utils.Utils

class NoAddressForVisitDialog() : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog =
            requireActivity().let { AlertDialog.Builder(it).setView(R.layout.fragment_no_address_for_visit) }
                .create()
        // Create the dialog up front so its views can be looked up
        val dialog = alertDialog.apply { create() }
        // The !! makes a view missing from the layout throw when the dialog is created rather than
        // when a button is clicked.
        val button = dialog.findViewById<Button>(R.id.buttonStartVisit)!!
        val text = dialog.findViewById<EditText>(R.id.editTextVisitLocation)
        button.setOnClickListener {
            originFragment.setLocationNoteText(text?.text.toString())
            onVisitStart()
        }

        dialog.findViewById<View>(R.id.buttonDismissModal)!!.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.buttonCancel)!!.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }

        dialog.findViewById<TextView>(R.id.textMessage)!!.setText(textMessageId)
        button.setText(textButtonId)

        val label = dialog.findViewById<TextView>(R.id.labelFieldAddress)
        with(Utils) { label!!.setRequiredTo(requireContext()) }

       text!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s?.toString()

                // Blank text keeps start disabled: "   " gives false while " a" gives true. The
                // state is only updated after the first text change.
                button.isEnabled = text != null && text.isNotBlank()

            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })

        return dialog;
    }

    companion object {
        /**
         * Reading this before newInstance sets it throws UninitializedPropertyAccessException.
         */
        private lateinit var originFragment: VisitNoteInterface
        private var onVisitStart: () -> Unit = {}
        /**
         * Starts as an empty lambda, but newInstance's own default of null overwrites it, which is
         * why both close buttons use a safe call to invoke it.
         */
        private var onCancel: (() -> Unit)? = {}
        private var textMessageId: Int = 0
        private var textButtonId: Int = 0

        fun newInstance(
            target: VisitNoteInterface,
            onVisitStart: () -> Unit,
            onCancel: (() -> Unit)? = null,
            textMessageId: Int = R.string.message_visit_starting_without_scheduled_startaddress,
            textButtonId: Int = R.string.title_start_visit
        ): NoAddressForVisitDialog {
            this.onVisitStart = onVisitStart
            this.onCancel = onCancel
            this.textMessageId = textMessageId
            this.textButtonId = textButtonId
            val dialog = NoAddressForVisitDialog()
            // With cancel turned off, back press and outside taps do nothing, so only the buttons
            // can close the dialog.
            dialog.isCancelable = false
            originFragment = target
            return dialog
        }
    }
}
