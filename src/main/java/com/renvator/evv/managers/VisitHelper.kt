/*
 * Decides visit timing and routing. Companion checks compare the clock with a visit's scheduled
 * start or end plus payer tolerances, and the instance methods pick a fragment to push from the
 * state in the shared VisitServiceViewModel. openVisitScreen passes a visit that matches the view
 * model's visit to openVisitScreenForLocalVisit, which resumes services or goes to the signature,
 * summary or details screen. VisitAlreadyVerifiedDialog reports a visit completed or removed
 * elsewhere and calls back its target on OK.
 */
package com.renvator.evv.managers

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.fragments.BaseFragment
import com.renvator.evv.fragments.PatientSignatureFragment
import com.renvator.evv.fragments.QuestionAnswerVisitFragment
import com.renvator.evv.fragments.VisitDetailsFragment
import com.renvator.evv.fragments.VisitStartedFragment
import com.renvator.evv.fragments.VisitSummaryFragment
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

class VisitHelper {

	companion object {
		/**
		 * Late only when the payer sets a positive start-late allowance and now is past the
		 * scheduled start plus it; with no payer or 0 the result is always false. Example: 15
		 * gives 15*60*1000 = 900000 ms, so a 9:00 start is late from just after 9:15.
		 */
		fun isVisitLate(visit: Visit): Boolean {
			val lateStartAllowance: Long = (visit.payer?.visitStartLateTime ?: 0) * 60 * 1000L

			val now = System.currentTimeMillis()
			val startTime = visit.scheduledStartTime.time

			return lateStartAllowance > 0 && now > startTime + lateStartAllowance
		}

		/**
		 * Three-way result: true when now is before start minus the early tolerance, false when
		 * after start plus the late tolerance, and null inside that window or when the matching
		 * tolerance is 0. Example: early 10, late 15, start 9:00 gives true at 8:45, null at 8:55
		 * and false at 9:20.
		 */
		fun isVisitStartedEarly(visit: Visit): Boolean? {
			val earlyStartAllowance: Long = visit.payerConfig.earlyStartToleranceInMinutes * 60 * 1000L
			val lateStartAllowance: Long = visit.payerConfig.lateStartToleranceInMinutes * 60 * 1000L

			val now = System.currentTimeMillis()
			val startTime = visit.scheduledStartTime.time

			return when {
				earlyStartAllowance > 0 && now < startTime - earlyStartAllowance -> true
				lateStartAllowance > 0 && now > startTime + lateStartAllowance -> false
				else -> null
			}
		}

		/**
		 * Same three-way rule as isVisitStartedEarly, measured against the scheduled end time with
		 * the payer config's start tolerances.
		 */
		fun isVisitEndedEarly(visit: Visit): Boolean? {
			val earlyEndAllowance: Long = visit.payerConfig.earlyStartToleranceInMinutes * 60 * 1000L
			val lateEndAllowance: Long = visit.payerConfig.lateStartToleranceInMinutes * 60 * 1000L

			val now = System.currentTimeMillis()
			val endTime = visit.scheduledEndTime.time

			return when {
				earlyEndAllowance > 0 && now < endTime - earlyEndAllowance -> true
				lateEndAllowance > 0 && now > endTime + lateEndAllowance -> false
				else -> null
			}
		}
	}

	// Visit Already Verified Dialog

	interface OnVisitAlreadyVerifiedDialogDismissListener {
		fun onVisitAlreadyVerifiedDialogDismiss(visitId: String?)
	}

	class VisitAlreadyVerifiedDialog : DialogFragment() {

