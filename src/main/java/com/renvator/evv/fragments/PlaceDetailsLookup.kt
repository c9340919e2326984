/*
 * Fetches details for one place ID from the visit repository and builds an address from them,
 * which becomes the view model's currently edited address. The view model's start flag sets the
 * address type, so the same lookup serves both the start and the end address. The fragment's
 * progress indicator is hidden whether the lookup succeeds or fails. Any failure is shown in an
 * error message box and does not propagate.
 */
package com.renvator.evv.fragments

import androidx.fragment.app.FragmentActivity

import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.Address
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.utils.MessageBox

class PlaceDetailsLookup(
    private val context: FragmentActivity,
    private val placeId: String,
    private val fragment: NewVisitFragment
) {
    suspend fun run() {
        try {
            val placeDetails = Cloud2.VisitRepository.getPlaceDetails(
                context,
                placeId,
                fragment.newVisitModel.sessionToken.value)
            // A null flag throws here, and the catch below reports that as an error.
            val addressType = if (fragment.newVisitModel.newAddressIsForStart.value!!) {
                Address.NEW_START_ADDRESS_TYPE
            } else {
                Address.NEW_END_ADDRESS_TYPE
            }
            val address = Address(
                addressType,
                placeDetails.getCoordinate(),
                placeDetails.getAddressFromComponents(),
                null,
                placeDetails.getCity(),
                placeDetails.getState(),
                placeDetails.zip,
                "",
                "",
                "",
                false,
                "")
            fragment.newVisitModel.setCurrentEditingAddress(address)
            fragment.hideProgress()
        } catch (e: Exception) {
            fragment.hideProgress()
            val errorResult = ErrorResult.makeCommonError(context, e)
            MessageBox.showError(context, errorResult.message)
        }
    }
}
