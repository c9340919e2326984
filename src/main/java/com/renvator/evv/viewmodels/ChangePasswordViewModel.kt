/*
 * Checks a new password against five character and length rules plus a confirmation match, and
 * runs the password change through Cloud2. setPasswordPolicies rebuilds all five rule results from
 * the typed password and publishes them as a list. It then calls validatePolicyMatch, which
 * publishes the match result and recomputes from all six flags whether the change button is
 * enabled. Because the rule results live in lateinit fields, setPasswordPolicies must run before
 * validatePolicyMatch is called on its own. changePassword does not read the flags and reports
 * success through passwordChangedAction or failure through showMessage.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.composables.password.PasswordPolicy
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import java.util.regex.Matcher
import java.util.regex.Pattern
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class ChangePasswordViewModel : BaseViewModel() {

    /**
     * Holds the five rule results in a fixed order: lower case, upper case, number, minimum
     * length, special character.
     */
    private val _passwordPolicies = MutableStateFlow<List<PasswordPolicy>>(listOf())
    val passwordPolicies: StateFlow<List<PasswordPolicy>> = _passwordPolicies

    /**
     * Starts unmet with an empty label until validatePolicyMatch first runs.
     */
    private val _passwordPolicyMatch = MutableStateFlow(PasswordPolicy("",false))
    val passwordPolicyMatch: StateFlow<PasswordPolicy> = _passwordPolicyMatch

    /**
     * Each is reassigned on every setPasswordPolicies call, and reading one before the first call
     * throws.
     */
    private lateinit var passwordPolicyLowerCase: PasswordPolicy
    private lateinit var passwordPolicyUpperCase: PasswordPolicy
    private lateinit var passwordPolicyNumber: PasswordPolicy
    private lateinit var passwordPolicyMinLength: PasswordPolicy
    private lateinit var passwordPolicySpecialChar: PasswordPolicy

    val isButtonChangePasswordEnabled = MutableLiveData(false)

    val passwordChangedAction = SingleLiveEvent<String>()

    /**
     * With the empty defaults every rule and the match come out false, so the first call shows all
     * requirements unmet and disables the button.
     */
    fun setPasswordPolicies(context: Context, newPassword: String = "", confirmPassword: String = "") {
        passwordPolicyLowerCase = PasswordPolicy(context.getString(R.string.password_policy_lower_case), validatePolicyLowerCase(newPassword))
        passwordPolicyUpperCase = PasswordPolicy(context.getString(R.string.password_policy_upper_case), validatePolicyUpperCase(newPassword))
        passwordPolicyNumber = PasswordPolicy(context.getString(R.string.password_policy_number), validatePolicyNumber(newPassword))
        passwordPolicyMinLength = PasswordPolicy(context.getString(R.string.password_policy_min_length), validatePolicyMinLength(newPassword))
        passwordPolicySpecialChar = PasswordPolicy(context.getString(R.string.password_policy_special_char), validatePolicySpecialChar(newPassword))

        _passwordPolicies.value = listOf(passwordPolicyLowerCase,
                                         passwordPolicyUpperCase,
                                         passwordPolicyNumber,
                                         passwordPolicyMinLength,
                                         passwordPolicySpecialChar)

        validatePolicyMatch(context, newPassword, confirmPassword)
    }

    private fun validatePolicyLowerCase(newPassword: String): Boolean {
        val regex = "^(?=.*[a-z]).*$"
        return validatePattern(newPassword, regex) // ?= positive lookahead. only succeeds if condition is met
    }

    private fun validatePolicyUpperCase(newPassword: String): Boolean {
        val regex = "^(?=.*[A-Z]).*$"
        return validatePattern(newPassword, regex) // ?= positive lookahead. only succeeds if condition is met
    }

    private fun validatePolicyNumber(newPassword: String): Boolean {
        val regex = "^(?=.*[0-9]).*$"
        return validatePattern(newPassword, regex) // ?= positive lookahead. only succeeds if condition is met
    }

    private fun validatePolicyMinLength(newPassword: String): Boolean {
        // Needs at least 8 characters, so "Abc1!" gives false and "Abcdef1!" gives true.
        return if (newPassword.count() > 0) newPassword.count() >= 8 else false
    }

    /**
     * Passes if any one listed symbol appears, space included; the hyphen, brackets, dot, question
     * mark and backslash are escaped inside the class.
     */
    private fun validatePolicySpecialChar(newPassword: String): Boolean {
        // - hyphen escaped using \
        val regex1 = "^(?=.*[~! @#$%^&*_\\-+=`|(){}\\[\\]:;\"'<>,\\.\\?/\\\\]).*$"
        return validatePattern(newPassword, regex1) // ?= positive lookahead. only succeeds if condition is met
    }

    /**
     * Empty input returns false without compiling; otherwise matches() must cover the whole
     * string, and since . skips line terminators by default, a password containing a newline fails
     * every regex rule.
     */
    private fun validatePattern(newPassword: String, regex: String): Boolean {
        return if (newPassword.count() > 0) {
            val pattern: Pattern = Pattern.compile(regex)
            val matcher: Matcher = pattern.matcher(newPassword)
            matcher.matches()
        } else { false }
    }

    /**
     * Both fields must be non-empty and equal, so two empty fields do not count as matching.
     */
    fun validatePolicyMatch(context: Context, newPassword: String, confirmPassword: String) {
        val passwordPolicyMatchValue = (
                newPassword.count() > 0
                        && confirmPassword.count() > 0
                        && confirmPassword == newPassword
                )

        _passwordPolicyMatch.value = PasswordPolicy(context.getString(R.string.password_policy_match), passwordPolicyMatchValue)

        tryToEnableButtonChangePassword()
    }

    /**
     * True only when all six flags hold, for example "Abcdef1!" typed in both fields.
     */
    private fun tryToEnableButtonChangePassword() {
        isButtonChangePasswordEnabled.value = (
            passwordPolicyLowerCase.isRequirementMet &&
            passwordPolicyUpperCase.isRequirementMet &&
            passwordPolicyNumber.isRequirementMet &&
            passwordPolicyMinLength.isRequirementMet &&
            passwordPolicySpecialChar.isRequirementMet &&
            _passwordPolicyMatch.value.isRequirementMet
        )
    }

    fun changePassword(context: Context, oldPassword: String, newPassword: String, forRequiredActions: Boolean?, username: String?) {
        begin {
            showProgress.value = context.getString(R.string.spinner_updating)
            try {

                // The required-actions route is used only when forRequiredActions is true and a
                // username is given; null or false falls back to the normal change.
                if (forRequiredActions == true && !username.isNullOrEmpty()) {
                    Cloud2.changePasswordForRequiredActions(context, username, oldPassword, newPassword)
                } else {
                    Cloud2.changePassword(context, oldPassword, newPassword)
                }

                // Reached only if the Cloud2 call did not throw, and the new password is handed to
                // observers.
                passwordChangedAction.value = newPassword
            } catch (e: Exception) {
                // Clears the spinner before showing the error built from the exception.
                showProgress.value = null
                val errorResult = ErrorResult.makeCommonError(context, e)
                showMessage.value = messageError(errorResult.message);
            }
        }.end()
    }
}
