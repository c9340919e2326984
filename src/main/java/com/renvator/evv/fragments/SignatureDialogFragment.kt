/*
 * Shows a full-screen, non-cancellable landscape dialog where one signature, participant or
 * caregiver, is drawn on a DrawingView and returned to a PatientSignatureFragment. newInstance
 * stores its arguments in companion-object fields, and onCreateDialog reads those fields to seed
 * the drawing pads, the tab labels and the visible tab. onSaveInstanceState writes the current
 * bitmaps and the selected tab back into the same fields, while the cleared flags travel through
 * the Bundle, so a recreated dialog resumes where it was. The Complete, Cancel and Dismiss buttons
 * each hand back the caller's orientation before closing.
 */
package com.renvator.evv.fragments

import android.app.Dialog
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renvator.evv.R
import com.renvator.evv.models.Signature
import com.renvator.evv.models.Signatures
import com.renvator.evv.models.Terminology
import com.renvator.evv.utils.DrawingView
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientSignatureViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

class SignatureDialogFragment : DialogFragment() {
    private lateinit var visitServiceViewModel: VisitServiceViewModel
    private lateinit var patientSignatureViewModel: PatientSignatureViewModel

    /**
     * The cleared flags tell apart an untouched pad, which keeps the bitmap it was given, from a
     * pad the user erased, which counts as unsigned.
     */
    private var participantDrawingViewCleared: Boolean = false
    private var caregiverDrawingViewCleared: Boolean = false

    private lateinit var participantSignatureTab: Button
    private lateinit var caregiverSignatureTab: Button
    private lateinit var participantDrawingView: DrawingView
    private lateinit var caregiverDrawingView: DrawingView

    /**
     * A drawn path wins; otherwise the passed-in bitmap is used unless the pad was cleared.
     * Example: a prior signature is supplied, the user taps Clear and draws nothing, so hasPath is
     * false and the flag is true, giving null, and Complete shows a warning.
     */
    private val participantSignatureInBitmap: Bitmap?
        get() = when {
            participantDrawingView.hasPath() -> participantDrawingView.bitmap
            !participantDrawingViewCleared -> participantSignature
            else -> null
        }

    /**
     * Same precedence as the participant getter, applied to the caregiver pad and its flag.
     */
    private val caregiverSignatureInBitmap: Bitmap?
        get() = when {
            caregiverDrawingView.hasPath() -> caregiverDrawingView.bitmap
            !caregiverDrawingViewCleared -> caregiverSignature
            else -> null
        }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // With MATCH_PARENT layout and a transparent window background, the dialog covers the
        // screen and only the inflated layout's own drawing shows.
        dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Landscape is forced here, and each exit button below releases it.
        activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE

        visitServiceViewModel = getViewModel(this, VisitServiceViewModel::class.java)
        patientSignatureViewModel = getViewModel(this, PatientSignatureViewModel::class.java)

        val dialog: AlertDialog = with(AlertDialog.Builder(requireActivity())) {
            setView(R.layout.fragment_signature_dialog)
            setCancelable(false)
            create()
        }
        // this is to set fragment container as nonCancellable
        setCancelable(false)
        // Forcing the dialog's creation installs the layout, so the findViewById calls below find
        // views instead of null, which the !! would turn into a crash.
        dialog.create()

        // The result is not kept; the call only throws if this view is missing.
        dialog.findViewById<View>(R.id.layoutSignature)!!
        participantSignatureTab = dialog.findViewById<Button>(R.id.button_participant_signature)!!
        caregiverSignatureTab = dialog.findViewById<Button>(R.id.button_caregiver_signature)!!

        caregiverSignatureTab.isEnabled = !caregiverSignDisabled

        participantDrawingView = dialog.findViewById<DrawingView>(R.id.drawing_view_participant)!!
        caregiverDrawingView = dialog.findViewById<DrawingView>(R.id.drawing_view_caregiver)!!

        // Seeding the pads with the passed-in bitmaps makes an untouched pad show the earlier
        // signature, which the getters then return unchanged.
        participantDrawingView.bitmap = participantSignature
        caregiverDrawingView.bitmap = caregiverSignature

        // Only the cleared flags come from the Bundle; the bitmaps and the selected tab come from
        // the companion fields that onSaveInstanceState updates.
        if (savedInstanceState != null) {
            caregiverDrawingViewCleared = savedInstanceState.getBoolean(keyCaregiverDrawingViewCleared)
            participantDrawingViewCleared = savedInstanceState.getBoolean(keyParticipantDrawingViewCleared)
        }

        val buttonClearSignature = dialog.findViewById<View>(R.id.buttonClearSignature)!!
        // Clear acts on whichever tab is selected and sets its flag, so that pad's getter returns
        // null rather than falling back to the passed-in bitmap.
        buttonClearSignature.setOnClickListener {
            if (participantSignatureTab.isSelected) {
                participantDrawingView.clear()
                participantDrawingViewCleared = true
            } else {
                caregiverDrawingView.clear()
                caregiverDrawingViewCleared = true
            }
        }

