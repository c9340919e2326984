package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Address
import com.renvator.evv.models.Authorization
import com.renvator.evv.models.CareTeam
import com.renvator.evv.models.Document
import com.renvator.evv.models.Patient
import com.renvator.evv.models.RecipientProviderLink
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import java.util.Locale

class PatientViewModel : BaseViewModel() {
    
    private val _phonesRetrieved = MutableStateFlow<List<String>>(listOf())
    val phonesRetrieved: StateFlow<List<String>> = _phonesRetrieved

    private val _advancedPatientRetrieved = MutableStateFlow<Patient?>(null)
    val advancedPatientRetrieved: StateFlow<Patient?> = _advancedPatientRetrieved

    private val _addressRetrieved = MutableStateFlow<List<Address>?>(listOf())
    val addressRetrieved: StateFlow<List<Address>?> = _addressRetrieved

    private val _recipientProviderLink = MutableStateFlow<List<RecipientProviderLink>?>(listOf())
    val recipientProviderLink: StateFlow<List<RecipientProviderLink>?> = _recipientProviderLink

    private val _documentsRetrieved = MutableStateFlow<List<Document>?>(listOf())
    val documentsRetrieved: StateFlow<List<Document>?> = _documentsRetrieved

    private val _authorizationsRetrieved = MutableStateFlow<List<Authorization>>(listOf())
    val authorizationsRetrieved: StateFlow<List<Authorization>> = _authorizationsRetrieved

    private val _itsLoadingAddress = MutableStateFlow(true)
    val itsLoadingAddress: StateFlow<Boolean> = _itsLoadingAddress

    private val _itsLoadingAdvanceInfo = MutableStateFlow(true)
    val itsLoadingAdvanceInfo: StateFlow<Boolean> = _itsLoadingAdvanceInfo

    private val _itsLoadingDocuments = MutableStateFlow(true)
    val itsLoadingDocuments: StateFlow<Boolean> = _itsLoadingDocuments

    private val _itsLoadingAuthorizations = MutableStateFlow(true)
    val itsLoadingAuthorizations: StateFlow<Boolean> = _itsLoadingAuthorizations
    
    val goToScheduledVisits = SingleLiveEvent<Unit>()

    val openAddressAction = SingleLiveEvent<Address>()

    val recipientSelected = SingleLiveEvent<Patient>()

    val callAction = SingleLiveEvent<String>()
    
    val openDocument = SingleLiveEvent<Document>()

    val itsLoading = SingleLiveEvent<Boolean>()

    private val patientAdditionalInfoMap = mutableMapOf<String, Patient?>()

    private var patient: Patient? = null


    /// Update the patient only if it is different from current one.
    fun load(context: Context, patients: List<Patient>) {
        // Setting each id to null overwrites any cached detail, so every listed patient is fetched
        // again the next time it is loaded.
        patients.forEach { patient ->
            patientAdditionalInfoMap[patient.id] = null // Mark all patients as not loaded
        }

        // The list must not be empty, because first() throws on an empty list. Only the first
        // patient is loaded; the others are only marked in the map.
        load(context, patients.first())
    }

