/*
 * Requests a password reset for a contact string and signals completion through
 * passwordChangedAction. Progress shows while the call runs and is cleared on every path before
 * any event or message is emitted.
 */
package com.renvator.evv.viewmodels

import androidx.fragment.app.FragmentActivity
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult

/**
 * Use for resetting user's password.
 */
class ForgotPasswordViewModel : BaseViewModel() {
    val passwordChangedAction = SingleLiveEvent<Unit>()

    fun resetPassword(activity: FragmentActivity, contact: String) {
        begin {
            showProgress.value = activity.getString(R.string.spinner_loading)
            try {
                Cloud2.resetPassword(contact)
                showProgress.value = null
                passwordChangedAction.call()
            } catch (e: Exception) {
                showProgress.value = null
                val errorResult = ErrorResult.makeCommonError(activity, e)
                // Only a missing network is reported; other failures continue like a success.
                if (errorResult.noNetwork) {
                    // A no-network failure shows a message with its own title instead of the
                    // generic error text, and passwordChangedAction is not fired.
                    showMessage.value = messageError(activity.getString(R.string.message_no_network), activity.getString(R.string.title_no_network))
                } else {
                    passwordChangedAction.call()
                }
            }
        }.end()
    }
}
