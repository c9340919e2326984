/*
 * Queries the visit repository for address suggestions that match the input, then stores the
 * result in the view model. The progress indicator is hidden whether the query succeeds or fails.
 * On failure an error box is shown and an empty list is stored, so the earlier results are
 * cleared.
 */
package com.renvator.evv.fragments

import androidx.fragment.app.FragmentActivity

import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.AddressSuggestion
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.utils.MessageBox

class SearchSuggestionsLookup(
    private val context: FragmentActivity,
    private val input: String,
    private val fragment: NewVisitFragment
) {
    suspend fun run() {
        val suggestions = try {
            // A missing current coordinate sends 0.0 for both latitude and longitude.
            Cloud2.VisitRepository.searchForSuggestions(
                context,
                input,
                fragment.newVisitModel.currentUserCoordinate.value?.latitude ?: 0.0,
                fragment.newVisitModel.currentUserCoordinate.value?.longitude ?: 0.0,
                fragment.newVisitModel.sessionToken.value)
                .suggestions
            .also {
                fragment.hideProgress()
            };
        } catch (e: java.lang.Exception) {
            fragment.hideProgress()
            val errorResult = ErrorResult.makeCommonError(context, e)
            MessageBox.showError(context, errorResult.message)
            listOf<AddressSuggestion>()
        }
        fragment.newVisitModel.setSuggestionResults(suggestions)
    }
}