    fun load(context: Context, patient: Patient) {
        /// Update only if the patient is different from the last one, otherwise it does nothing.
        if (this.patient?.id == patient.id) return

        this.patient = patient

        // Cleared before loading starts so the view never shows the previous patient's data while
        // the new one loads.
        this._allowedVisitCreation.value= true // Reset the allowed visit creation flag.
        this._addressRetrieved.value = emptyList() // Reset the addresses list.
        this._phonesRetrieved.value = emptyList() // Reset the phones list.
        this._documentsRetrieved.value = emptyList() // Reset the documents list.
        this._authorizationsRetrieved.value = emptyList() // Reset the authorizations list.
        this._recipientProviderLink.value = emptyList() // Reset the provider link list.
        this._advancedPatientRetrieved.value = null // Reset the advanced patient retrieved.

        begin {
            _itsLoadingAddress.value = true
            _itsLoadingAdvanceInfo.value = true
            _itsLoadingDocuments.value = true
            _itsLoadingAuthorizations.value = true
            itsLoading.value = true

            // A null entry, whether absent or marked by the list overload, means "not loaded", so
            // only a stored detail result skips the network call.
            val advancedPatient: Patient? = if (patientAdditionalInfoMap[patient.id] != null) {
                // If we already have the advanced patient info, we can use it directly
                _itsLoadingAddress.value = false
                _itsLoadingAdvanceInfo.value = false
                itsLoading.value = false
                patientAdditionalInfoMap[patient.id]
            } else {
                try {
                    // Try to retrieve the advanced patient info.
                    Cloud2.getRecipientDetailInfo(context, patient.id).also { newPatient ->
                        if (this@PatientViewModel.patient?.id != patient.id) return@begin
                        // Disable the loading icon on the view and update the patient.
                        _itsLoadingAdvanceInfo.value = false
                        _itsLoadingAddress.value = false
                        itsLoading.value = false
                        // From here on, the id check in load compares against the detailed object.
                        this@PatientViewModel.patient = newPatient // Update the patient with the advanced info.
                        patientAdditionalInfoMap[patient.id] = newPatient // Store the advanced patient info to avoid reloading.
                    }
                } catch (ex: Exception) {
                    // If an error occurs, we just keep the patient without additional info.
                    _itsLoadingAdvanceInfo.value = false
                    _itsLoadingAddress.value = false
                    itsLoading.value = false

                    null // No additional info available, we will use the patient as is.
                }
            }

            // Retrieve the authorizations for the client and the current user.
            var authorizationsRetrieved = try {
                // With no current user, an empty string is sent as the user id.
                val userId = AccountManager.shared(context).currentUser?.id ?: ""
                Cloud2.getRecipientsAuthorizations(context, userId, patient.id).authorizations.also {
                    // Disable the loading icon on the view and update the authorizations list.
                    _itsLoadingAuthorizations.value = false
                }
            } catch (ex: Exception) {
                // If an error occurs, we just keep the authorizations empty.
                _itsLoadingAuthorizations.value = false
                emptyList<Authorization>()
            }

            if (this@PatientViewModel.patient?.id != patient.id) return@begin
            _authorizationsRetrieved.value = authorizationsRetrieved

            if (advancedPatient != null) { // Only update the advanced patient if it is available
                _advancedPatientRetrieved.value = advancedPatient
                
                // Check if the allowed visit creation is enabled for any active provider link of the current user
                _allowedVisitCreation.value = advancedPatient.payerProviderLinksByProvider?.any { link ->
                    val currentUser = AccountManager.shared(context).currentUser
                    // Comparing with == true makes a null user or null provider list count as no
                    // match.
                    currentUser?.providers?.any { it.id == link.providerId } == true &&
                        link.payerAllowedVisitCreation &&
                        link.providerAllowedVisitCreation &&
                        link.isActive
                } ?: true
            }

            val addressesRetrieved = try {
                advancedPatient?.addresses
            } catch (ex: Exception) {
                listOf()
            }

            val recipientProviderLinkRetrieved = try {
                // Without detail info this is null, so the getters below also return null.
                if (advancedPatient != null) advancedPatient.recipientProviderLinks else null
            } catch (ex: Exception) {
                listOf()
            }

            // Retrieve the documents.
            val documentsRetrieved = try {
                // Documents are fetched even when the detail fetch failed.
                patient.fetchDocuments(context, patient.id).also {
                    // Disable the loading icon on the view and update the documents list.
                    _itsLoadingDocuments.value = false
                }
            } catch (ex: Exception) {
                // If an error occurs, we just keep the documents empty.
                _itsLoadingDocuments.value = false
                listOf()
            }

            if (this@PatientViewModel.patient?.id != patient.id) return@begin
            _addressRetrieved.value = addressesRetrieved
            // Case-insensitive sort by name, using the device locale.
            _documentsRetrieved.value = documentsRetrieved.sortedBy { it.name.lowercase(Locale.getDefault()) }
            _recipientProviderLink.value = recipientProviderLinkRetrieved

            val homePhones = addressesRetrieved.orEmpty().mapNotNull { it.getFormattedPhone().takeIf { it?.isNotEmpty() == true } }
            val cellularPhones1 = addressesRetrieved.orEmpty().mapNotNull { it.phoneNumber.takeIf { it?.isNotEmpty() == true } }
            val cellularPhones2 = addressesRetrieved.orEmpty().mapNotNull { it.phoneNumber2.takeIf { it?.isNotEmpty() == true } }

            // Empty and null numbers are dropped. All phoneNumber values come before all
            // phoneNumber2 values. For example, addresses (p1, p2) and (p3, none) give [p1, p3,
            // p2].
            val allPhones = listOf<String>() + cellularPhones1 + cellularPhones2
            _phonesRetrieved.value = allPhones
        }.end()
    }

    fun resetPatient() {
        patient = null
        // Clearing both makes the next load fetch details again, even for the same patient.
        patientAdditionalInfoMap.clear()
    }
    
    /**
     * Each entry pairs a provider id with its care team. Links with no care team are left out.
     */
    fun getCareTeam(): List<Pair<String, List<CareTeam>?>>? {
        return _recipientProviderLink.value
            ?.map { Pair(it.providerId, it.careTeam) }
            ?.filter { !it.second.isNullOrEmpty() }
    }
    
    /**
     * A link is kept only when both the client id and the chart number are non-empty.
     */
    fun getPatientMRN(): List<Triple<String, String, String>>? {
        return _recipientProviderLink.value
            ?.map { Triple(it.providerId, it.careRecordClientId ?: "", it.careRecordChartNumber ?: "") }
            ?.filter { !it.second.isNullOrEmpty() && !it.third.isNullOrEmpty() }
    }
    
    /**
     * A link is kept only when both the physician name and phone are non-empty.
     */
    fun getPrimaryPhysician(): List<Triple<String, String, String>>? {
        return _recipientProviderLink.value
            ?.map { Triple(it.providerId, it.pcpName ?: "", it.pcpPhone ?: "") }
            ?.filter { !it.second.isNullOrEmpty() && !it.third.isNullOrEmpty() }
    }
    
    fun getNotes(): List<Pair<String, String>>? {
        return _recipientProviderLink.value
            ?.map { Pair(it.providerId, it.recipientNote ?: "") }
            ?.filter { !it.second.isNullOrEmpty() }
    }

    /**
     * Defaults to true. It is reset to true for each new patient and recalculated only when detail
     * info is loaded.
     */
    private val _allowedVisitCreation = MutableLiveData<Boolean>(true)
    val allowedVisitCreation: MutableLiveData<Boolean> = _allowedVisitCreation

}
