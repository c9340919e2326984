/*
 * Builds the dialog view only when all three constructor values are present. It fills the list
 * with the validation messages. When the message has an error, the save-without-correction button
 * is hidden, so going back to correct the visit is the only way out. Both buttons dismiss the
 * dialog. Only the save button then passes the unchanged visit parameters to the listener.
 */
package com.renvator.evv.utils

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import com.renvator.evv.R
import com.renvator.evv.adapters.ValidationAdapter
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.ValidationMessage

/**
 * Shows validation messages for a new visit. The user either goes back to correct it or saves it
 * as is through the listener. A copy recreated by the fragment manager has none of these and
 * closes itself.
 */
class VisitValidationDialog(
    private val validationMessage: ValidationMessage? = null,
    private val newVisitParams: CreateNewVisitParameter? = null,
    private val listener: Listener? = null
) : DialogFragment() {
    interface Listener {
        fun onSaveWithoutCorrectionClick(newVisitParams: CreateNewVisitParameter)
    }

    /**
     * Each dialog instance creates its own adapter, and onCreateView fills it once per view
     * created.
     */
    private val validationAdapter: ValidationAdapter = ValidationAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Returning null after dismiss means no content view is built for this instance.
        if (validationMessage == null || newVisitParams == null || listener == null) {
            dismiss()
            return null
        }
        val view = inflater.inflate(R.layout.dialog_validation_new_visit, container, false)
        val validationList: RecyclerView = view.findViewById(R.id.validationMessageList)
        validationList.adapter = validationAdapter
        val dividerItemDecoration = DividerItemDecoration(requireContext(), RecyclerView.VERTICAL)
        // The non-null assertion throws if the divider drawable cannot be resolved.
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.divider)!!)
        validationList.addItemDecoration(dividerItemDecoration)
        val makeCorrectionButton = view.findViewById<android.widget.Button>(R.id.buttonMakeCorrection)
        val saveWithoutCorrectionButton =
            view.findViewById<android.widget.Button>(R.id.buttonSaveWOCorrection)

        if (validationMessage.haveError) {
            // BUTTON_HIDE is 8, which equals View.GONE, so the button also takes up no space in
            // the layout.
            saveWithoutCorrectionButton.visibility = BUTTON_HIDE
            makeCorrectionButton.background =
                AppCompatResources.getDrawable(requireContext(), R.drawable.button_background_blue)
        }

        makeCorrectionButton.setOnClickListener { dismiss() }
        saveWithoutCorrectionButton.setOnClickListener {
            // The dialog is dismissed before the callback runs, so the listener acts after the
            // dialog has been closed.
            dismiss()
            listener.onSaveWithoutCorrectionClick(newVisitParams)
        }
        validationAdapter.addAll(validationMessage.messages)
        // The adapter is told the whole data set changed, which redraws every row that addAll
        // filled.
        validationAdapter.notifyDataSetChanged()
        dialog?.window?.requestFeature(STYLE_NO_TITLE)
        return view
    }

    companion object {
        private const val BUTTON_HIDE = 8
    }
}
