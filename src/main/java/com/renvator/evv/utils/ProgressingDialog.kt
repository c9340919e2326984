/*
 * Wraps a progress dialog that the user cannot cancel in a DialogFragment, keeping its message and
 * title in the arguments bundle. newInstance fills that bundle, onCreateDialog reads it, and the
 * two properties read it back.
 */
package com.renvator.evv.utils

import android.app.Dialog
import android.app.ProgressDialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment

class ProgressingDialog : DialogFragment() {
    companion object {
        @JvmOverloads
        fun newInstance(message: String?, title: String? = null): ProgressingDialog {
            val bundle = Bundle().apply {
                putString("message", message)
                putString("title", title)
            }
            return ProgressingDialog().apply {
                arguments = bundle
            }
        }
    }

    var message: String?
        get() = requireArguments().getString("message")
        set(value) {
            // The bundle is written first, so a dialog rebuilt later by onCreateDialog shows the
            // new text; the nullable cast skips the live update before the dialog exists.
            requireArguments().putString("message", value)
            (dialog as ProgressDialog?)?.setMessage(value)
        }

    var title: String?
        get() = requireArguments().getString("title")
        set(value) {
            requireArguments().putString("title", value)
            (dialog as ProgressDialog?)?.setTitle(value)
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = ProgressDialog.show(activity, title, message)
        dialog.setCancelable(false)
        return dialog
    }
}
