package com.renvator.evv.fragments

/**
 * Runs when an end address option is selected: fetches the current coordinates
 * and, if available, opens the new-address form for the end address.
 */
class EndAddressSelectedAction(private val fragment: NewVisitFragment) {
    suspend fun run() {
        val coordinates = fragment.newVisitModel.getCurrentCoordinates(fragment.requireContext())
        // Without coordinates nothing happens and no message is shown.
        if (coordinates != null) {
            // Set to end mode before showing, so the form opens for the end address.
            fragment.newVisitModel.setNewAddressFormAsEnd(coordinates)
            fragment.newVisitModel.showAddNewAddress()
        }
    }
}
