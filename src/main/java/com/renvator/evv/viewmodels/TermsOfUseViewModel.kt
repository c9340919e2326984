/*
 * Runs the terms-of-use screen through LiveData. It checks whether the fetched terms have expired,
 * loads the terms text or signals that a URL should be loaded, and sends the user's acceptance.
 * Each Cloud2 call runs inside a begin { }.end() block and reports its result by setting the
 * fields below.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.utils.EvvDateUtils
import java.util.Date

class TermsOfUseViewModel : BaseViewModel() {

    val onReceivedTermsOfUseContent = MutableLiveData<String?>()
    val onShouldLoadURL = MutableLiveData<Boolean?>()
    val onUsersAcceptedTermsOfUse = MutableLiveData<Unit?>()
    val isLoadingTermsOfUse = MutableLiveData<Boolean?>()
    val isUsersScrolledToEnd = MutableLiveData<Boolean>()
    val termsOfUseOutdated = MutableLiveData<Boolean?>()


    /**
     * For example, if now is before effectiveDate the result is false; if now is past
     * expirationDate it is true; between the two it is false.
     */
    fun checkTermsOfUseDate(context: Context) {
        begin {
            val terms = Cloud2.getTermsOfUseContent(context)
            try {
                val startDate = EvvDateUtils.DATE_TIME_FORMATTER.parse(terms.effectiveDate)
                val endDate = EvvDateUtils.DATE_TIME_FORMATTER.parse(terms.expirationDate)

                if (Date().before(startDate)) {
                    termsOfUseOutdated.value = false
                } else {
                    termsOfUseOutdated.value = Date().after(endDate)
                }

            } catch (e: NullPointerException) {
                termsOfUseOutdated.value = false
            }
        }.end()
    }

    fun getTermsOfUseContent(context: Context, canGoBack: Boolean) {
        // When canGoBack is true no request is made; the observer is only told to load the URL.
        if (canGoBack) {
            // load webview
            onShouldLoadURL.value = true
        } else {
            // get html text and set it
            begin {
                isLoadingTermsOfUse.value = true

                try {
                    val terms = Cloud2.getTermsOfUseContent(context)
                    onReceivedTermsOfUseContent.value = terms.body
                } finally {
                    isLoadingTermsOfUse.value = false
                }
            }.end()
        }
    }


    fun acceptTermsOfUse(context: Context) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                Cloud2.acceptTermsOfUse(context)
                // The spinner is cleared before the acceptance event fires, and it is cleared
                // again in the catch, so it ends on both paths.
                showProgress.value = null
                // A null value is used only as a signal that acceptance succeeded.
                onUsersAcceptedTermsOfUse.value = null

            } catch (e: Exception) {
                showProgress.value = null
                // On failure the error becomes a user message and onUsersAcceptedTermsOfUse is not
                // set.
                showMessage.value = messageError(
                    ErrorResult.makeCommonError(context, e).message
                )
            }
        }.end()
    }


}
