/*
 * Builds a new visit from a form laid out in an ExpandableListView. The header holds the pickers,
 * the groups are services with their tasks as children, and the footer holds the two submit
 * buttons. Choices cascade in a fixed order: a provider loads payers, a payer loads services and
 * addresses, and each earlier change resets what follows. NewVisitViewModel keeps the selections
 * and a set of valid inputs, and reports loads through one-shot LiveData actions that each
 * observer handles and sets back to null. Submitting builds a CreateNewVisitParameter, saves any
 * new address, validates, checks prior authorizations when the provider needs them, and creates
 * the visit. With start requested, the visit is read back into the shared VisitDetailsViewModel
 * and started.
 */
package com.renvator.evv.fragments

import android.app.DatePickerDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.fragment.app.FragmentActivity
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.databinding.FooterNewVisitBinding
import com.renvator.evv.databinding.FragmentNewVistBinding
import com.renvator.evv.databinding.HeaderNewVisitBinding
import com.renvator.evv.fragments.interfaces.VisitNoteInterface
import com.renvator.evv.fragments.newvisit.RecipientsContainer
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.Address
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Payer
import com.renvator.evv.models.Provider
import com.renvator.evv.models.Section
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.ValidationMessage
import com.renvator.evv.models.VarPair
import com.renvator.evv.models.parameters.PhysicianParameter
import com.renvator.evv.utils.AppSpinner
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.VisitValidationDialog
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.utils.getViewModelOfScope
import com.renvator.evv.utils.views.IntervalTimePickerDialogFactory
import com.renvator.evv.viewmodels.NewVisitViewModel
import com.renvator.evv.viewmodels.NewVisitViewModel.VisitDate
import com.renvator.evv.viewmodels.NewVisitViewModel.VisitTime
import com.renvator.evv.viewmodels.SearchRecipientPhysicianViewModel
import com.renvator.evv.viewmodels.VisitDetailsViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import com.renvator.evv.viewmodels.VisitsViewModel
import java.util.Calendar
import java.util.Date
import java.util.TimeZone
import kotlin.jvm.internal.Ref

/**
 * Schedules a new visit for the recipient it was opened with: provider, payer, recipients with
 * their physicians and prior authorizations, start and end address (a new one through the place
 * search), dates and times, services and tasks. Submit creates the visit; Submit and start then
 * starts it the way the visit details screen does.
 */
class NewVisitFragment : VisitStartBaseFragment(), VisitNoteInterface, VisitValidationDialog.Listener {

    /**
     * Thrown while building the visit when a required value is missing; the message is shown to
     * the user (NewActivityFragment catches it the same way).
     */
    class RequiredParamException(override val message: String) : Exception(message)

    /**
     * Readable from outside but assigned only in onCreateView, so it must not be read before the
     * view has been created.
     */
    lateinit var newVisitModel: NewVisitViewModel
        private set
    lateinit var searchRecipientViewModel: SearchRecipientPhysicianViewModel
        private set
    private lateinit var visitEventsViewModel: VisitEventsViewModel

    private lateinit var binding: FragmentNewVistBinding
    private lateinit var header: HeaderNewVisitBinding
    private lateinit var footer: FooterNewVisitBinding

    /**
     * Set per provider in onProviderSelected. When true, services are not loaded for the payer,
     * every recipient needs prior authorizations, and the prior-authorization checks run.
     */
    private var isScheduledWithAuthorization = false
    /**
     * Remembered from the button that was pressed, and read later when visitCreated fires after
     * validation and creation.
     */
    private var startAfterCreating = false

    override fun getTitle(context: Context): String = context.getString(R.string.label_new_visit)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val act = requireActivity()
        // The non-null assertion requires the fragment to be created through newInstance.
        val patient = requireArguments().getParcelable<Patient>(KEY_PATIENT)!!

        // The form's own models live with this screen; the start models are shared with the other
        // visit screens, as in VisitDetailsFragment.
        newVisitModel = getViewModelOfScope(this, NewVisitViewModel::class.java)
        searchRecipientViewModel = getViewModelOfScope(this, SearchRecipientPhysicianViewModel::class.java)
        // modelDetails and visitServiceViewModel are inherited fields that the start flow uses, so
        // they must be set before observeStartOfVisit runs.
        modelDetails = getViewModel(this, VisitDetailsViewModel::class.java)
        visitServiceViewModel = getViewModel(this, VisitServiceViewModel::class.java)
        // setLocationNoteText and setVarianceReasonNoteText write into this same service model, so
        // the start flow sees those notes through the link made here.
        modelDetails.visitServiceViewModel = visitServiceViewModel
        visitEventsViewModel = getViewModel(this, VisitEventsViewModel::class.java)

        binding = FragmentNewVistBinding.inflate(inflater, container, false)
        // Header and footer are inflated against the list but not attached, so their layout params
        // suit the list; addHeaderView and addFooterView attach them.
        header = HeaderNewVisitBinding.inflate(inflater, binding.list, false)
        footer = FooterNewVisitBinding.inflate(inflater, binding.list, false)

        // The form is the list's header and the buttons its footer; the services and their tasks
        // are the groups and children in between.
        binding.list.addHeaderView(header.root, null, false)
        binding.list.addFooterView(footer.root, null, false)
        // No default expand arrow is drawn beside the service groups.
        binding.list.setGroupIndicator(null)
        // The adapter lives in the view model and outlives this view, so it is given the current
        // activity each time the view is built.
        newVisitModel.serviceInfoAdapter.context = act
        binding.list.setAdapter(newVisitModel.serviceInfoAdapter)

        // The new-address form is Compose content inside the layout, and it is handed this
        // fragment.
        binding.composeViewVisitNewAddress.setContent {
            AppTheme {
                NewAddressFormContent(this@NewVisitFragment).invoke()
            }
        }

