/*
 * Tests view-model rules directly, without screens: login failures and a refused saved token
 * against the stub server, the password policy rows, and how a new visit tracks its valid inputs.
 * The server is started once for the class, and the login tests first point the support code at
 * it. Each test counts what a model publishes through count and waits on those counters with
 * waitFor.
 */
package com.renvator.evv.viewmodels

import com.renvator.evv.R
import com.renvator.evv.TestHost
import com.renvator.evv.models.OAuthCredentials
import com.renvator.evv.viewmodels.ViewModelTestSupport.context
import com.renvator.evv.viewmodels.ViewModelTestSupport.count
import com.renvator.evv.viewmodels.ViewModelTestSupport.waitFor
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Login failures (the stand-in server locks an account after 5 wrong passwords), the password
 * policy rows and the inputs a new visit needs.
 */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * The server runs once for all the tests in this class and is stopped when they finish.
     */
    companion object {
        @BeforeClass @JvmStatic fun startServer() = TestHost.startServer()
        @AfterClass @JvmStatic fun stopServer() = TestHost.stopServer()
    }

    @Test
    fun wrongPasswordsTellTheAttemptsLeftUntilTheAccountLocks() {
        ViewModelTestSupport.useStubServer()
        val model = LogInViewModel()
        val messages = count(model.showMessage)
        for (attempt in 1..5) {
            model.loginWithUsernameAndPassword(context, "caregiver", "wrong")
            // Each attempt waits for its own message, so the count matches the attempt number
            // before the next try.
            waitFor("failure message $attempt") { messages() == attempt }
            // On attempt 2, for example, the message says 3 attempts are left. On the fifth
            // attempt the account is disabled.
            val expected = if (attempt < 5) context.getString(R.string.message_username_or_password_incorrect_attempts, 5 - attempt)
                else context.getString(R.string.message_account_disabled)
            assertEquals(expected, model.showMessage.value!!.message)
        }
    }

    @Test
    fun aRefusedSavedTokenBlocksBiometricsAndHidesTheSpinner() {
        ViewModelTestSupport.useStubServer()
        val model = LogInViewModel()
        val blocked = count(model.blockBiometricAction)
        model.loginWithSavedToken(context, OAuthCredentials("Bearer", "bogus", "bogus"))
        // A refused token blocks the biometric action exactly once.
        waitFor("the saved token refused") { blocked() == 1 }
        // The spinner must be gone once the token has been refused.
        assertNull(model.showProgress.value)
    }

    @Test
    fun passwordPolicyRows() {
        val model = ChangePasswordViewModel()
        // Returns the five policy rows in order, followed by the match row.
        fun rows(password: String, confirm: String = password): List<Boolean> {
            model.setPasswordPolicies(context, password, confirm)
            return model.passwordPolicies.value.map { it.isRequirementMet } + model.passwordPolicyMatch.value.isRequirementMet
        }
        // lower, upper, number, at least 8, special, match
        assertEquals(listOf(true, false, false, false, false, true), rows("abc"))
        // "Ab1 x" is only 5 characters long, so the length row fails, while the space counts as
        // the special character.
        assertEquals(listOf(true, true, true, false, true, true), rows("Ab1 x"))
        assertEquals(false, model.isButtonChangePasswordEnabled.value)
        // A confirmation that differs fails only the match row.
        assertEquals(listOf(true, true, true, true, true, false), rows("Abcd#123", "Abcd#124"))
        assertEquals(false, model.isButtonChangePasswordEnabled.value)
        assertEquals(listOf(true, true, true, true, true, true), rows("Abcd#123"))
        assertEquals(true, model.isButtonChangePasswordEnabled.value)
        // An empty password fails every row, including the match row, even though both fields are
        // equal.
        assertEquals(listOf(false, false, false, false, false, false), rows(""))
    }

    @Test
    fun aNewVisitIsCheckedOnceAllNineInputsAreValid() {
        val model = NewVisitViewModel()
        val validations = count(model.callVisitPAValidation)
        val banners = count(model.removeWarningBanner)
        val inputs = listOf(NewVisitViewModel.PROVIDER, NewVisitViewModel.PAYER, NewVisitViewModel.SERVICE,
            NewVisitViewModel.START_DATE, NewVisitViewModel.START_TIME, NewVisitViewModel.END_DATE,
            NewVisitViewModel.END_TIME, NewVisitViewModel.START_ADDRESS, NewVisitViewModel.END_ADDRESS)
        // Eight of the nine inputs are marked valid, and then the first one is marked again, which
        // does not count as a new input.
        inputs.dropLast(1).forEach { model.addToValidInputs(it) }
        model.addToValidInputs(inputs[0])
        assertEquals(0, validations())
        // Only the ninth distinct input triggers the check.
        model.addToValidInputs(inputs.last())
        assertEquals(1, validations())
        // a valid input changed again is checked again
        model.addToValidInputs(NewVisitViewModel.START_TIME)
        assertEquals(2, validations())
        // Removing an input asks for the warning banner to be removed.
        model.removeFromValidInputs(NewVisitViewModel.PAYER)
        assertEquals(1, banners())
        // With PAYER no longer valid, START_TIME changing does not trigger a check, so the count
        // stays at 2.
        model.addToValidInputs(NewVisitViewModel.START_TIME)
        assertEquals(2, validations())
    }
}
