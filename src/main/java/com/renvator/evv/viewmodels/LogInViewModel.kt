/*
 * Drives the login screen. It signs in with either a username and password or saved OAuth
 * credentials, loads the user's details through Cloud2, and posts each outcome to MutableLiveData
 * fields that the view observes. Both entry points send a successful fetch into continueLogin.
 * That method stores the account and locale, then either asks for a password change or downloads
 * procedure codes and visit reference data. Failures become ErrorResult messages, but a pending
 * EVV_ACTION or FORCE_CHANGE_PASSWORD is posted to requiredActions instead of being shown as an
 * error.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.GsonBuilder
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.OAuthCredentials
import com.renvator.evv.models.RequiredActions
import com.renvator.evv.models.UserDetails
import java.util.Locale

class LogInViewModel : BaseViewModel() {


    var password: String? = null

    /**
     * Profile fields that must be filled in before the user reaches the dashboard; continueLogin
     * collects the blank ones.
     */
    enum class RequiredProfileEditField {
        EMAIL,
        PHONE;
    }

    /**
     * Posted with the full details when login finishes and both email and phone number are
     * present.
     */
    val loginCompletedAction = MutableLiveData<UserDetails>()
    /**
     * Posted instead of loginCompletedAction with the list of blank profile fields, for example
     * [EMAIL] when only the email is blank.
     */
    val loginCompletedWithIssuesAction = MutableLiveData<List<RequiredProfileEditField>>()
    /**
     * Receives the failure text from a saved-token login, so the view can react to a failed
     * biometric or token sign-in separately from a password login.
     */
    val blockBiometricAction = MutableLiveData<String>()
    /**
     * Set by getMessageForRequiredActions when EVV_ACTION is pending, and by continueLogin with
     * FORCE_CHANGE_PASSWORD.
     */
    val requiredActions = MutableLiveData<RequiredActions?>()
    val goToEditProfileAction = MutableLiveData<List<RequiredProfileEditField>>()

    /**
     * Holds the details of the last successful login; continueLogin assigns it before choosing the
     * next step.
     */
    var userDetails: UserDetails? = null



    fun loginWithUsernameAndPassword(context: Context, userName: String, password: String) {

        begin {
            showProgress.value = context.getString(R.string.spinner_loggingin)
            lateinit var details: UserDetails
            var message: String? = null
            var requiredActionsTmp: RequiredActions? = null
            try {
                // The token's credentials are used right away to fetch the user details, and the
                // same credentials are later stored by continueLogin.
                val token = Cloud2.login(userName, password)
                details = Cloud2.userInfo(token.credentials)
                // Copies the provider list onto the user object, so the user saved by
                // AccountManager.setAccount carries its providers.
                details.user.providers = details.providers
                continueLogin(context,details, token.credentials)
            } catch (ex: Exception) {
                showProgress.value = null
                val result = ErrorResult.makeCommonError(context, ex)
                if (result.isBadRequest) {
                    // This exact server message triggers a lookup of the account's required
                    // actions by user name.
                    if (result.message == "Account is not fully set up") {
                        try {
                            requiredActionsTmp = Cloud2.accountRequiredActions(userName)
                            message = getMessageForRequiredActions(requiredActionsTmp, context, userName)
                            message = context.getString(R.string.message_account_disabled)
                        } catch (e: Exception) {
                            val tmpResult = ErrorResult.makeCommonError(context, e)
                            message = when (tmpResult.message) {
                                "Invalid credentials!" -> context.getString(R.string.message_username_or_password_incorrect)
                                else -> tmpResult.message
                            }
                            message = context.getString(R.string.message_account_disabled)
                        }
                    } else {
                        message = context.getString(R.string.message_account_disabled)
                    }

                } else if (result.isUnauthorized) {
                    try {
                        // An empty action list makes getMessageForRequiredActions take its
                        // failure-status branch, which turns a 401 into a locked-account or
                        // remaining-attempts message.
                        requiredActionsTmp = RequiredActions(emptyList())
                        message = getMessageForRequiredActions(requiredActionsTmp, context, userName)
                    } catch (e: Exception) {
                        val tmpResult = ErrorResult.makeCommonError(context, e)
                        message = when (tmpResult.message) {
                            "Invalid credentials!" -> context.getString(R.string.message_username_or_password_incorrect)
                            else -> tmpResult.message
                        }
                    }
                } else {
                    message = result.message
                }
                // The error is shown only when no EVV_ACTION is pending. In that case
                // getMessageForRequiredActions has already posted the actions to requiredActions,
                // and the view handles them there.
                if (requiredActionsTmp == null || requiredActionsTmp.actions.isEmpty() || !requiredActionsTmp.actions.contains("EVV_ACTION")) {
                    showMessage.value = BaseViewModel.messageError(message!!)
                }
            }
        }.end()
    }

        // With an EVV_ACTION pending the user must update the password; otherwise report the failed-login status.
        private suspend fun getMessageForRequiredActions(requiredActionsFetched: RequiredActions, context: Context, userName: String): String {
            // The branch depends only on whether EVV_ACTION appears in the fetched list. Any other
            // actions, or an empty list, lead to the failure-status query.
            when {
                requiredActionsFetched.actions.isEmpty() || !requiredActionsFetched.actions.contains("EVV_ACTION") -> {
                    val status = Cloud2.failureLoginStatus(userName)
                    return when {
                        // A null errorName means the status describes the account itself, so the
                        // lock flag and the remaining-attempt count decide the message.
                        status.errorName == null -> {
                            when {
                                status.accountIsLocked -> {
                                    context.getString(R.string.message_account_disabled)
                                }
                                else -> {
                                    // The remaining-attempt count fills the format string; for
                                    // example, with 2 attempts left the resource's placeholder
                                    // becomes 2.
                                    String.format(context.getString(R.string.message_username_or_password_incorrect_attempts), status.remainingLoginAttempts)

                                }
                            }

                        }
                        else -> {
                            // A status that carries an errorName gets the plain
                            // incorrect-credentials text without a count.
                            context.getString(R.string.message_username_or_password_incorrect)
                        }
                    }
                }
                else -> {
                    // A side effect: the caller treats a pending EVV_ACTION as handled here and
                    // skips its own error message.
                    requiredActions.value = requiredActionsFetched
                    return context.getString(R.string.message_password_reset_temporary_update)

                }
            }

        }

    fun loginWithSavedToken(context: Context, oAuthCredentials: OAuthCredentials) {

        begin {
            showProgress.value = context.getString(R.string.spinner_loggingin)
            lateinit var details: UserDetails
            try {
                details = Cloud2.userInfo(oAuthCredentials)
                details.user.providers = details.providers
                // Clears the expired flag before continuing, and the catch sets it to true again
                // on a 401. Settings therefore reflects the result of the latest saved-token
                // attempt.
                Settings.shared(context).sessionExpiredForBiometric = false
                continueLogin(context,details, oAuthCredentials)

            } catch (ex: Exception) {
                showProgress.value = null
                val result = ErrorResult.makeCommonError(context, ex)
                var message: String
                if (result.isUnauthorized) {
                    Settings.shared(context).sessionExpiredForBiometric = true
                    message = context.getString(R.string.session_expired_message)
                } else {
                    message = result.message
                }
                // Every failure of this path, expired or not, goes to blockBiometricAction rather
                // than showMessage.
                blockBiometricAction.value = message
            }
        }.end()
    }

    /**
     * Runs after user details are fetched, for both password and saved-token logins. The account
     * is stored before branching, so the logout calls below undo that storage when the user cannot
     * continue.
     */
    private fun continueLogin(context: Context, userDetails: UserDetails, oAuthCredentials: OAuthCredentials) {
        begin {
            try {
                // The success notice runs in its own begin block; its failure is only logged and
                // does not stop the login.
                Cloud2.setLoginSuccess(context)
            } catch (ex: Exception) {
                Log.d(ex.message,"Failure calling endpoint users/login-success")
            }
        }.end()


        AccountManager.shared(context).setAccount(userDetails.user, oAuthCredentials)
        this.userDetails = userDetails
        val userLocale = userDetails.language
        if (userLocale != null) {
            // The language string from the user details becomes the preferred Locale, for example
            // "es" gives Locale("es").
            val locale = Locale(userLocale)
            Settings.shared(context).preferredLocale = locale
        }


        when {
            // If the user has providers, a forced password change is refused as bad credentials
            // and the session is logged out. With no providers, the view is told to ask for a new
            // password.
            userDetails.user.status == "FORCE_CHANGE_PASSWORD" -> {
                when {
                    userDetails.providers.isNotEmpty() -> {
                        showProgress.value = null
                        AccountManager.shared(context).logout()
                        showMessage.value = BaseViewModel.messageError(context.getString(R.string.message_username_or_password_incorrect))
                    }
                    else -> {

                        val requiredActions = RequiredActions(listOf("FORCE_CHANGE_PASSWORD"))
                        this@LogInViewModel.requiredActions.value = requiredActions

                    }
                }

            }

            else -> {

                begin {
                        // A user without any provider is logged out with a warning, because the
                        // rest of the flow needs provider data.
                        if (userDetails.providers.isEmpty()) {
                            showProgress.value = null
                            AccountManager.shared(context).logout()
                            showMessage.value = BaseViewModel.messageWarning(context.getString(R.string.alert_cannot_use_app))

                        } else {
                            val userId = userDetails.user.id
                            try {
                                val allUserProcedureCode = Cloud2.getAllProcedureCodesByUser(context, userId)
                                val gson = GsonBuilder().create()
                                val allCodeJson: String = gson.toJson(allUserProcedureCode)
                                // The procedure codes are stored as a Gson JSON string in Settings
                                // rather than as objects.
                                Settings.shared(context).allProcedureCodeOfUser = allCodeJson
                                // Records which environment the online data was loaded from, by
                                // copying the current environment value.
                                Settings.shared(context).environmentOnline =  Settings.shared(context).environment
                                showProgress.value = null
                                // A profile without an email or a phone number is completed
                                // before the dashboard.
                                val missingFields = listOfNotNull(
                                    RequiredProfileEditField.EMAIL.takeIf { userDetails.user.email.isBlank() },
                                    RequiredProfileEditField.PHONE.takeIf { userDetails.user.phoneNumber.isBlank() })
                                // For example, a blank email with a present phone number gives
                                // [EMAIL], so the view is sent to the profile-issue path.
                                if (missingFields.isEmpty()) loginCompletedAction.value = userDetails
                                else loginCompletedWithIssuesAction.value = missingFields

                            }catch (ex : HttpStatusException) {
                                showProgress.value = null
                                AccountManager.shared(context).logout()
                                val result = ErrorResult.makeCommonError(context, ex)
                                showMessage.value = BaseViewModel.messageError(result.message!!)
                            }



                    }
                }.end()


                // Signers and unable-to-sign reasons load in a separate begin block with its own
                // HttpStatusException handler, which logs the user out on failure.
                begin {
                    try {
                        val userId = userDetails.user.id
                        Cloud2.VisitRepository.signers(context, userId)
                        Cloud2.VisitRepository.getUnableToSignReasons(context)
                    }catch (ex : HttpStatusException) {
                        showProgress.value = null
                        AccountManager.shared(context).logout()
                        val result = ErrorResult.makeCommonError(context, ex)
                        showMessage.value = BaseViewModel.messageError(result.message!!)
                    }

                }.end()


                // Actions taken and reason codes load the same way. A failure here also logs the
                // user out, even if the procedure-code block already posted a completion.
                begin {
                    try {
                        val userId = userDetails.user.id
                        Cloud2.getAllActionTaken(context, userId)
                        Cloud2.getAllReasonCode(context, userId)
                    } catch (ex : HttpStatusException) {
                        showProgress.value = null
                        AccountManager.shared(context).logout()
                        val result = ErrorResult.makeCommonError(context, ex)
                        showMessage.value = BaseViewModel.messageError(result.message!!)
                    }

                }.end()

            }
        } }
}
