/*
 * Shows one care recipient's details, or a list of recipients, in a Compose view. The recipients
 * come from the fragment arguments and are loaded into a PatientViewModel. LiveData observers on
 * that view model turn user actions into navigation, a phone dial or a map intent, and they keep
 * localPatient pointing at the current selection. The new-visit menu item is created in
 * onCreateOptionsMenu, but the allowedVisitCreation observer also sets its visibility, so either
 * one may run first. Below API 33, opening a document can need a storage permission request, and
 * the permission result reopens the document saved in selectedItem.
 */
package com.renvator.evv.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.renvator.evv.R
import com.renvator.evv.composables.recipient.RecipientDetails
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Address
import com.renvator.evv.models.Document
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.enums.Role
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.PatientViewModel
import java.util.Locale

class PatientFragment : BaseFragment() {
    var recipientTerminology: String? = null

    /**
     * Set in onCreateView from the arguments and replaced whenever recipientSelected emits, so the
     * visits, call, map and new-visit actions all target the current selection.
     */
    lateinit var localPatient: Patient
    /**
     * Holds the document that was waiting on the storage permission; the openDocument observer
     * assigns it before requestPermissions, and onRequestPermissionsResult reads it back.
     */
    private lateinit var selectedItem: Document

    private lateinit var newVisitMenuItem: MenuItem
    /**
     * Last value from allowedVisitCreation; it starts as true, so for non-recipient roles the menu
     * item shows until the view model reports otherwise.
     */
    private var allowVisit = true
    /**
     * True for the single-patient factory and false for the list factory; when false, the
     * new-visit item is always hidden.
     */
    var comesFromRecipientView = true

    override fun getTitle(context: Context): String = ""