		override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
			// A null visit gets the same title and message as a removed visit.
			val visit: Visit? = requireArguments().getParcelable(KEY_VISIT)
			@StringRes val titleRes: Int
			@StringRes val messageRes: Int
			if (visit == null) {
				titleRes = R.string.text_visit_removed
				messageRes = R.string.message_visit_cancelled_remotely
			} else {
				messageRes = if (visit.isCompleted) {
					R.string.message_visit_completed_remotely
				} else {
					R.string.message_visit_cancelled_remotely
				}
				titleRes = if (visit.isCompleted) {
					R.string.text_visit_completed
				} else {
					R.string.text_visit_removed
				}
			}
			return AlertDialog.Builder(requireActivity())
				.setTitle(titleRes)
				.setMessage(messageRes)
				.setPositiveButton(android.R.string.ok) { di, _ ->
					di.dismiss()
					// The target is the fragment given to show, and it is notified only if it
					// implements the listener; the id is null when no visit was passed.
					val listener = (targetFragment as? OnVisitAlreadyVerifiedDialogDismissListener)
					listener?.onVisitAlreadyVerifiedDialogDismiss(visit?.id)
				}
				.create().apply {
					// Back and outside touches cannot dismiss the dialog, so OK is the only way
					// out and the only path that notifies the target.
					this@VisitAlreadyVerifiedDialog.isCancelable = false
					setCanceledOnTouchOutside(false)
				}
		}

		companion object {
			private const val KEY_VISIT = "visit"

			fun show(target: Fragment, visit: Visit?) {
				val fragmentManager = target.fragmentManager
				// Without a fragment manager the dialog is not shown at all.
				if (fragmentManager != null) {
					VisitAlreadyVerifiedDialog().apply {
						arguments = Bundle().apply {
							putParcelable(KEY_VISIT, visit)
						}
						setTargetFragment(target, 0)
						show(fragmentManager, null)
					}
				}
			}

		}
	}

	fun showVisitAlreadyVerifiedDialog(target: Fragment, visit: Visit?) {
		VisitAlreadyVerifiedDialog.show(target, visit)
	}

	fun openVisitScreenForLocalVisit(target: BaseFragment, visit: Visit?, context: Context) {
		val serviceViewModel = target.getViewModel(VisitServiceViewModel::class.java)
		if (visit == null || visit.status != "") {
			// Services still running go back to the started screen. After checkout with no missing
			// time and nothing to adjust, the flow goes to the signature; otherwise it goes to the
			// summary.
			val fragment: Fragment = when {
				!serviceViewModel.servicesEnded -> VisitStartedFragment()
				serviceViewModel.isServicesCheckout && !serviceViewModel.servicesHaveMissingTime() && !serviceViewModel.thereIsTimeDifferenceToApply() ->
					PatientSignatureFragment()
				else -> VisitSummaryFragment()
			}
			// A true or null haveQuestionnaire pushes the questionnaire before the signature; only
			// false skips it.
			if (fragment is PatientSignatureFragment && serviceViewModel.haveQuestionnaire != false)
				target.push(QuestionAnswerVisitFragment(), startFragment = false)
			target.push(fragment)
		} else {
			// Resets the shared service state before showing details for this visit.
			serviceViewModel.reset(context)
			target.push(VisitDetailsFragment.newInstance(visit))
		}
	}

	fun removeVisitFromLocalStorageIfNeeded(fragment: Fragment, context: Context) {
		val serviceViewModel = fragment.getViewModel(VisitServiceViewModel::class.java)
		// Does nothing when the view model holds no visit.
		serviceViewModel.visit?.let { visit ->
			val visitId = visit.id
			serviceViewModel.reset(context)
			// requireContext throws when the fragment is detached, so the undo-start update is
			// sent only while a context exists; the local reset above happens either way.
			if (fragment.context != null) {
				begin {
					Cloud2.VisitRepository.updateVisit(fragment.requireContext(), UpdateVisitParameter(visitId, isUndoStart = true))
				}.end()
			}
		}
	}

	fun openVisitScreen(base: BaseFragment, visit: Visit, context: Context) {
		val visitForActiveServices = base.getViewModel(VisitServiceViewModel::class.java).visit
		// Only the visit whose services the view model holds resumes its in-progress flow; any
		// other visit opens its details and leaves that state untouched.
		if (visitForActiveServices?.id == visit.id)
			openVisitScreenForLocalVisit(base, visit, context)
		else
			base.push(VisitDetailsFragment.newInstance(visit))
	}
}
