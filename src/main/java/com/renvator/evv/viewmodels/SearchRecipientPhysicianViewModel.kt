/*
 * Keeps a screen's recipient and physician selections: one main recipient/physician pair, a list
 * of additional pairs, and a separate list of view ids for the extra recipient rows. The two
 * search methods call Cloud2 for the first page of results that match the keyword.
 * addRecipientPair adds a recipient with no physician yet. addPhysician later fills in the
 * physician by recipient id, checking the main pair before the additional ones. The collection
 * methods list the chosen recipients and physicians, main pair first. Nothing here keeps the
 * view-id list and the pair list in step.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Patient
import com.renvator.evv.models.Physician
import com.renvator.evv.models.VarPair

class SearchRecipientPhysicianViewModel : BaseViewModel() {
    var providerId = MutableLiveData<String>()
    var payerId = MutableLiveData<String>()
    /**
     * The main selection is kept apart from the additional list, and the remove and reset methods
     * never clear its recipient.
     */
    var recipientPhysicianPair = VarPair<Patient?, Physician?>(null, null)
    var additionalRecipientPhysicianPairs = mutableListOf<VarPair<Patient?, Physician?>>()
    /**
     * These ids are tracked on their own and are not linked to the entries in
     * additionalRecipientPhysicianPairs.
     */
    var additionalRecipientViewIDs = mutableListOf<Int>()
    val recipientSelectedAction = MutableLiveData<Patient?>()
    val resetRecipientChipGroupAction = MutableLiveData<Unit>()
    val recipientsChanged = MutableLiveData<Boolean?>()


    suspend fun searchRecipients(
        context: Context,
        providerId: String,
        uiType: String,
        keyword: String
    ): List<Patient> {
        // Only page 0 is requested, so the caller gets just the first page of matches.
        return Cloud2.searchRecipientsByProvider(
            context,
            providerId,
            uiType,
            page = 0,
            keyword = keyword
        )
    }

    suspend fun searchPhysicians(
        context: Context,
        keyword: String,
        providerId: String,
        recipientId: String
    ): List<Physician> {
        return Cloud2.VisitRepository.getPhysicians(
            context,
            providerId,
            recipientId,
            page = 0,
            keyword = keyword
        )
    }

    fun addViewWith(id: Int) {
        additionalRecipientViewIDs.add(id)
    }

    fun removeViewWith(id: Int) {
        additionalRecipientViewIDs.remove(id)
    }

    /**
     * Gives a 1-based position for the id. An unknown id gives -1 + 1 = 0, and the first id gives
     * 1.
     */
    fun getIndexOf(id: Int) = additionalRecipientViewIDs.indexOf(id) + 1
    fun getSize() = additionalRecipientViewIDs.size
    /**
     * Clears only the view ids and leaves the pairs untouched; resetRecipients does the reverse.
     */
    fun reset() {
        additionalRecipientViewIDs.clear()
    }

    /**
     * The new pair starts with no physician. Duplicates are not rejected here; callers can check
     * isRecipientAdded first.
     */
    fun addRecipientPair(recipient: Patient) {
        additionalRecipientPhysicianPairs.add(VarPair(recipient, null))
        recipientSelectedAction.value = recipient
    }

    /**
     * If no pair's recipient matches recipientId, nothing is changed.
     */
    fun addPhysician(physician: Physician, recipientId: String) {
        if (recipientPhysicianPair.first?.id == recipientId) {
            recipientPhysicianPair.second = physician
        } else {
            var result = additionalRecipientPhysicianPairs.find { it.first?.id == recipientId }
            result?.second = physician
        }
    }

    /**
     * Only one matching additional pair is removed. The main pair is never touched.
     */
    fun removeRecipient(recipientId: String) {
        val pair = additionalRecipientPhysicianPairs.find { it.first?.id == recipientId }
        if (pair != null) {
            additionalRecipientPhysicianPairs.remove(pair)
        }
    }

    fun removePhysicianForRecipient(recipientId: String) {
        if (recipientId == recipientPhysicianPair.first?.id) {
            recipientPhysicianPair.second = null
        } else {
            additionalRecipientPhysicianPairs.find { it.first?.id == recipientId }?.second = null
        }
    }

    /**
     * Builds a new list: the main recipient first, if set, then the additional recipients in
     * insertion order, skipping null entries.
     */
    fun allSelectedRecipients(): MutableList<Patient> {
        var patients = mutableListOf<Patient>()
        recipientPhysicianPair.first?.let { patients.add(it) }
        patients.addAll(additionalRecipientPhysicianPairs.mapNotNull { it.first })
        return patients
    }

    /**
     * Skips pairs that have no physician yet, so this list can be shorter than
     * allSelectedRecipients and its positions need not match.
     */
    fun allSelectedPhysicians(): MutableList<Physician> {
        var physicians = mutableListOf<Physician>()
        recipientPhysicianPair.second?.let { physicians.add(it) }
        physicians.addAll(additionalRecipientPhysicianPairs.mapNotNull { it.second })
        return physicians
    }

    fun resetRecipients() {
        additionalRecipientPhysicianPairs.clear()
    }

    fun isRecipientAdded(recipient: Patient): Boolean {
        // check main recipient
        if (recipientPhysicianPair.first?.id == recipient.id) return true

        // check in additional recipients
        return additionalRecipientPhysicianPairs.any { it.first?.id == recipient.id }
    }

    /**
     * Matches only by id against the physician slot of the main pair and of every additional pair.
     */
    fun isPhysicianAdded(physician: Patient): Boolean {
        // check main recipient's physician
        if (recipientPhysicianPair.second?.id == physician.id) return true

        // check in additional recipients' physicians
        return additionalRecipientPhysicianPairs.any { it.second?.id == physician.id }
    }
}
