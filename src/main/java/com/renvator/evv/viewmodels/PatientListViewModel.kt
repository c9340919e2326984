/*
 * Backs a patient list: a tap logs a view event and emits openAction with that patient, and search
 * resets the adapter only when the keyword changes.
 */
package com.renvator.evv.viewmodels

import com.renvator.evv.adapters.PatientAdapter
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Patient

class PatientListViewModel : BaseViewModel() {
    val adapter = PatientAdapter(object : PatientAdapter.ItemListener {
        override fun onClick(item: Patient) {
            GATracker.default.send(Events.View.viewPatient(item.id))
            openAction.value = item
        }
    })

    val openAction = SingleLiveEvent<Patient>()

    /**
     * Starting empty means a first search for empty text leaves the adapter untouched.
     */
    private var currentKeyword: String = ""

    fun search(keyword: String) {
        if (currentKeyword != keyword) {
            currentKeyword = keyword

            adapter.reset(keyword)
        }
    }
}
