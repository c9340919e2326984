/*
 * Loads the caregiver-type and state lists for a profile-editing screen, and saves profile
 * changes, first uploading an avatar if one was picked. Each operation runs inside a begin {
 * }.end() block. It sets showProgress while working and clears it before it publishes results to
 * LiveData fields or fires SingleLiveEvents. pickedAvatar must be set before updateUserInfo is
 * called, and a failed upload stops the update. Failures from the upload and the update both go
 * through handleException.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.graphics.Bitmap
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.CaregiverType
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.State
import com.renvator.evv.models.UserProfileParameter
import com.renvator.evv.utils.ImageHelper
import java.util.Calendar

/**
 * Use for editing user's information.
 */
class EditMyProfileViewModel : BaseViewModel() {
    var profileEditField: LogInViewModel.RequiredProfileEditField? = null
    val profileUpdatedAction = SingleLiveEvent<Unit>()
    val onUnauthorizedAction = SingleLiveEvent<Unit>()
    val caregiverTypes = MutableLiveData<List<CaregiverType>>()
    val states = MutableLiveData<List<State>>()
    val dateOfBirth = MutableLiveData<Calendar>()
    val emailMustBeUnique = MutableLiveData<Boolean>(false)
    val phoneMustBeUnique = MutableLiveData<Boolean>(false)

    /**
     * Both lists are published even after a failure. If getStates throws after getCaregiverTypes
     * succeeded, caregiverTypes keeps its loaded list and states becomes empty.
     */
    fun loadCaregiverTypesAndStates(context: Context) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            var caregiverTypes: List<CaregiverType>? = null
            var states: List<State>? = null
            try {
                caregiverTypes = Cloud2.getCaregiverTypes(context)
                states = Cloud2.getStates(context)
            } catch (e: Exception) {
                val errorResult = ErrorResult.makeCommonError(context, e)
                showMessage.value = messageError(errorResult.message)
            }
            showProgress.value = null
            // The elvis fallback means observers always receive a list, never null, so an empty
            // list covers both a failed load and no data.
            this@EditMyProfileViewModel.caregiverTypes.value = caregiverTypes ?: emptyList()
            this@EditMyProfileViewModel.states.value = states ?: emptyList()
        }.end()
    }

    var pickedAvatar: Bitmap? = null

    /**
     * Steps run in a fixed order: upload the avatar, update the profile, then store the returned
     * user with the previously held access token.
     */
    fun updateUserInfo(context: Context, parameter: UserProfileParameter) {
        begin {
            pickedAvatar?.let { pickedAvatar ->
                showProgress.value = context.getString(R.string.spinner_uploading)
                try {
                    val bytes = ImageHelper.imageToBytes(pickedAvatar)
                    Cloud2.uploadAvatar(context, bytes)
                } catch (e: Exception) {
                    showProgress.value = null
                    handleException(context, e)
                    // This leaves the whole begin block, so the profile update is never sent after
                    // a failed avatar upload.
                    return@begin
                }
            }
            showProgress.value = context.getString(R.string.spinner_updating)
            // The token is read before the request and passed back unchanged to setAccount, so
            // only the user part of the stored account is replaced.
            val credentials = AccountManager.shared(context).accessToken!!
            try {
                val details = Cloud2.updateUserInfo(context, parameter)
                // Copies the providers from the response details onto the user object before it is
                // stored, so the saved account carries them.
                details.user.providers = details.providers
                AccountManager.shared(context).setAccount(details.user, credentials)
                showProgress.value = null
                profileUpdatedAction.call()
                // Set only on success, after profileUpdatedAction has fired.
                Settings.shared(context).shouldUpdateUIMenuUser = true
            } catch (e: Exception) {
                showProgress.value = null
                handleException(context, e)
            }
        }.end()
    }

    /**
     * An unauthorized HTTP response fires onUnauthorizedAction and shows no message. Every other
     * exception becomes a common error message.
     */
    private fun handleException(context: Context, e: Exception) {
        if (e is HttpStatusException && e.isUnauthorized) {
            onUnauthorizedAction.call()
        } else {
            val errorResult = ErrorResult.makeCommonError(context, e)
            showMessage.value = messageError(errorResult.message)
        }
    }
}