        val buttonCancel = dialog.findViewById<View>(R.id.buttonCancel)!!
        buttonCancel.setOnClickListener {
            // Reapplies the orientation the caller passed in, then sets UNSPECIFIED so the system
            // again chooses the activity's orientation.
            activity?.requestedOrientation = currentOrientation
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

            // 1: participant signature, 2: caregiver signature
            val target = targetFragment as PatientSignatureFragment
            // Only a participant discard carries recipientIndex; the caregiver discard does not.
            if (participantSignatureTab.isSelected) {
                target.onSignatureDiscarded(Signatures.PARTICIPANT, requireContext(), recipientIndex)
            } else {
                target.onSignatureDiscarded(Signatures.CAREGIVER, requireContext())
            }

            dialog.dismiss()
        }

        val buttonComplete = dialog.findViewById<View>(R.id.buttonComplete)!!
        buttonComplete.setOnClickListener {
            // Only the visible tab must hold a signature. Example: the participant tab is selected
            // and drawn on, so the caregiver getter may be null and is passed on as null.
            if ((participantSignatureTab.isSelected && participantSignatureInBitmap == null)
                || (caregiverSignatureTab.isSelected && caregiverSignatureInBitmap == null)) {
                MessageBox.showWarning(requireActivity(), getString(R.string.message_signature_required))
                return@setOnClickListener
            }

            activity?.requestedOrientation = currentOrientation
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

            (targetFragment as PatientSignatureFragment).onSignatureComplete(
                participantSignatureInBitmap,
                recipientIndex,
                caregiverSignatureInBitmap,
                requireContext()
            )
            dialog.dismiss()
        }

        val buttonDismiss = dialog.findViewById<View>(R.id.buttonDismiss)!!
        buttonDismiss.setOnClickListener {
            activity?.requestedOrientation = currentOrientation
            activity?.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            dialog.dismiss()
        }

        // This default label is replaced below when terminology is present, and
        // recipientSignatureFormat falls back to the same string resource.
        participantSignatureTab.text = getString(
            R.string.title_collect_recipient_signature,
            patientSignatureViewModel.signerSelectedAction.value?.first?.text
        )

        terminology?.let {
            caregiverSignatureTab.text = it.caregiverSignature
            participantSignatureTab.text = String.format(it.recipientSignatureFormat
                ?: getString(R.string.title_collect_recipient_signature),
                patientSignatureViewModel.signerSelectedAction.value?.first?.text)
        }

        // Selecting a tab deselects the other and swaps which pad is visible; clicking the already
        // selected tab does nothing.
        participantSignatureTab.setOnClickListener {
            if (!participantSignatureTab.isSelected) {
                participantSignatureTab.isSelected = true
                caregiverSignatureTab.isSelected = false
                participantDrawingView.visibility = View.VISIBLE
                caregiverDrawingView.visibility = View.GONE
            }
        }

        caregiverSignatureTab.setOnClickListener {
            if (!caregiverSignatureTab.isSelected) {
                caregiverSignatureTab.isSelected = true
                participantSignatureTab.isSelected = false
                caregiverDrawingView.visibility = View.VISIBLE
                participantDrawingView.visibility = View.GONE
            }
        }

        (if (selectedSignature == Signatures.PARTICIPANT) {
            // Only the tab for selectedSignature stays visible. performClick runs the listener set
            // above, so that tab is selected and its pad shown. The listeners must therefore be
            // attached before this point.
            caregiverSignatureTab.visibility = View.GONE
            participantSignatureTab
        } else {
            participantSignatureTab.visibility = View.GONE
            caregiverSignatureTab
        }).performClick()

        return dialog
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Storing the current effective bitmaps, not the originals, makes a recreated dialog keep
        // fresh strokes and cleared pads.
        participantSignature = participantSignatureInBitmap
        caregiverSignature = caregiverSignatureInBitmap
        selectedSignature = if (caregiverSignatureTab.isSelected) Signatures.CAREGIVER else Signatures.PARTICIPANT
        outState.putBoolean(keyParticipantDrawingViewCleared, participantDrawingViewCleared)
        outState.putBoolean(keyCaregiverDrawingViewCleared, caregiverDrawingViewCleared)
    }

    companion object {
        private const val keyParticipantDrawingViewCleared =
            "participantDrawingViewCleared"
        private const val keyCaregiverDrawingViewCleared =
            "caregiverDrawingViewCleared"
        /**
         * These fields are shared by every instance, and each newInstance call overwrites them, so
         * the most recent call decides what any dialog shows.
         */
        @Signature
        private var selectedSignature: Int = 0
        private var participantSignature: Bitmap? = null
        private var caregiverSignature: Bitmap? = null
        private var caregiverSignDisabled: Boolean = false
        private var terminology: Terminology? = null
        private var currentOrientation: Int = 0

        /**
         * -1 is the value used when the caller gives no recipient index.
         */
        private var recipientIndex : Int = -1

        fun newInstance(
            target: PatientSignatureFragment,
            @Signature selectedSignature: Int,
            participantSignature: Bitmap?,
            caregiverSignature: Bitmap?,
            terminology: Terminology?,
            caregiverSignDisabled: Boolean,
            currentOrientation: Int,
            recipientIndex: Int = -1
        ): SignatureDialogFragment {
            this.selectedSignature = selectedSignature
            this.participantSignature = participantSignature
            this.caregiverSignature = caregiverSignature
            this.terminology = terminology
            this.caregiverSignDisabled = caregiverSignDisabled
            this.currentOrientation = currentOrientation
            this.recipientIndex = recipientIndex
            return SignatureDialogFragment().apply {
                // The selected signature value doubles as the target request code.
                setTargetFragment(target, selectedSignature)
            }
        }
    }
}
