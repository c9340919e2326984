/*
 * Drives the registration screen by loading caregiver types for selection and sending a
 * RegistrationParameter to Cloud2.register. Each call shows a spinner text through showProgress,
 * clears it, and reports failures through showMessage built from ErrorResult.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.CaregiverType
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.RegistrationParameter
import java.util.Calendar

class RegistrationViewModel: BaseViewModel() {
    /**
     * One-shot event fired once per successful registration.
     */
    val registeredAction = SingleLiveEvent<Unit>()
    var caregiverTypes = MutableLiveData<List<CaregiverType>>()
    val dateOfBirth = MutableLiveData<Calendar>()
    var selectedCaregiverType: CaregiverType? = null

    /**
     * The spinner is cleared before registeredAction fires, so the screen reacts to success with
     * no progress shown.
     */
    fun register(context: Context, parameter: RegistrationParameter) {
        begin {
            showProgress.value = context.getString(R.string.spinner_register)

            try {
                Cloud2.register(parameter)
                showProgress.value = null
                registeredAction.call()
            } catch (exception: Exception) {
                showProgress.value = null
                showMessage.value = message(ErrorResult.makeCommonError(context, exception).message)
            }
        }.end()
    }

    fun loadCaregiverTypes(context: Context) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)

            // On failure the error is shown and null falls through to the empty list below.
            val caregiverTypes = try {
                Cloud2.getCaregiverTypes(context)
            } catch (e: Exception) {
                showMessage.value = message(ErrorResult.makeCommonError(context, e).message)
                null
            }
            showProgress.value = null

            this.caregiverTypes.value = caregiverTypes ?: listOf()
        }.end()
    }
}
