/*
 * Extensions on NewVisitFragment: one fills the new-address form with the current coordinates and
 * shows it, doing nothing if no coordinates come back; the other starts the first saved care plan.
 */
package com.renvator.evv.fragments

import com.renvator.evv.models.SavedCarePlan

internal suspend fun NewVisitFragment.setStartAddressFromCurrentLocation() {
    newVisitModel.getCurrentCoordinates(requireContext())?.let { coords ->
        newVisitModel.setNewAddressFormAsStart(coords)
        newVisitModel.showAddNewAddress()
    }
}

internal fun NewVisitFragment.startCarePlanFromSaved(savedCarePlans: List<SavedCarePlan>) {
    modelDetails.startCarePlan(requireActivity(), savedCarePlans[0], true)
}