    companion object {
        private const val KEY_PATIENT = "patient"
        private const val KEY_PATIENTS = "patients"
        private const val KEY_COMES_RECIPIENTS_VIEW = "comesFromRecipientView"
        private const val REQUEST_STORAGE_PERMISSION = 1

        fun newInstance(patient: Patient): PatientFragment = PatientFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_PATIENT, patient)
                putParcelable(KEY_PATIENTS, null)
                putBoolean(KEY_COMES_RECIPIENTS_VIEW, true)
            }
        }


        /**
         * onCreateView takes first() of this list as the initial patient, so the list must not be
         * empty or first() throws NoSuchElementException.
         */
        fun newInstance(patients: List<Patient>): PatientFragment = PatientFragment().apply {
            arguments = Bundle().apply {
                putParcelable(KEY_PATIENT, null)
                putParcelableArrayList(KEY_PATIENTS, ArrayList(patients))
                putBoolean(KEY_COMES_RECIPIENTS_VIEW, false)
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is never called and newVisitMenuItem is never
        // assigned.
        setHasOptionsMenu(true)

        requireArguments().getParcelable<Patient>(KEY_PATIENT)
        requireArguments().getParcelableArrayList<Patient>(KEY_PATIENTS)
        requireArguments().getBoolean(KEY_COMES_RECIPIENTS_VIEW, true)

    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val customView = inflater.inflate(R.layout.fragment_patient, container, false)
        val viewModel = this.getViewModel<PatientViewModel>()
        comesFromRecipientView = requireArguments().getBoolean(KEY_COMES_RECIPIENTS_VIEW, true)
        val patient = requireArguments().getParcelable<Patient>(KEY_PATIENT)
        val patients = requireArguments().getParcelableArrayList<Patient>(KEY_PATIENTS)

        // Each mode requires its own argument; the !! throws if the single-patient mode has no
        // patient or the list mode has no list.
        localPatient = if (comesFromRecipientView) {
            patient!!
        } else {
            patients?.first()!!
        }

        recipientTerminology = AccountManager.shared(requireContext()).recipientTerminology()

        val composeView = customView.findViewById<ComposeView>(R.id.compose_view_patient_details)
        viewModel.resetPatient()

        observeViewModel(viewModel)

        // Not coming from the recipient view always hides the item; otherwise the item shows
        // exactly when visit creation is allowed.
        viewModel.allowedVisitCreation.observe(viewLifecycleOwner) {
            allowVisit = it
            try {
                if (!comesFromRecipientView) {
                    newVisitMenuItem.isVisible = false
                } else newVisitMenuItem.isVisible = allowVisit
            } catch (e: Exception) {
                Log.e("MENU ITEM", "DOESN'T EXIST")
            }
        }

        viewModel.goToScheduledVisits.observe(viewLifecycleOwner) { _ ->
            push(VisitsFragment.newInstance(localPatient))
        }
        viewModel.callAction.observe(viewLifecycleOwner) {
            it?.let { number ->
                openDial(localPatient.id, number)
            }
        }

        viewModel.openAddressAction.observe(viewLifecycleOwner) {
            it?.let { address ->
                openAddress(localPatient.fullName, address)
            }
        }

        viewModel.openDocument.observe(viewLifecycleOwner) { document ->
            document?.let {
                selectedItem = it;
                // On API 33 and up the document opens with no storage check; below that, a missing
                // READ_EXTERNAL_STORAGE triggers a request for both read and write, and the answer
                // arrives in onRequestPermissionsResult under REQUEST_STORAGE_PERMISSION.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    showDocument(it)
                } else if (ContextCompat.checkSelfPermission(
                        requireActivity(),
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE
                        ), REQUEST_STORAGE_PERMISSION
                    )
                } else {
                    showDocument(it)
                }
            }
        }

        // The view model is reloaded only when the id changes, so reselecting the same recipient
        // does not reload; localPatient is replaced in both cases.
        viewModel.recipientSelected.observe(viewLifecycleOwner) { recipient ->
            recipient?.let { _ ->
                if (localPatient.id != recipient.id) {
                    //Loading viewModel with recipient
                    viewModel.load(requireContext(), recipient)
                }
                localPatient = recipient
            }
        }

        viewModel.itsLoading.observe(viewLifecycleOwner) { isLoading ->
            if (isLoading) {
                showProgress(getString(R.string.spinner_loading))
            } else hideProgress()
        }

        //Loading viewModel with the single recipient or the recipient list
        if (comesFromRecipientView) {
            // All observers are registered before this call; the load overload used depends on the
            // mode, either the single patient or the whole list.
            viewModel.load(requireContext(), patient!!)
        } else {
            viewModel.load(requireContext(), patients!!)
        }


        composeView.setContent {
            AppTheme {
                RecipientDetails(
                    localPatient,
                    comesFromRecipientView,
                    patients,
                    viewModel,
                    AccountManager.shared(applicationContext),
                    recipientTerminology
                )
            }
        }
        return customView
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        // If the permission is denied, or the request code differs, nothing happens and no message
        // is shown.
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Results follow request order, so the READ_EXTERNAL_STORAGE result is found at its
            // position in permissions.
            val readIndex = permissions.indexOf(Manifest.permission.READ_EXTERNAL_STORAGE)
            if (readIndex >= 0 && readIndex < grantResults.size && grantResults[readIndex] == PackageManager.PERMISSION_GRANTED) {
                // selectedItem was assigned in the openDocument observer just before the request
                // was made.
                showDocument(selectedItem)
            }
        }
    }

    private fun showDocument(item: Document) {
        push(DocumentViewerFragment.newInstance(item))
    }

    /**
     * Visibility is set in steps: hidden by default, hidden for the Recipient role, otherwise
     * allowVisit, and finally hidden when not coming from the recipient view, which overrides the
     * earlier steps.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_new_visit, menu)
        newVisitMenuItem = menu.findItem(R.id.recipientdetails_addvisit_button)
        // Taps on a custom action view do not reach onOptionsItemSelected, so the click is routed
        // by hand to onOptionsItemSelectedFragment.
        newVisitMenuItem.actionView?.setOnClickListener { onOptionsItemSelectedFragment(newVisitMenuItem) }
        newVisitMenuItem.isVisible = false
        // Role.valueOf throws IllegalArgumentException if the stored role string matches no Role
        // constant.
        if (Role.valueOf(UiTypeHelper.getCurrentRole(requireContext())) == Role.Recipient) {
            newVisitMenuItem.isVisible = false
        } else {
            newVisitMenuItem.isVisible = allowVisit ;
        }
        newVisitMenuItem.actionView?.let { view ->
            ViewCompat.setAccessibilityDelegate(view, object : AccessibilityDelegateCompat() {
                override fun onInitializeAccessibilityNodeInfo(
                    host: View,
                    info: AccessibilityNodeInfoCompat
                ) {
                    super.onInitializeAccessibilityNodeInfo(host, info)
                    // Makes accessibility services announce the action view with the
                    // voiceover_button role description.
                    info.roleDescription = applicationContext.getString(R.string.voiceover_button)
                }
            })
        }
        if (!comesFromRecipientView) {
            newVisitMenuItem.isVisible = false
        }

    }

    /**
     * Returns true only for the add-visit item, after pushing NewVisitFragment for the current
     * localPatient.
     */
    private fun onOptionsItemSelectedFragment(item: MenuItem): Boolean = when (item.itemId) {
        R.id.recipientdetails_addvisit_button -> {
            push(NewVisitFragment.newInstance(localPatient))
            true
        }
        else -> false
    }

    override fun onResume() {
        super.onResume()
        // When a recipient terminology is set, it is passed to Terminology.apply together with the
        // default title; otherwise the plain title is used.
        recipientTerminology?.let {
            activity?.title = Terminology.apply(it, getString(R.string.title_recipient_details))
        } ?: run {
            activity?.title = getString(R.string.title_recipient_details)
        }
    }

    override fun onDestroyView() {
        newVisitMenuItem!!.isVisible = false
        // Invalidating makes the activity rebuild its options menu once this view is gone.
        requireActivity().invalidateOptionsMenu()
        super.onDestroyView()
    }

    private fun openAddress(name: String, address: Address) {
        // A missing coordinate counts as 0.0, and both values being 0.0 is treated as having no
        // location, so the address description is used instead.
        val latitude = address.coordinate?.latitude ?: 0.0
        val longitude = address.coordinate?.longitude ?: 0.0

        val fullAddress =
            if (latitude != 0.0 || longitude != 0.0)
                // For example, latitude 40.5, longitude -73.25 and name Home give
                // "40.500000,-73.250000(Home)"; Locale.US keeps a dot as the decimal separator.
                String.format(Locale.US, "%1\$f,%2\$f(%3\$s)", latitude, longitude, name)
            else
                address.description

        // With the example above the URI becomes
        // "geo:40.500000,-73.250000?q=40.500000,-73.250000(Home)"; without coordinates it is
        // "geo:0.000000,0.000000?q=" followed by the description.
        val formattedAddress = String.format(
            Locale.US,
            "geo:%1\$f,%2\$f?q=%3\$s",
            latitude,
            longitude,
            fullAddress
        )
        val uri = Uri.parse(formattedAddress)
        val mapIntent = Intent(Intent.ACTION_VIEW, uri).apply {
            // Limiting the intent to this package means startActivity throws when that app is
            // missing, and the catch below then shows the install-maps error.
            setPackage("com.google.android.apps.maps")
        }
        try {
            startActivity(mapIntent)
        } catch (e: Exception) {
            // The error is shown only while the fragment is still attached to an activity.
            activity?.let {
                MessageBox.showError(
                    requireActivity(),
                    getString(R.string.message_install_maps),
                    getString(R.string.message_maps_not_found)
                )
            }
        }
    }

    private fun openDial(patientId: String, phoneNumber: String) {
        // The analytics event, carrying the patient id and the number, is sent before the dialer
        // opens.
        GATracker.default.send(Events.View.callPatient(patientId, phoneNumber))
        Utils.openDial(requireActivity(), phoneNumber)
    }
}
