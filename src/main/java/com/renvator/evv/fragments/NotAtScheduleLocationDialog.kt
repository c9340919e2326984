/*
 * Shows a non-cancelable dialog asking why a visit is starting away from its scheduled location.
 * newInstance keeps the target, callbacks and string ids in companion fields shared by all
 * instances, and onCreateDialog reads them. So newInstance must be called first, and each call
 * overwrites the last. Pressing start passes the typed reason to setVarianceReasonNoteText, runs
 * onVisitStart, then dismisses. Both close buttons run onCancel when it is present and then
 * dismiss.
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

class NotAtScheduleLocationDialog() : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val alertDialog =
            requireActivity().let { AlertDialog.Builder(it).setView(R.layout.fragment_not_at_schedule_location_dialog) }
                .create()
        // Create the dialog up front so its views can be looked up
        val dialog = alertDialog.apply { create() }
        val button = dialog.findViewById<Button>(R.id.buttonStartVisit)!!
        val text = dialog.findViewById<EditText>(R.id.editTextVisitVariance)
        button.setOnClickListener {
            originFragment.setVarianceReasonNoteText(text?.text.toString())
            onVisitStart()
            // Dismissal comes after the callback, so onVisitStart runs while the dialog is still
            // showing.
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.buttonDismissModal)!!.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }

        dialog.findViewById<View>(R.id.buttonCancel)!!.setOnClickListener {
            onCancel?.invoke()
            dialog.dismiss()
        }

        // Both ids come from newInstance, whose defaults are the away-from-schedule message and
        // the start-visit title.
        dialog.findViewById<TextView>(R.id.textMessage)!!.setText(textMessageId)
        button.setText(textButtonId)

        val label = dialog.findViewById<TextView>(R.id.labelFieldAddress)
        with(Utils) { label!!.setRequiredTo(requireContext()) }

       text!!.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val text = s?.toString()

                // Only non-blank input enables start: "" and "  " give false, while "late" gives
                // true.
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
         * Set only by newInstance, so touching it earlier throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var originFragment: VisitNoteInterface
        private var onVisitStart: () -> Unit = {}
        /**
         * newInstance defaults this to null, so callers that pass nothing get no cancel callback,
         * only the dismissal.
         */
        private var onCancel: (() -> Unit)? = {}
        private var textMessageId: Int = 0
        private var textButtonId: Int = 0

        fun newInstance(
            target: VisitNoteInterface,
            onVisitStart: () -> Unit,
            onCancel: (() -> Unit)? = null,
            textMessageId: Int = R.string.message_visit_starting_away_from_scheduled_startaddress,
            textButtonId: Int = R.string.title_start_visit
        ): NotAtScheduleLocationDialog {
            this.onVisitStart = onVisitStart
            this.onCancel = onCancel
            this.textMessageId = textMessageId
            this.textButtonId = textButtonId
            val dialog = NotAtScheduleLocationDialog()
            // Turning cancelable off blocks back press and outside taps, which leaves the three
            // buttons as the only way to close the dialog.
            dialog.isCancelable = false
            originFragment = target
            return dialog
        }
    }
}
