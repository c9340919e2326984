/*
 * Requests the username for a contact string and signals completion through
 * retrieveUsernameAction. Progress shows while the call runs and is cleared on every path before
 * any event or message is emitted.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult

/**
 * Use for retrieving user's username.
 */
class ForgotUsernameViewModel : BaseViewModel() {
    val retrieveUsernameAction = SingleLiveEvent<Unit>()

    fun retrieveUsername(context: Context, contact: String) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                Cloud2.retrieveUsername(contact)
                showProgress.value = null
                retrieveUsernameAction.call()
            } catch (e: Exception) {
                showProgress.value = null
                val errorResult = ErrorResult.makeCommonError(context, e)
                // Only a missing network is reported; other failures continue like a success.
                if (errorResult.noNetwork) {
                    // A no-network failure shows a message with its own title instead of the
                    // generic error text, and retrieveUsernameAction is not fired.
                    showMessage.value = messageError(context.getString(R.string.message_no_network), context.getString(R.string.title_no_network))
                } else {
                    retrieveUsernameAction.call()
                }
            }
        }.end()
    }
}
