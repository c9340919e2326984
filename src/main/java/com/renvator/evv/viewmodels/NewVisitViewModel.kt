/*
 * Drives a screen that builds a new visit step by step: it loads providers, payers, services and
 * recipient addresses through Cloud2, publishes loading, reset and result signals through
 * LiveData, StateFlow and single events, and keeps the user's selections. A set of nine input keys
 * tracks which fields are valid, and the PA validation request fires once all nine are present.
 * Addresses are cached per recipient in AddressManager, and a custom address entered in the
 * add-address dialog replaces the earlier custom one. Creating a visit chains validation,
 * creation, note creation and notifying VisitEventsViewModel, and failures turn into error
 * messages rather than thrown exceptions.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.append
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.remove
import com.renvator.evv.R
import com.renvator.evv.adapters.ServiceInfoAdapter
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Address
import com.renvator.evv.models.AddressSuggestion
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.CreateNewVisitParameter
import com.renvator.evv.models.CreatedVisit
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Payer
import com.renvator.evv.models.Provider
import com.renvator.evv.models.ServiceInfo
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.ValidationMessage
import com.renvator.evv.models.VerifiedAddress
import com.renvator.evv.models.Visit
import com.renvator.evv.models.parameters.NewAddressParameter
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.debounce
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class NewVisitViewModel : BaseViewModel(), LocationVerifier.Listener {
    /**
     * Keys for addToValidInputs. There are nine of them, matching the count of nine that it
     * checks.
     */
    companion object {
        const val PROVIDER = "PROVIDER"
        const val PAYER = "PAYER"
        const val SERVICE = "SERVICE"
        const val START_DATE = "START_DATE"
        const val START_TIME = "START_TIME"
        const val END_DATE = "END_DATE"
        const val END_TIME = "END_TIME"
        const val START_ADDRESS = "START_ADDRESS"
        const val END_ADDRESS = "END_ADDRESS"
    }

    /**
     * Carries the expand flag first and the group index second, forwarded from ServiceInfoAdapter.
     */
    val requestExpandGroupAction = MutableLiveData<Pair<Boolean, Int>>()
    val disableCreateVisitButton = MutableLiveData<Boolean>()

    // providers
    var getProvidersJob: Job? = null
    var providers = listOf<Provider>()
    var selectedProvider = MutableLiveData<Provider>()
    val startLoadingProvidersAction = MutableLiveData<Unit>()
    val resetProviderSpinnerAction = MutableLiveData<Unit>()
    val endLoadingProvidersAction = MutableLiveData<Unit>()

    // payers
    var getPayersJob: Job? = null
    var payers = listOf<Payer>()
    val startLoadingPayersAction = MutableLiveData<Unit>()
    val resetPayerSpinnerAction = MutableLiveData<Unit>()
    val endLoadingPayersAction = MutableLiveData<Unit>()
    var selectedPayer: Payer? = null

    // services
    var getServicesJob: Job? = null
    var services = listOf<ServiceInfo>()
    val startLoadingServicesAction = MutableLiveData<Unit>()
    val resetServicesAction = MutableLiveData<Unit>()
    val endLoadingServicesAction = MutableLiveData<Unit>()
    /**
     * False when no services job has been started and true only while the latest one is running.
     */
    val isLoadingServices: Boolean get() = getServicesJob?.isActive == true

    // validate visit
    val validationPair = MutableLiveData<Pair<ValidationMessage?, CreateNewVisitParameter>?>()
    val validationPAPair = MutableLiveData<Pair<ValidationMessage?, CreateNewVisitParameter>?>()
    val validationPAPairWithError = MutableLiveData<Pair<ValidationMessage?, CreateNewVisitParameter>?>()

    // set payer's authorization
    private val _validInputs = mutableStateListOf<String>()
    val callVisitPAValidation = SingleLiveEvent<Unit>()
    val removeWarningBanner = SingleLiveEvent<Unit>()
    var maxInputsToValidate = 9

    // Requests the PA validation once all nine inputs are valid
    fun addToValidInputs(input: String) {
        // The list never holds duplicates. Re-adding a known key while fewer than nine are valid
        // does nothing. With 8 keys stored, a new ninth key is added and triggers the call. At 9
        // keys, re-adding any stored key triggers it again.
        if (_validInputs.contains(input) && _validInputs.size != 9) return
        if (_validInputs.contains(input) && _validInputs.size == 9) {
            callVisitPAValidation.call()
        } else {
            _validInputs.add(input)
            if (_validInputs.size == 9) callVisitPAValidation.call()
        }
    }

    /**
     * The banner removal fires even when the key was not stored.
     */
    fun removeFromValidInputs(input: String) {
        _validInputs.remove(input)
        removeWarningBanner.call()
    }

    // service info adapter
    private val serviceInfoAdapterListener = object : ServiceInfoAdapter.Listener {
        // Pushes the adapter's request straight to requestExpandGroupAction for the view to act
        // on.
        override fun requestExpandGroup(isExpand: Boolean, groupIndex: Int) {
            requestExpandGroupAction.value = Pair(isExpand, groupIndex)
        }

        // Selecting or clearing a service adds or removes the SERVICE key, which can trigger PA
        // validation or remove the banner.
        override fun serviceSelected(selected: Boolean) {
            if (selected) addToValidInputs(SERVICE)
            else removeFromValidInputs(SERVICE)
        }
    }
    var serviceInfoAdapter = ServiceInfoAdapter(serviceInfoAdapterListener)

    // create visit address
    var getAddressesJob: Job? = null
    /**
     * Holds the address list for each recipient. The addresses property, both load methods and the
     * custom-address flow all read and write this same instance.
     */
    private var recipientAddressManager = AddressManager()
    var selectedStartAddress: Address? = null
    var selectedEndAddress: Address? = null

    // create new visit address
    val showEnableLocationPermissionDialog = SingleLiveEvent<Unit>()

    private val _shouldDisplayNewAddressDialog = MutableStateFlow(false)
    val shouldDisplayNewAddressDialog: StateFlow<Boolean> get() = _shouldDisplayNewAddressDialog

    private val _newAddressIsForStart = MutableStateFlow(false)
    val newAddressIsForStart: StateFlow<Boolean> get() = _newAddressIsForStart

    var terminology: Terminology? = null

    var newAddressIsStart: MutableLiveData<Boolean> = MutableLiveData(false)

    /**
     * Starts empty and gets a new random UUID each time the new-address form opens for start or
     * end, or on request.
     */
    private val _sessionToken = MutableStateFlow("")
    val sessionToken: StateFlow<String> get() = _sessionToken

    /**
     * Starts at (0.0, 0.0) until one of the setNewAddressForm methods stores a real coordinate.
     */
    var currentUserCoordinate: MutableLiveData<Coordinate> = MutableLiveData(Coordinate(0.0, 0.0))

    val addressLookUpTerm: MutableLiveData<String?> = MutableLiveData()

    /**
     * Cleared whenever the add-address dialog is opened or suggestions are reset.
     */
    private val _suggestionResults = MutableStateFlow<List<AddressSuggestion>>(mutableListOf())
    val suggestionResults: StateFlow<List<AddressSuggestion>> get() = _suggestionResults

    val placeSelected: MutableLiveData<String?> = MutableLiveData("")

    val idStartAddress: MutableLiveData<String?> = MutableLiveData("")

    val idEndAddress: MutableLiveData<String?> = MutableLiveData("")

    val newStartAddress: MutableLiveData<Address?> = MutableLiveData(null)

    val newEndAddress: MutableLiveData<Address?> = MutableLiveData(null)

    private val _currentEditingAddress = MutableStateFlow<Address?>(null)

    val startLoadingStartAddressesAction = MutableLiveData<Unit>()
    val resetStartAddressSpinnerAction = MutableLiveData<Unit>()
    val endLoadingStartAddressesAction = MutableLiveData<Unit>()

    val newAddressCreated = SingleLiveEvent<Unit>()

    val startLoadingEndAddressesAction = MutableLiveData<Unit>()
    val resetEndAddressSpinnerAction = MutableLiveData<Unit>()
    val endLoadingEndAddressesAction = MutableLiveData<Unit>()

    /**
     * Passes each typed value through debounce with a 600 ms delay on a Main-dispatcher scope
     * before writing addressLookUpTerm.
     */
    val onTextAddressLookUpChange: (String) -> Unit =
        debounce<String>(
            600L,
            CoroutineScope(Dispatchers.Main),
            { value ->
                addressLookUpTerm.value = value
            }
        )

    val startDate = MutableLiveData<VisitDate?>()
    val startTime = MutableLiveData<VisitTime?>()
    val endDate = MutableLiveData<VisitDate?>()
    val endTime = MutableLiveData<VisitTime?>()
    val visitCreated = MutableLiveData<CreatedVisit?>()
    val visitRetrieved = MutableLiveData<Visit?>()


    /**
     * Map from recipient id to that recipient's address list. An empty id or an empty list is
     * ignored by every add and append method.
     */
    class AddressManager {
        private val map = HashMap<String, List<Address>>()

        fun removeAddresses(recipientId: String) {
            map.remove(recipientId)
        }

        // Because an empty list is skipped, a recipient whose fetch returned nothing keeps
        // whatever entry it had before.
        fun addAddresses(recipientId: String, addresses: List<Address>) {
            if (recipientId.isNotEmpty() && addresses.isNotEmpty()) {
                map[recipientId] = addresses
            }
        }

        // The recipient must already have an entry, otherwise the !! throws.
        fun appendAddresses(recipientId: String, addresses: List<Address>) {
            if (recipientId.isNotEmpty() && addresses.isNotEmpty()) {
                map[recipientId] = map[recipientId]!! append addresses
            }
        }

        // Keeps at most one custom start address per recipient. If the list is [A, customStart],
        // appending [newCustom] removes customStart first and gives [A, newCustom]. Only the first
        // flagged entry is removed, and the recipient must already have an entry.
        fun appendStartAddresses(recipientId: String, addresses: List<Address>) {
            if (recipientId.isNotEmpty() && addresses.isNotEmpty()) {
                val customAddress = map[recipientId]!!.firstOrNull { it.isNewStartAddress }
                map[recipientId] = if(customAddress != null) {
                    (map[recipientId]!! remove customAddress) append addresses
                }else {
                    map[recipientId]!! append addresses
                }
            }
        }

        fun appendEndAddresses(recipientId: String, addresses: List<Address>) {
            if (recipientId.isNotEmpty() && addresses.isNotEmpty()) {
                val customAddress = map[recipientId]!!.firstOrNull { it.isNewEndAddress }
                map[recipientId] = if(customAddress != null) {
                    (map[recipientId]!! remove customAddress) append addresses
                }else {
                    map[recipientId]!! append addresses
                }
            }
        }

        // Returns an empty list for an unknown recipient instead of null.
        fun getAddresses(recipientId: String) = map[recipientId] ?: emptyList()

        fun contains(recipientId: String) = map.containsKey(recipientId)

        fun clear() { map.clear() }

        // Flattens every recipient's list into one new list. Recipients come in HashMap iteration
        // order, so their order is not defined.
        val allAddresses: List<Address> get() {
            return mutableListOf<Address>().apply {
                map.values.forEach { addressList -> addAll(addressList) }
            }
        }
    }


    /**
     * The month is passed straight to Calendar.set, so it is zero-based: month 0 prints as "01".
     */
    class VisitDate(val year: Int, val month: Int, val dayOfMonth: Int) {
        override fun toString(): String {
            return date.let { SimpleDateFormat("MM/dd/yyyy", Locale.US).format(it) }
        }
        /**
         * Only the year, month and day are set, so the time of day comes from the moment of the
         * call.
         */
        val date: Date get() = Calendar.getInstance().apply { set(year, month, dayOfMonth) }.time
    }

    /**
     * For example, VisitTime(13, 5) formats as "01:05 PM".
     */
    class VisitTime(val hourOfDay: Int, val minute: Int) {
        override fun toString(): String {
            return toDate().let { SimpleDateFormat("hh:mm a", Locale.US).format(it) }
        }
        /**
         * Uses today's date with the given hour and minute, and seconds and milliseconds set to
         * zero.
         */
        fun toDate(): Date {
            return Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, hourOfDay); set(Calendar.MINUTE, minute); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.time
        }
    }

    /**
     * Recomputed from the manager on every read.
     */
    val addresses: List<Address>
        get() = recipientAddressManager.allAddresses

    /**
     * Clears only the custom start and end addresses shown in memory. The manager's cached lists
     * stay as they are.
     */
    fun resetAddressesInMemory() {
        newStartAddress.value = null
        newEndAddress.value = null
    }

    /**
     * Only active providers are kept, and any failure yields an empty list. The start and end
     * actions bracket the load so the view can show and hide its loading state.
     */
    fun loadProviders(context: Context, recipientId: String?) {
        getProvidersJob = begin {
            startLoadingProvidersAction.value = Unit
            providers = try { Cloud2.getProviders(context, recipientId).filter { it.active } } catch (e: Exception) { emptyList() }
            endLoadingProvidersAction.value = Unit
        }.also { it.end() }
    }

    fun loadSkins(context: Context, skin: String){
        terminology = Cloud2.getSkinJson(context, skin)
    }

    /**
     * Start and end loads share getAddressesJob, so while either one is running, a new start or
     * end request is ignored.
     */
    fun loadStartAddress(context: Context, recipients: List<Patient>) {
        if (getAddressesJob?.isActive == true) return
        getAddressesJob = begin {
            startLoadingStartAddressesAction.value = Unit
            loadAddress(context, recipients)
            endLoadingStartAddressesAction.value = Unit
        }.also { it.end() }
    }

    fun loadEndAddress(context: Context, recipients: List<Patient>) {
        if (getAddressesJob?.isActive == true) return
        getAddressesJob = begin {
            startLoadingEndAddressesAction.value = Unit
            loadAddress(context, recipients)
            endLoadingEndAddressesAction.value = Unit
        }.also { it.end() }
    }

    /**
     * Recipients are handled one at a time. Each fetch failure becomes an empty list, and that
     * includes the !! failing when no provider is selected, because it is evaluated inside the
     * try.
     */
    private suspend fun loadAddress(context: Context, recipients: List<Patient>) {
        for (recipient in recipients) {
            val recipientId = recipient.id
            // The list is extended below only when the payer allows starting without an address.
            var addresses = try {
                recipient.fetchAddresses(
                    context, selectedProvider.value!!.id
                )
            } catch (e: Exception) {
                emptyList()
            }
            // Append the "add new address" and "unknown address" options to the addresses list
            selectedPayer?.let {
                if (it.allowStartWithoutAddress) {
                    val addNewAddress = context.getString(R.string.action_add_new_address)
                    val noAddressAvailable = context.getString(R.string.text_no_address_available)
                    addresses = addresses append listOf(
                        Address.getAddNewAddressOption(addNewAddress),
                        Address.getUnknownAddressOption(noAddressAvailable)
                    )
                }
            }
            // If the list is still empty here, the manager skips it and any earlier entry for this
            // recipient remains.
            recipientAddressManager.addAddresses(recipientId, addresses)
        }
    }

    fun clearRecipientAddressManager() { recipientAddressManager.clear() }

    /**
     * Clears the services signal before loading, because services depend on the payer.
     */
    fun loadPayer(context: Context, providerId: String, recipientIds: List<String>) {
        getPayersJob = begin {
            resetServicesAction.value = Unit
            startLoadingPayersAction.value = Unit
            payers = try { Cloud2.getPayers(context, providerId, recipientIds) } catch (e: Exception) { emptyList() }
            // A single payer is selected automatically. With zero or several payers, the previous
            // selectedPayer is left as it was.
            if (payers.size == 1) selectedPayer = payers[0]
            endLoadingPayersAction.value = Unit
        }.also { it.end() }
    }

    /**
     * Each service with its tasks expands into one or more ServiceInfo entries, and the results
     * are flattened into a single list.
     */
    fun loadServices(context: Context, providerId: String, payerId: String) {
        getServicesJob = begin {
            startLoadingServicesAction.value = Unit
            services = try {
                Cloud2.getServicesWithTasksIncluded(context, providerId, payerId).flatMap { it.createServiceInfoList() }
            } catch (e: Exception) { emptyList() }
            endLoadingServicesAction.value = Unit
        }.also { it.end() }
    }

    /**
     * Disables the create button during the request and re-enables it on both success and failure.
     * A failure shows an error message instead of setting validationPair.
     */
    suspend fun validateVisit(context: Context, parameter: CreateNewVisitParameter) {
        begin {
            disableCreateVisitButton.value = true
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                val message = Cloud2.VisitRepository.validateNewVisit(context, parameter)
                showProgress.value = null
                validationPair.value = Pair(message, parameter)
            } catch (e: Exception) {
                showProgress.value = null
                showMessage.value = messageError(ErrorResult.makeCommonError(context, e).message)
            }
            disableCreateVisitButton.value = false
        }.end()
    }

    /**
     * A failure does not show a message. It only removes the warning banner and hides the progress
     * indicator.
     */
    fun validateVisitPA(context: Context, parameter: CreateNewVisitParameter, payerId: String) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                val message = Cloud2.VisitRepository.validateVisitPA(context, parameter, payerId)
                showProgress.value = null
                validationPAPair.value = Pair(message, parameter)
            } catch (e: Exception) {
                // Without this, a banner from an earlier validation could remain after a failed
                // check.
                removeWarningBanner.call()
                showProgress.value = null
            }
        }.end()
    }

    // pass the parameter again to the next function to create the visit even if there's an error
    fun validateVisitPAWithError(context: Context, pair: Pair<ValidationMessage?, CreateNewVisitParameter>, payerId: String) {
        // The response value is discarded. On success the incoming pair is republished unchanged,
        // so the earlier validation message still goes with the parameter into visit creation.
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                Cloud2.VisitRepository.validateVisitPA(context, pair.second, payerId)
                showProgress.value = null
                validationPAPairWithError.value = pair
            } catch (e: Exception) {
                showProgress.value = null
                showMessage.value = messageError(ErrorResult.makeCommonError(context, e).message)
            }
        }.end()
    }

    /**
     * The steps run in order: create the visit, create address notes, notify visitEventsViewModel,
     * then publish visitCreated. If creation throws, none of the later steps run and an error
     * message is shown.
     */
    fun createVisit(context: Context, parameter: CreateNewVisitParameter, visitEventsViewModel: VisitEventsViewModel, patients: List<Patient>) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                val visit = Cloud2.VisitRepository.createNewVisit(context, parameter)
                // Runs in its own begin block, separate from this one.
                createNotesForAddress(context, createdVisit = visit, visitParameter = parameter, patients = patients)
                visitEventsViewModel.onVisitCreatedAction(visit)
                showProgress.value = null
                visitCreated.value = visit
            } catch (e: Exception) {
                showProgress.value = null
                showMessage.value = messageError(ErrorResult.makeCommonError(context, e).message)
            }
        }.end()
    }

    /**
     * Delegates to the four-argument overload, passing parameter, patients, visit and context in
     * that order.
     */
    private fun createNotesForAddress(
        context: Context,
        createdVisit: CreatedVisit?,
        visitParameter: CreateNewVisitParameter,
        patients: List<Patient>
    ) {
        begin {
            createNotesForAddress(
                visitParameter, patients, createdVisit, context
            )
        }.end()
    }

    /**
     * If the fetch fails, a visit-cancelled-remotely message is shown and visitRetrieved is set to
     * null, so observers can tell that the visit is gone.
     */
    fun retrieveFullVisitDetails(context: Context, visitId: String) {
        begin {
            disableCreateVisitButton.value = true
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                // Progress is cleared before the fetch starts, so no spinner shows while the
                // request is running.
                showProgress.value = null
                visitRetrieved.value = Cloud2.VisitRepository.getVisit(context, visitId)
            } catch (e: Exception) {
                showProgress.value = null
                showMessage.value = messageError(
                    context.getString(R.string.message_visit_cancelled_remotely),
                    context.getString(R.string.text_visit_removed))
                visitRetrieved.value = null
            }
            disableCreateVisitButton.value = false
        }.end()
    }

    fun removeRecipientAddresses(recipientId: String) {
        recipientAddressManager.removeAddresses(recipientId)
    }

    /**
     * Cancels the load first so that a late result cannot refill the list after it is cleared.
     */
    fun resetProviders() {
        getProvidersJob?.cancel()
        providers = emptyList()
        selectedProvider.value = null
    }

    /**
     * Both address resets clear the cache for every recipient and cancel the shared address job.
     * They differ only in which selection they null out.
     */
    fun resetStartAddresses() {
        resetAddresses()
        selectedStartAddress = null
    }

    fun resetEndAddresses() {
        resetAddresses()
        selectedEndAddress = null
    }

    private fun resetAddresses() {
        getAddressesJob?.cancel()
        recipientAddressManager.clear()
    }

    fun resetPayers() {
        getPayersJob?.cancel()
        selectedPayer = null
        payers = emptyList()
    }

    /**
     * Behaves the same as resetServices. Neither of them cancels getServicesJob, so a running load
     * can still replace the list.
     */
    fun resetServicesWithoutCancellingJob() {
        services = emptyList()
    }

    fun resetServices() {
        services = emptyList()
    }

    fun setCurrentEditingAddress(address: Address){
        _currentEditingAddress.value = address
    }

    /**
     * Cancels the running load before clearing the list.
     */
    fun resetServicesAndCancelJob() {
        getServicesJob?.cancel()
        services = emptyList()
    }

    fun resetSuggestions() {
        _suggestionResults.value = emptyList()
    }

    fun setSuggestionResults(results: List<AddressSuggestion>) {
        _suggestionResults.value = results
    }

    fun dismissAddNewAddress() {
        _shouldDisplayNewAddressDialog.value = false
    }

    /**
     * Clears old suggestions so the dialog does not open showing results from an earlier search.
     */
    fun showAddNewAddress() {
        _suggestionResults.value = listOf()
        _shouldDisplayNewAddressDialog.value = true
    }

    suspend fun getCurrentCoordinates(context: Context): Coordinate? = LocationVerifier.getLocation(context, this)

    /**
     * Sets both the StateFlow and the LiveData flag, because each has its own observers, and
     * starts a new lookup session token.
     */
    fun setNewAddressFormAsStart(coordinate: Coordinate){
        _newAddressIsForStart.value = true
        newAddressIsStart.value  = true
        currentUserCoordinate.value = coordinate
        _sessionToken.value  = UUID.randomUUID().toString()
    }

    fun setNewAddressFormAsEnd(coordinate: Coordinate){
        _newAddressIsForStart.value = false
        newAddressIsStart.value = false
        currentUserCoordinate.value = coordinate
        _sessionToken.value  = UUID.randomUUID().toString()
    }

    fun generateNewSessionToken(){
        _sessionToken.value = UUID.randomUUID().toString()
    }

    /**
     * When recipientId is null, nothing is stored, but the dialog still closes and
     * newAddressCreated still fires. setCurrentEditingAddress must be called first, otherwise the
     * !! throws.
     */
    fun addLocationAsAddress(
        recipientId: String?,
        phoneNumber: String
    ){
        if(recipientId != null) {
            // The copy carries the entered phone number, and only one of the two branches below
            // runs, depending on the start flag. The recipient must already have a cached list for
            // the append to succeed.
            val updatedCustomAddress = _currentEditingAddress.value!!.copy(phoneNumber = phoneNumber)
            if(_newAddressIsForStart.value){
                newStartAddress.value = updatedCustomAddress
                recipientAddressManager.appendStartAddresses(recipientId, listOf(updatedCustomAddress))
            }

            if(!_newAddressIsForStart.value){
                newEndAddress.value = updatedCustomAddress
                recipientAddressManager.appendEndAddresses(recipientId, listOf(updatedCustomAddress))
            }
        }
        dismissAddNewAddress()
        newAddressCreated.call()
    }

    fun showInvalidDataForNewAddress(message: String){
        showMessage.value = messageWarning(message)
    }

    /**
     * Builds the request from the current start or end selection. Missing fields become empty
     * strings and missing coordinates become 0.0. The providerId inside the parameter comes from
     * selectedProvider, not from the argument.
     */
    suspend fun createAddress(
        context: Context,
        recipientId: String,
        providerId: String,
        isStartAddress: Boolean
    ){
        val addressToMap = if(isStartAddress){
            selectedStartAddress
        }else{
            selectedEndAddress
        }

        // For example, a selection with no address2 sends address2 as an empty string.
        val verifiedAddress = VerifiedAddress(
            city = addressToMap?.city ?: "",
            state = addressToMap?.state ?: "",
            zip = addressToMap?.zip ?: "",
            address1 = addressToMap?.address ?: "",
            address2 = addressToMap?.address2 ?: ""
        )

        val newAddressParameter = NewAddressParameter(
            verifiedAddress = verifiedAddress,
            latitude = addressToMap?.coordinate?.latitude ?: 0.0,
            longitude = addressToMap?.coordinate?.longitude ?: 0.0,
            state = addressToMap?.state ?: "",
            phoneNumber = addressToMap?.phoneNumber ?: "",
            providerId = selectedProvider.value?.id ?: ""
        )

        if(isStartAddress) {
            try{
                val createdAddress = Cloud2.createAddressWith(
                    context, recipientId, providerId, newAddressParameter
                )
                createdAddress.internalType = Address.NEW_ADDRESS_TYPE
                selectedStartAddress = createdAddress
            }catch (e: Exception){
                // On failure, the unsaved local address is marked as new and stays selected. If
                // there was no selection, it remains null.
                addressToMap?.internalType = Address.NEW_ADDRESS_TYPE
                selectedStartAddress = addressToMap
            }
        }else{
            try{
                val createdAddress = Cloud2.createAddressWith(
                    context, recipientId, providerId, newAddressParameter
                )
                createdAddress.internalType = Address.NEW_ADDRESS_TYPE
                selectedEndAddress = createdAddress
            }catch (e: Exception){
                addressToMap?.internalType = Address.NEW_ADDRESS_TYPE
                selectedEndAddress = addressToMap
            }
        }
    }

    /**
     * Cancels all four load jobs before the base class clears up.
     */
    override fun onCleared() {
        getProvidersJob?.cancel()
        getAddressesJob?.cancel()
        getPayersJob?.cancel()
        getServicesJob?.cancel()
        super.onCleared()
    }

    /**
     * LocationVerifier calls this through the listener passed in getCurrentCoordinates, and it is
     * forwarded as a single event to the view.
     */
    override fun showEnableLocationPermissionDialog() {
        showEnableLocationPermissionDialog.call()
    }
}
