/*
 * Cancels a visit on a Compose screen hosted in a fragment. newInstance puts the Visit in the
 * arguments, and onCreate and onCreateView both read it back. onCreate builds the edit-note menu
 * from the visit's patients, id and provider id. onCreateView seeds CancelVisitViewModel with the
 * visit, draws the CancelVisit composable and watches for the cancel result, which leaves the
 * screen. The notes menu shows or hides based on the payer config and is always hidden when the
 * view is destroyed.
 */
package com.renvator.evv.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import com.renvator.evv.R
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.composables.visit.missed_visits_reporting.CancelVisit
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.EditNoteMenu
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.CancelVisitViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

class CancelVisitFragment : BaseFragment() {

    private lateinit var editNoteMenu: EditNoteMenu
    override fun getTitle(context: Context): String {
        return context.getString(R.string.title_cancel_visit)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // The arguments must hold a Visit under KEY_VISIT, which newInstance puts there; if it is
        // missing, the !! throws.
        val visit = requireArguments().getParcelable<Visit>(KEY_VISIT)!!
        editNoteMenu = EditNoteMenu(
            this,
            visit.patients,
            visit.id,
            visit.provider.id
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_cancel_visit, container, false)
        val context = view.context

        val cancelVisitViewModel = getViewModel(CancelVisitViewModel::class.java)
        val visit = requireArguments().getParcelable<Visit>(KEY_VISIT)!!
        // visit.value is set before anything else, so the composable's visit.value!! and the
        // payer-config check further down find it non-null.
        cancelVisitViewModel.run {
            this.visit.value = visit
            resetMissedVisitReportingFields()
            loadForm(context, visit)
        }
        view.findViewById<ComposeView>(R.id.compose_view_cancel_visit).apply {
            setContent {
                AppTheme {
                    CancelVisit(cancelVisitViewModel.visit.value!!, cancelVisitViewModel)
                }
            }
        }
        observeViewModel(cancelVisitViewModel)
        observeBaseVisitViewModel(context, cancelVisitViewModel)

        // A non-null emission refreshes that visit by its id in VisitsViewModel; popToRoot runs on
        // every emission, null included.
        cancelVisitViewModel.visitCancelledAction.observe(viewLifecycleOwner) {
            if (it != null) {
                getViewModel(VisitsViewModel::class.java).refreshCreatedOrStartedOrCancelledVisit(
                    requireContext(),
                    it.id)
            }
            popToRoot()
        }

        // The notes menu is shown only when the visit's payer config allows notes capture.
        if (cancelVisitViewModel.visit.value!!.payerConfig.allowNotesCapture) editNoteMenu.show()
        else editNoteMenu.hide()

        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        editNoteMenu.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // editNoteMenu gets the item first; super handles it only when editNoteMenu returns false.
        return editNoteMenu.onOptionsItemSelected(item) || super.onOptionsItemSelected(item)
    }

    override fun onDestroyView() {
        editNoteMenu.hide()
        super.onDestroyView()
    }

    companion object {
        private const val KEY_VISIT = "visit"
        /**
         * The visit goes into the arguments bundle, so onCreate and onCreateView can read it.
         */
        fun newInstance(visit: Visit): CancelVisitFragment {
            val cancelVisitFragment = CancelVisitFragment()
            val args = Bundle()
            args.putParcelable(KEY_VISIT, visit)
            cancelVisitFragment.arguments = args

            return cancelVisitFragment
        }
    }
}
