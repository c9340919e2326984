/*
 * Shows provider accounts through AccountAdapter and lets the user accept a provider's invitation.
 * The adapter's listener forwards an accept tap as enableActionAction and each change in list size
 * as providersSetEvent. enableAccount confirms the invitation by the provider's linkId and then
 * shows either a success message with the provider's name or a common error message.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.adapters.AccountAdapter
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Provider

class ManageAccountsViewModel: BaseViewModel() {
    val adapter = AccountAdapter(object: AccountAdapter.Listener {
        override fun onAcceptProvider(account: Provider) {
            enableActionAction.value = account
        }
        override fun onProviderSizeChange(size: Int){
            providersSetEvent.value = size
        }
    })

    val enableActionAction = SingleLiveEvent<Provider>()
    val accountEnabled = SingleLiveEvent<Provider>()
    val providersSetEvent = SingleLiveEvent<Int>()
    fun enableAccount(context: Context, account: Provider) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)

            // accountEnabled fires only when confirmInvitation returned without throwing. Progress
            // is cleared on both paths before the message is set.
            var success = false
            try {
                Cloud2.confirmInvitation(context, account.linkId)
                showProgress.value = null

                showMessage.value =message(context.getString(R.string.message_provider_invitation_success_format, account.name))
                success = true
            } catch(ex: Exception) {
                showProgress.value = null
                val result = ErrorResult.makeCommonError(context, ex)
                showMessage.value = messageError(result.message)
            }

            if (success) {
                accountEnabled.value = account;
            }
        }.end()
    }
}