        setupRecipients(patient)
        setupSpinners()
        setupDatesAndTimes()

        // Every hint label is marked required. applyTerminology marks hint1 and hint3 again after
        // replacing their text.
        listOf(header.hint1, header.hint2, header.hint3, header.hint4, header.hint5, header.hint6,
            header.hint7, header.hint8, header.hint9, header.hint10).forEach { setRequiredTo(it) }

        footer.buttonSubmit.setOnClickListener { submitVisit(false) }
        footer.buttonSubmitAndStart.setOnClickListener { submitVisit(true) }

        observeViewModel(newVisitModel)
        observeNewVisitModel()
        observeStartOfVisit(act)

        // Loading starts only after every observer is attached. Everything else on the form
        // follows from the provider that gets chosen.
        newVisitModel.loadProviders(act, patient.id)

        return binding.root
    }

    //region Recipients

    private fun setupRecipients(patient: Patient) {
        // The recipient the screen was opened for is the first, non-removable one.
        if (searchRecipientViewModel.recipientPhysicianPair.first == null) {
            // When the view is rebuilt, the model already holds the first recipient, and that
            // recipient is kept along with any physician chosen for it.
            searchRecipientViewModel.recipientPhysicianPair = VarPair(patient, null)
        }
        // The groups register themselves again when they are built.
        searchRecipientViewModel.reset()
        header.llRecipientPhysician.setNewVisitViewModel(newVisitModel)
        header.llRecipientPhysician.setSearchViewModel(searchRecipientViewModel)
        header.llRecipientPhysician.setListener(object : RecipientsContainer.OnRecipientContainerListener {
            override fun onRemoveRecipient(recipientId: String?) {
                // A removed group with no recipient has no addresses to drop, but payers are
                // reloaded either way.
                if (recipientId != null) newVisitModel.removeRecipientAddresses(recipientId)
                onRecipientsChanged()
            }
        })

        header.btnAddRecipient.setOnClickListener {
            // A new group starts with no recipient and no physician; the search fills them in.
            header.llRecipientPhysician.addNewRecipientPhysicianViewGroup(VarPair(null, null))
        }

        // A handled action is set back to null, which calls this observer again with null, hence
        // the null check. It also keeps the same event from being handled twice.
        searchRecipientViewModel.recipientSelectedAction.observe(viewLifecycleOwner) {
            if (it != null) {
                onRecipientsChanged()
                searchRecipientViewModel.recipientSelectedAction.value = null
            }
        }
    }

    /**
     * Payers and addresses are looked up for all the recipients, so both are loaded again.
     */
    private fun onRecipientsChanged() {
        // Nothing is reloaded before a real provider is chosen; the blank hint provider has an
        // empty id.
        val provider = newVisitModel.selectedProvider.value ?: return
        if (provider.id.isEmpty()) return
        resetPayers()
        // Payers are requested for the ids of every selected recipient, the first one included.
        newVisitModel.loadPayer(requireActivity(), provider.id, searchRecipientViewModel.allSelectedRecipients().map { it.id })
    }

    //endregion

    //region Provider, payer and addresses

    private fun setupSpinners() {
        // If the drawable cannot be loaded, the spinners keep their default dropdown background.
        val dropdownBackground = AppCompatResources.getDrawable(applicationContext, R.drawable.background_spinner_new)
        listOf(header.spinnerProvider to header.hint1, header.spinnerPayer to header.hint2,
            header.spinnerStartAddress to header.hint5, header.spinnerEndAddress to header.hint10).forEach { (spinner, hint) ->
            if (dropdownBackground != null) spinner.setDropdownBackgroundResource(dropdownBackground)
            // Each spinner takes its hint label's text as its description while nothing is chosen.
            spinner.setDefaultContentDescription(hint.text.toString())
        }

        header.spinnerProvider.setOnItemSelectedListener(object : NewActivityFragment.OnItemSelectedListener() {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // The blank hint entry has an empty id and selects nothing.
                val provider = adapterView!!.adapter.getItem(i) as Provider
                // The check also skips the provider already chosen, so the spinner reporting the
                // same selection again does not reset the payers and addresses.
                if (provider.id.isNotEmpty() && provider.id != newVisitModel.selectedProvider.value?.id) {
                    onProviderSelected(provider)
                }
            }
        })
        header.spinnerPayer.setOnItemSelectedListener(object : NewActivityFragment.OnItemSelectedListener() {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                val payer = adapterView!!.adapter.getItem(i) as Payer
                // As with providers, the blank hint and the payer already chosen are ignored.
                // onPayerSelected is therefore called directly after a payer has been chosen
                // automatically.
                if (payer.id.isNotEmpty() && payer.id != newVisitModel.selectedPayer?.id) {
                    onPayerSelected(payer)
                }
            }
        })
        header.spinnerStartAddress.setOnItemSelectedListener(object : NewActivityFragment.OnItemSelectedListener() {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                // Every pick is passed on, including the hint entry and the add-new option;
                // onStartAddressSelected sorts these out.
                onStartAddressSelected(adapterView!!.adapter.getItem(i) as Address)
            }
        })
        header.spinnerEndAddress.setOnItemSelectedListener(object : NewActivityFragment.OnItemSelectedListener() {
            override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long) {
                onEndAddressSelected(adapterView!!.adapter.getItem(i) as Address)
            }
        })

        // A tap on a spinner that has nothing to offer yet says what must be chosen first.
        header.spinnerPayer.setOnClickListener { checkBy { requireProvider() } }
        // checkBy shows the first requirement that is missing as an error; when provider and payer
        // are both set, nothing is shown.
        header.spinnerStartAddress.setOnClickListener { checkBy { requireProvider(); requirePayer() } }
        header.spinnerEndAddress.setOnClickListener { checkBy { requireProvider(); requirePayer() } }
    }

    private fun onProviderSelected(provider: Provider) {
        val act = requireActivity()
        // The provider is stored first, so requireProvider and onRecipientsChanged see it during
        // the rest of this method.
        newVisitModel.selectedProvider.value = provider
        newVisitModel.addToValidInputs(NewVisitViewModel.PROVIDER)
        // The provider's skin is saved in the settings and loaded, and applyTerminology then
        // relabels the form.
        Settings.shared(act).currentSkin = provider.skin
        newVisitModel.loadSkins(act, provider.skin ?: "")
        applyTerminology()

        // Whether prior authorization applies is decided per provider from the account.
        isScheduledWithAuthorization = AccountManager.shared(act).isVisitScheduledWithAuthorization(provider.id)
        // Additional recipients were searched for the previous provider.
        searchRecipientViewModel.resetRecipients()
        searchRecipientViewModel.providerId.value = provider.id
        // The recipient groups are rebuilt with or without prior-authorization selection to match
        // the new provider.
        header.llRecipientPhysician.resetRecipientGroups(isScheduledWithAuthorization)
        // Visits scheduled with prior authorization take their services from the authorizations.
        header.hint4.visibility = if (isScheduledWithAuthorization) View.GONE else View.VISIBLE
        header.labelServiceName.visibility = header.hint4.visibility

        resetPayers()
        newVisitModel.loadPayer(act, provider.id, searchRecipientViewModel.allSelectedRecipients().map { it.id })
    }

    private fun resetPayers() {
        // Clearing the payer also clears both addresses through resetAddresses, and drops the
        // payer from the valid inputs so the form no longer counts as complete.
        newVisitModel.resetPayers()
        newVisitModel.removeFromValidInputs(NewVisitViewModel.PAYER)
        searchRecipientViewModel.payerId.value = ""
        header.spinnerPayer.reset()
        resetAddresses()
    }

    private fun onPayerSelected(payer: Payer) {
        val act = requireActivity()
        // A payer picked without a provider is ignored.
        val provider = newVisitModel.selectedProvider.value ?: return
        newVisitModel.selectedPayer = payer
        newVisitModel.addToValidInputs(NewVisitViewModel.PAYER)
        searchRecipientViewModel.payerId.value = payer.id

        // Services of the previous payer are cleared before any new load. With prior
        // authorization, the list stays empty here.
        newVisitModel.resetServicesAndCancelJob()
        if (!isScheduledWithAuthorization) {
            newVisitModel.loadServices(act, provider.id, payer.id)
        }
        // The "add new address" and "unknown address" options depend on the payer.
        resetAddresses()
        // Addresses are loaded for all selected recipients; a single load fills both the start and
        // the end spinner.
        newVisitModel.loadStartAddress(act, searchRecipientViewModel.allSelectedRecipients())
    }

    private fun resetAddresses() {
        // Both address lists, the cached addresses and both valid flags are cleared, and the
        // spinners are reset so no stale choice stays on show.
        newVisitModel.resetStartAddresses()
        newVisitModel.resetEndAddresses()
        newVisitModel.resetAddressesInMemory()
        newVisitModel.removeFromValidInputs(NewVisitViewModel.START_ADDRESS)
        newVisitModel.removeFromValidInputs(NewVisitViewModel.END_ADDRESS)
        header.spinnerStartAddress.reset()
        header.spinnerEndAddress.reset()
    }

    // The custom address of one side is not offered on the other side.
    private fun startAddresses() = newVisitModel.addresses.filterNot { it.isNewEndAddress }.distinct()

    /**
     * distinct removes repeated entries by Address equality, so an address listed more than once
     * appears only once.
     */
    private fun endAddresses() = newVisitModel.addresses.filterNot { it.isNewStartAddress }.distinct()

    private fun showAddresses(spinner: AppSpinner, addresses: List<Address>, selected: Address?) {
        // A blank address is appended as the hint entry, after the real ones.
        spinner.setAdapter(createHintAdapter(addresses + Address.EMPTY_ADDRESS.copy(address = "")))
        // Example: with three addresses and the selected one not among them, indexOf gives -1, so
        // position 3, the hint, is shown.
        val position = if (selected != null) addresses.indexOf(selected) else -1
        // The hint entry sits at position addresses.size.
        spinner.setSelection(if (position >= 0) position else addresses.size)
    }

    private fun onStartAddressSelected(address: Address) {
        // The hint entry changes nothing.
        if (address.isEmpty) return
        if (address.isNew) {
            // The option opens the new-address form; the spinner goes back to the current choice
            // until an address is added.
            showAddresses(header.spinnerStartAddress, startAddresses(), newVisitModel.selectedStartAddress)
            begin { setStartAddressFromCurrentLocation() }.end()
            return
        }
        // Any other address becomes the start address and counts as a valid input.
        newVisitModel.selectedStartAddress = address
        newVisitModel.addToValidInputs(NewVisitViewModel.START_ADDRESS)
    }

    private fun onEndAddressSelected(address: Address) {
        if (address.isEmpty) return
        if (address.isNew) {
            showAddresses(header.spinnerEndAddress, endAddresses(), newVisitModel.selectedEndAddress)
            // The end side opens the new-address form through EndAddressSelectedAction rather than
            // the current location.
            begin { EndAddressSelectedAction(this@NewVisitFragment).run() }.end()
            return
        }
        newVisitModel.selectedEndAddress = address
        newVisitModel.addToValidInputs(NewVisitViewModel.END_ADDRESS)
    }

    private fun applyTerminology() {
        // Without terminology, the labels keep their default texts.
        val terminology = newVisitModel.terminology ?: return
        terminology.provider?.let { setRequiredLabel(header.hint1, it) }
        (AccountManager.shared(requireContext()).recipientTerminology() ?: terminology.recipient)?.let {
            setRequiredLabel(header.hint3, it)
        }
        terminology.recipientAdd?.let { header.btnAddRecipient.text = it }
    }

    private fun setRequiredLabel(textView: TextView, text: String) {
        textView.text = text
        setRequiredTo(textView)
    }

    /**
     * The closed spinner uses the padded item layout and the open list the unpadded one.
     */
    private fun createHintAdapter(list: List<Any>): AppSpinner.HintAdapter {
        val adapter = AppSpinner.HintAdapter(requireActivity(), R.layout.simple_spinner_item_with_padding, list)
        adapter.setDropDownViewResource(R.layout.simple_list_item_1_no_padding)
        return adapter
    }

    private fun lockSpinner(spinner: AppSpinner) {
        // With a single entry followed by the hint, position 0 is that entry, and the disabled
        // dropdown keeps it from being changed.
        spinner.setSelection(0)
        spinner.hideSpinnerDropDown()
        spinner.disableDropdown(true)
    }

    //endregion

    //region Dates and times

    private fun setupDatesAndTimes() {
        // One listener serves both date buttons and one serves both time buttons, telling them
        // apart by view id.
        header.buttonSetStartDate.setOnClickListener(onDateSelectedListener)
        header.buttonSetEndDate.setOnClickListener(onDateSelectedListener)
        header.buttonSetStartTime.setOnClickListener(onTimeSelectedListener)
        header.buttonSetEndTime.setOnClickListener(onTimeSelectedListener)

        newVisitModel.startDate.observe(viewLifecycleOwner, StartDateTextUpdater(header.textStartDate)::invoke)
        newVisitModel.startTime.observe(viewLifecycleOwner, StartTimeTextUpdater(header.textStartTime)::invoke)
        newVisitModel.endDate.observe(viewLifecycleOwner, EndDateTextUpdater(header.textEndDate)::invoke)
        newVisitModel.endTime.observe(viewLifecycleOwner, EndTimeTextUpdater(header.textEndTime)::invoke)

        // These observers keep the valid inputs in step with the values; a value cleared to null
        // is removed again.
        newVisitModel.startDate.observe(viewLifecycleOwner) { trackInput(NewVisitViewModel.START_DATE, it != null) }
        newVisitModel.startTime.observe(viewLifecycleOwner) { trackInput(NewVisitViewModel.START_TIME, it != null) }
        newVisitModel.endDate.observe(viewLifecycleOwner) { trackInput(NewVisitViewModel.END_DATE, it != null) }
        newVisitModel.endTime.observe(viewLifecycleOwner) { trackInput(NewVisitViewModel.END_TIME, it != null) }
    }

    private fun trackInput(input: String, valid: Boolean) {
        if (valid) newVisitModel.addToValidInputs(input) else newVisitModel.removeFromValidInputs(input)
    }

    /**
     * Month and day are each below 100, so comparing these numbers compares calendar days. For
     * example, month 0 day 31 gives 31, and month 1 day 1 gives 101.
     */
    private fun dayOf(date: VisitDate) = date.year * 10000 + date.month * 100 + date.dayOfMonth

    private val onDateSelectedListener = View.OnClickListener { view ->
        val isStartDate = view.id == R.id.buttonSetStartDate
        // With no date yet the picker opens on today.
        val visitDate = (if (isStartDate) newVisitModel.startDate.value else newVisitModel.endDate.value)
            ?: Calendar.getInstance().let { VisitDate(it.get(Calendar.YEAR), it.get(Calendar.MONTH), it.get(Calendar.DAY_OF_MONTH)) }

        // The picker's month is zero-based like Calendar.MONTH, so VisitDate keeps Calendar's
        // numbering, which dateOf passes back to Calendar.set.
        val dialog = DatePickerDialog(requireContext(), { _, year, monthOfYear, dayOfMonth ->
            val picked = VisitDate(year, monthOfYear, dayOfMonth)
            if (isStartDate) {
                newVisitModel.startDate.value = picked
                // An end date before the new start date is cleared.
                val endDate = newVisitModel.endDate.value
                // An end date on the same day or later is kept.
                if (endDate != null && dayOf(endDate) < dayOf(picked)) newVisitModel.endDate.value = null
            } else {
                newVisitModel.endDate.value = picked
            }
            // Either date change can put start and end on the same day, so the times are checked
            // again.
            clearEndTimeBeforeStart()
        }, visitDate.year, visitDate.month, visitDate.dayOfMonth)

        // The end date cannot be earlier than the start date.
        if (!isStartDate) {
            // The limit applies only once a start date has been chosen.
            newVisitModel.startDate.value?.let { dialog.datePicker.minDate = it.date.time }
        }
        dialog.show()
    }

    private val onTimeSelectedListener = View.OnClickListener { view ->
        val isStartTime = view.id == R.id.buttonSetStartTime
        val visitTime = (if (isStartTime) newVisitModel.startTime.value else newVisitModel.endTime.value)
            ?: Calendar.getInstance().let { VisitTime(it.get(Calendar.HOUR_OF_DAY), it.get(Calendar.MINUTE)) }

        IntervalTimePickerDialogFactory.getIntervalTimePickerDialog(requireContext(), visitTime.hourOfDay,
            visitTime.minute, false, 5, -1, -1) { _, hourOfDay, minute ->
            if (isStartTime) {
                newVisitModel.startTime.value = VisitTime(hourOfDay, minute)
            } else {
                newVisitModel.endTime.value = VisitTime(hourOfDay, minute)
            }
            // Runs after either time pick, since a change on either side can put the end before
            // the start.
            clearEndTimeBeforeStart()
        }.show()
    }

    /**
     * On a visit within one day an end time earlier than the start time is cleared.
     */
    private fun clearEndTimeBeforeStart() {
        // Nothing is checked until all four values are set.
        val startDate = newVisitModel.startDate.value ?: return
        val endDate = newVisitModel.endDate.value ?: return
        val startTime = newVisitModel.startTime.value ?: return
        val endTime = newVisitModel.endTime.value ?: return
        // Example: on the same day, a start at 14:00 and an end at 09:30 clears the end; on
        // different days both are kept. after is strict, so equal times are kept.
        if (dayOf(startDate) == dayOf(endDate) && startTime.toDate().after(endTime.toDate())) {
            newVisitModel.endTime.value = null
        }
    }

    /**
     * Seconds and milliseconds are zeroed, so the times are whole minutes in the device's default
     * zone, the same zone whose id is sent with the visit.
     */
    private fun dateOf(date: VisitDate, time: VisitTime): Date {
        val calendar = Calendar.getInstance()
        calendar.set(date.year, date.month, date.dayOfMonth, time.hourOfDay, time.minute, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    //endregion

    //region View model events

    private fun observeNewVisitModel() {
        val act = requireActivity()

        // Each action below follows the same pattern: handle a non-null value, then set it back to
        // null.
        newVisitModel.startLoadingProvidersAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.spinnerProvider.showLoadingIndicator()
                newVisitModel.startLoadingProvidersAction.value = null
            }
        }
        newVisitModel.endLoadingProvidersAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.spinnerProvider.hideLoadingIndicator()
                val providers = newVisitModel.providers
                if (providers.isEmpty()) {
                    // Without an organization no visit can be scheduled, so the screen closes.
                    Settings.shared(act).currentSkin = null
                    // The dialog is not cancelable, so the user must go through its action.
                    showErrorDialog(R.string.message_no_organizations_found, cancelable = false, action = PopBackAction(this))
                } else {
                    // The hint provider with a blank name is appended after the real providers.
                    header.spinnerProvider.setAdapter(createHintAdapter(providers + Provider.EMPTY_PROVIDER.copy(name = "")))
                    // A single provider is chosen for the user.
                    if (providers.size == 1) {
                        // lockSpinner selects position 0, which is the only real provider.
                        lockSpinner(header.spinnerProvider)
                        // The spinner may already have reported the selection.
                        if (newVisitModel.selectedProvider.value?.id != providers[0].id) onProviderSelected(providers[0])
                    }
                }
                newVisitModel.endLoadingProvidersAction.value = null
            }
        }

        newVisitModel.startLoadingPayersAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.spinnerPayer.showLoadingIndicator()
                newVisitModel.startLoadingPayersAction.value = null
            }
        }
        newVisitModel.endLoadingPayersAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.spinnerPayer.hideLoadingIndicator()
                val payers = newVisitModel.payers
                // The blank payer is appended as the hint entry.
                header.spinnerPayer.setAdapter(createHintAdapter(payers + Payer.EMPTY_PAYER))
                // The view model has already chosen a single payer.
                val selected = newVisitModel.selectedPayer
                if (payers.size == 1 && selected != null) {
                    lockSpinner(header.spinnerPayer)
                    // Called directly because the payer spinner's listener skips a payer that
                    // already equals selectedPayer.
                    onPayerSelected(selected)
                } else {
                    // The dropdown is enabled again, since an earlier provider may have left it
                    // locked on a single payer.
                    header.spinnerPayer.disableDropdown(false)
                }
                newVisitModel.endLoadingPayersAction.value = null
            }
        }

        newVisitModel.resetServicesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                // An empty section list removes every service group from the list.
                newVisitModel.serviceInfoAdapter.sections = emptyList()
                newVisitModel.serviceInfoAdapter.notifyDataSetChanged()
                header.emptyText.root.visibility = View.GONE
                newVisitModel.resetServicesAction.value = null
            }
        }
        newVisitModel.startLoadingServicesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.progressLoadingServices.visibility = View.VISIBLE
                header.emptyText.root.visibility = View.GONE
                newVisitModel.startLoadingServicesAction.value = null
            }
        }
        newVisitModel.endLoadingServicesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.progressLoadingServices.visibility = View.GONE
                // Each service is a group, its tasks the children; nothing starts checked.
                newVisitModel.serviceInfoAdapter.sections = newVisitModel.services.map { service -> Section(service, false, service.tasks) }
                newVisitModel.serviceInfoAdapter.notifyDataSetChanged()
                // The service input becomes invalid again until a service is checked.
                newVisitModel.removeFromValidInputs(NewVisitViewModel.SERVICE)
                if (newVisitModel.services.isEmpty()) {
                    header.emptyText.empty.text = getString(R.string.message_no_services_found)
                    header.emptyText.root.visibility = View.VISIBLE
                }
                newVisitModel.endLoadingServicesAction.value = null
            }
        }
        newVisitModel.requestExpandGroupAction.observe(viewLifecycleOwner) {
            if (it != null) {
                // first says whether to expand, and second is the group position.
                if (it.first) binding.list.expandGroup(it.second) else binding.list.collapseGroup(it.second)
                newVisitModel.requestExpandGroupAction.value = null
            }
        }

        // One load fills both address spinners: the start and end loads share one job and one
        // cache, so a second load started from here would be dropped.
        newVisitModel.startLoadingStartAddressesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                header.spinnerStartAddress.showLoadingIndicator()
                newVisitModel.startLoadingStartAddressesAction.value = null
            }
        }
        newVisitModel.endLoadingStartAddressesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                // Only the start spinner opens by itself once loaded (AppSpinner does so after its
                // loading indicator).
                header.spinnerStartAddress.hideLoadingIndicator()
                // The end spinner is filled from the same load as the start spinner.
                showAddresses(header.spinnerStartAddress, startAddresses(), null)
                showAddresses(header.spinnerEndAddress, endAddresses(), null)
                newVisitModel.endLoadingStartAddressesAction.value = null
            }
        }

        // New address: search suggestions as the user types, then the details of the chosen place.
        newVisitModel.addressLookUpTerm.observe(viewLifecycleOwner) { term ->
            if (!term.isNullOrEmpty()) {
                showProgress(getString(R.string.spinner_loading))
                // Each non-empty term starts a lookup, with progress shown until it answers.
                begin { SearchSuggestionsLookup(act, term, this@NewVisitFragment).run() }.end()
            }
        }
        newVisitModel.placeSelected.observe(viewLifecycleOwner) { placeId ->
            if (!placeId.isNullOrEmpty()) {
                showProgress(getString(R.string.spinner_loading))
                begin { PlaceDetailsLookup(act, placeId, this@NewVisitFragment).run() }.end()
            }
        }
        newVisitModel.newAddressCreated.observe(viewLifecycleOwner) {
            // The created address is put into the spinner of the side that opened the form and
            // then chosen, which marks that side valid.
            if (newVisitModel.newAddressIsForStart.value) {
                newVisitModel.newStartAddress.value?.let { address ->
                    showAddresses(header.spinnerStartAddress, startAddresses(), address)
                    onStartAddressSelected(address)
                }
            } else {
                newVisitModel.newEndAddress.value?.let { address ->
                    showAddresses(header.spinnerEndAddress, endAddresses(), address)
                    onEndAddressSelected(address)
                }
            }
        }
        newVisitModel.showEnableLocationPermissionDialog.observe(viewLifecycleOwner) {
            LocationVerifier.showEnableLocationPermissionDialog(act)
        }

        // Prior authorizations: with every input valid, the visit is checked against them.
        newVisitModel.callVisitPAValidation.observe(viewLifecycleOwner) {
            // The check runs only for providers that schedule with authorization. An incomplete
            // form is skipped without an error, unlike submitting.
            if (!isScheduledWithAuthorization) return@observe
            val parameter = try { createVisitParameter() } catch (e: RequiredParamException) { return@observe }
            // createVisitParameter has already required a payer, so selectedPayer is set by this
            // point.
            newVisitModel.validateVisitPA(act, parameter, newVisitModel.selectedPayer!!.id)
        }
        newVisitModel.validationPAPair.observe(viewLifecycleOwner) { pair ->
            binding.bannerWarning.root.visibility = if (pair?.first?.haveMessages == true) View.VISIBLE else View.GONE
        }
        newVisitModel.removeWarningBanner.observe(viewLifecycleOwner) {
            binding.bannerWarning.root.visibility = View.GONE
        }

        newVisitModel.disableCreateVisitButton.observe(viewLifecycleOwner) { disabled ->
            footer.buttonSubmit.isEnabled = disabled != true
            // A null value counts as enabled for both buttons.
            footer.buttonSubmitAndStart.isEnabled = disabled != true
        }

        // Messages from the validation go to the validation dialog; otherwise the visit is saved.
        newVisitModel.validationPair.observe(viewLifecycleOwner) { pair ->
            if (pair != null) {
                // The value is cleared first, so observing again cannot show the dialog or save
                // twice.
                newVisitModel.validationPair.value = null
                val message = pair.first
                if (message != null && message.haveMessages) {
                    // The dialog reports back to this fragment, and onSaveWithoutCorrectionClick
                    // saves anyway.
                    VisitValidationDialog(message, pair.second, this).show(parentFragmentManager, null)
                } else {
                    saveVisit(pair)
                }
            }
        }
        newVisitModel.validationPAPairWithError.observe(viewLifecycleOwner) { pair ->
            if (pair != null) {
                newVisitModel.validationPAPairWithError.value = null
                // The visit is created after the error-aware check; only the parameter part of the
                // pair is used.
                createVisit(pair.second)
            }
        }

        newVisitModel.visitCreated.observe(viewLifecycleOwner) { createdVisit ->
            if (createdVisit != null) {
                newVisitModel.visitCreated.value = null
                if (startAfterCreating) {
                    // The full visit is fetched, and visitRetrieved then starts it.
                    newVisitModel.retrieveFullVisitDetails(act, createdVisit.id)
                } else {
                    // The success dialog is not cancelable, and its action returns toward the
                    // root.
                    showDialogNeutral(R.string.new_visit_created_message, R.string.new_visit_created_title, false,
                        action = GoToRootAfterVisitCreatedAction(this))
                }
            }
        }
        newVisitModel.visitRetrieved.observe(viewLifecycleOwner) { visit ->
            if (visit != null) {
                // The visit goes into the shared details model, where startVisit reads it.
                modelDetails.visit.value = visit
                startVisit()
            } else {
                // The created visit could not be read back; the message is already shown.
                ReturnToRootAfterVisitAction(this).invoke()
            }
        }
    }

    /**
     * The start of the created visit, as on the visit details screen.
     */
    private fun observeStartOfVisit(act: FragmentActivity) {
        observeViewModel(modelDetails)
        observeBaseVisitViewModel(act, modelDetails)

        // A reason left from another screen must not end this one.
        modelDetails.visitNotStartedAction.value = VisitDetailsViewModel.NO_MESSAGE
        // Other values, including the NO_MESSAGE set just above, are ignored.
        modelDetails.visitNotStartedAction.observe(viewLifecycleOwner) { reason ->
            // The visit exists but did not start; the reason was shown, and the form is left so
            // that it is not created twice.
            when (reason) {
                VisitDetailsViewModel.MESSAGE_DEFAULT,
                VisitDetailsViewModel.MESSAGE_ONLY_TODAY,
                VisitDetailsViewModel.MESSAGE_NOT_AUTOMATIC_TIME -> {
                    // The reason is reset so it cannot end the screen again on a later observe.
                    modelDetails.visitNotStartedAction.value = VisitDetailsViewModel.NO_MESSAGE
                    ReturnToRootAfterVisitAction(this).invoke()
                }
            }
        }

        modelDetails.showConfirmStartVisitDialog.observe(viewLifecycleOwner) { carePlan ->
            showDialogWithOptions(
                R.string.message_manage_visitinprogress,
                R.string.message_visit_in_progress,
                R.string.action_undostart_previous_visit,
                R.string.action_complete_previous_visit,
                cancelable = false,
                actionPositive = StartVisitAfterConfirmingAction(this, carePlan),
                actionAlternative = GotoCurrentVisitAndStartAction(this, carePlan)
            )
        }

        // Without a signed-in user, nothing is queued.
        modelDetails.submitToPendingAction.observe(viewLifecycleOwner) { payload ->
            val userId = AccountManager.shared(act).currentUser?.id
            if (payload != null && userId != null) {
                PendingSubmissionManager.add(userId, payload, act)
                OfflineManager.syncCachedDataWhenBackOnline(act)
            }
        }
        modelDetails.submitNoteToPendingAction.observe(viewLifecycleOwner) { payload ->
            submitNoteToPending(payload!!)
        }

        // popToRoot runs even when no visit came with the action.
        modelDetails.visitStartedAction.observe(viewLifecycleOwner) { visit ->
            if (visit != null) {
                getViewModel(this, VisitsViewModel::class.java).refreshCreatedOrStartedOrCancelledVisit(act, visit.id)
            }
            // The started visit is shown on the visits tab.
            popToRoot()
            (act as DashboardActivity).callVisitStarted()
        }

        modelDetails.visitChangedStatusAction.observe(viewLifecycleOwner) { visitEventArgs ->
            if (visitEventArgs != null) {
                visitEventsViewModel.onVisitStatusChangedEvent(visitEventArgs)
            }
        }

        // The holder keeps the dialog shown last, so the dismiss action can reach it later; each
        // new show replaces it.
        val noAddressForVisitDialog = Ref.ObjectRef<NoAddressForVisitDialog?>()
        modelDetails.showNoStartAddressDialog.observe(viewLifecycleOwner) { startCarePlan ->
            setLocationNoteText(null)
            noAddressForVisitDialog.element = NoAddressForVisitDialog.newInstance(this, startCarePlan, ReturnToRootAfterVisitAction(this))
            noAddressForVisitDialog.element?.show(parentFragmentManager, null)
        }
        modelDetails.dismissNoStartAddressDialog.observe(viewLifecycleOwner, DismissNoAddressDialogAction(noAddressForVisitDialog)::invoke)

        modelDetails.showEnableLocationPermissionDialog.observe(viewLifecycleOwner) {
            LocationVerifier.showEnableLocationPermissionDialog(act)
        }
        modelDetails.showErrorGettingCoordinatesDialog.observe(viewLifecycleOwner) {
            showErrorCoordinatesForStartVisit()
        }
        modelDetails.showStartVisitOutOfAllowedRadiusDialog.observe(viewLifecycleOwner) { plan ->
            NotAtScheduleLocationDialog.newInstance(this, StartVisitOutOfRadiusAction(this, plan), ReturnToRootAfterVisitAction(this)).let { dialog ->
                setVarianceReasonNoteText(null)
                dialog.show(parentFragmentManager, null)
            }
        }
        modelDetails.showStartVisitEarlyOrLateDialog.observe(viewLifecycleOwner) { message ->
            showWarningDialog(message!!.message, R.string.title_start_visit, true) {
                modelDetails.checkIfVisitIsInProgress(requireActivity(), message.carePlan)
            }
        }
        modelDetails.openVisitLateAction.observe(viewLifecycleOwner) {
            hideProgress()
            // The late-visit screen opens only if a visit is held.
            modelDetails.visit.value?.let { push(LateVisitFragment.newInstance(it)) }
        }
    }

    //endregion

    //region Submit

    private fun submitVisit(startAfterCreating: Boolean) {
        val act = requireActivity()
        // The first build only checks that every required value is present, showing the first one
        // missing.
        val parameter = checkBy { createVisitParameter() } ?: return
        // Stored only once the form is complete.
        this.startAfterCreating = startAfterCreating

        begin {
            // A new address is saved for the first recipient before the visit is validated.
            val recipientId = parameter.patientId
            if (newVisitModel.selectedStartAddress?.isNewStartAddress == true) {
                newVisitModel.createAddress(act, recipientId, parameter.providerId, true)
            }
            if (newVisitModel.selectedEndAddress?.isNewEndAddress == true) {
                newVisitModel.createAddress(act, recipientId, parameter.providerId, false)
            }
            // The parameter is built a second time after the addresses are created, so it carries
            // whatever start and end addresses are selected at that point.
            val validated = checkBy { createVisitParameter() } ?: return@begin
            newVisitModel.validateVisit(act, validated)
        }.end()
    }

    override fun onSaveWithoutCorrectionClick(newVisitParams: CreateNewVisitParameter) {
        // A null message skips the validation messages and goes straight to saving.
        saveVisit(Pair(null, newVisitParams))
    }

    private fun saveVisit(pair: Pair<ValidationMessage?, CreateNewVisitParameter>) {
        val payer = newVisitModel.selectedPayer
        // Without authorization scheduling, or without a payer, the visit is created without the
        // prior-authorization check.
        if (isScheduledWithAuthorization && payer != null) {
            newVisitModel.validateVisitPAWithError(requireActivity(), pair, payer.id)
        } else {
            createVisit(pair.second)
        }
    }

    private fun createVisit(parameter: CreateNewVisitParameter) {
        newVisitModel.createVisit(requireActivity(), parameter, visitEventsViewModel, searchRecipientViewModel.allSelectedRecipients())
    }

    // Pops the route's stack down to [stackSize] entries; 1 leaves the root alone, as popToRoot does.
    fun goToRootAfterVisitCreated(stackSize: Int) {
        // Example: with four entries and stackSize 2, pop runs twice.
        while (routeFragment.stack.size > stackSize) pop()
    }

    /**
     * An empty id means the hint provider and counts as missing.
     */
    private fun requireProvider(): Provider =
        newVisitModel.selectedProvider.value?.takeIf { it.id.isNotEmpty() }
            ?: throw RequiredParamException(getString(R.string.message_select_organization_continue))

    private fun requirePayer(): Payer =
        newVisitModel.selectedPayer?.takeIf { it.id.isNotEmpty() }
            ?: throw RequiredParamException(getString(R.string.message_select_payer_continue))

    /**
     * The label text followed by the word for required, with a space between.
     */
    private fun requiredMessage(labelId: Int) = "${getString(labelId)} ${getString(R.string.required)}"

    /**
     * Checks run in order: provider, payer, recipients, addresses, dates and times, then prior
     * authorizations. The first missing value throws, so the user sees one message at a time.
     */
    private fun createVisitParameter(): CreateNewVisitParameter {
        val provider = requireProvider()
        val payer = requirePayer()
        val recipients = searchRecipientViewModel.allSelectedRecipients()
        if (recipients.isEmpty()) {
            val terminology = AccountManager.shared(requireContext()).recipientTerminology() ?: newVisitModel.terminology?.recipient
            // The recipient term is applied to the message, with the account's term first and the
            // provider's as the fallback.
            throw RequiredParamException(Terminology.apply(terminology, getString(R.string.message_select_recipient_continue)))
        }
        val startAddress = newVisitModel.selectedStartAddress
            ?: throw RequiredParamException(requiredMessage(R.string.label_start_address))
        val endAddress = newVisitModel.selectedEndAddress
            ?: throw RequiredParamException(requiredMessage(R.string.label_end_address))

        val startDate = newVisitModel.startDate.value
        val startTime = newVisitModel.startTime.value
        val endDate = newVisitModel.endDate.value
        val endTime = newVisitModel.endTime.value
        // All four values must be present; their order is not checked here, because the pickers
        // already clear an end before the start.
        if (startDate == null || startTime == null || endDate == null || endTime == null) {
            throw RequiredParamException(getString(R.string.message_schedule_visit_date_invalid))
        }

        if (isScheduledWithAuthorization && !header.llRecipientPhysician.arePriorAuthorizationsSelectedForAllRecipients()) {
            throw RequiredParamException(newVisitModel.terminology?.priorAuthorizationSelect
                ?: requiredMessage(R.string.label_prior_authorizations))
        }

        // userId is empty without a signed-in user, services are the checked rows of the adapter,
        // and rescheduled follows the yes option.
        return CreateNewVisitParameter(
            providerId = provider.id,
            userId = AccountManager.shared(requireContext()).currentUser?.id ?: "",
            payerId = payer.id,
            patientIds = recipients.map { it.id },
            startAddress = startAddress,
            endAddress = endAddress,
            scheduledTime = dateOf(startDate, startTime),
            scheduledEndTime = dateOf(endDate, endTime),
            services = newVisitModel.serviceInfoAdapter.getSelectedServices(),
            timezone = TimeZone.getDefault().id,
            physiciansParameters = searchRecipientViewModel.allSelectedPhysicians().map { PhysicianParameter(it) },
            priorAuthorizationParameters = header.llRecipientPhysician.allPriorAuthorizations()
                .map { CreateNewVisitParameter.PriorAuthorizationParameter(it) },
            rescheduled = header.optionYes.isChecked
        )
    }

    /**
     * Runs the block and shows a missing required value as an error; null then.
     */
    private fun <T> checkBy(block: () -> T): T? {
        // Only RequiredParamException is caught; any other exception propagates.
        return try {
            block.invoke()
        } catch (exception: RequiredParamException) {
            MessageBox.showError(requireActivity(), exception.message)
            null
        }
    }

    //endregion

    //region Start

    override fun startVisit() {
        // Without a visit in the details model, nothing starts.
        val visit = modelDetails.visit.value ?: return
        // With automatic time off, the not-started reason is set, and its observer leaves the form
        // because the visit already exists.
        modelDetails.verifyAutomaticTimeEnabled(requireContext(), requireActivity(), {
            hideProgress()
            modelDetails.visitNotStartedAction.value = VisitDetailsViewModel.MESSAGE_NOT_AUTOMATIC_TIME
        }) {
            // The visit's services are converted into a saved care plan, and the start proceeds
            // from that plan.
            startCarePlanFromSaved(modelDetails.convertCarePlanToSavedCaredPlan(visit.services))
        }
    }

    override fun setLocationNoteText(message: String?) {
        // The note goes into the service model linked to modelDetails in onCreateView.
        visitServiceViewModel.visitLocationNote.value = message
    }

    override fun setVarianceReasonNoteText(message: String?) {
        visitServiceViewModel.visitLocationVarianceReason.value = message
    }

    //endregion

    companion object {
        private const val KEY_PATIENT = "patient"

        /**
         * The patient is stored as a parcelable and read back with the same key in onCreateView.
         */
        fun newInstance(patient: Patient): NewVisitFragment {
            val fragment = NewVisitFragment()
            val args = Bundle()
            args.putParcelable(KEY_PATIENT, patient)
            fragment.arguments = args
            return fragment
        }
    }
}
