/*
 * Wraps BiometricPrompt to run one fingerprint unlock over a caller-supplied CryptoObject and
 * report the outcome through a Callback. The secondary constructor must run first to set context,
 * host activity, crypto object and callback, and authenticate is called afterwards to build and
 * show the prompt. Prompt events come back through authenticationCallback. Success and non-cancel
 * errors reach the Callback after a short delay, while a failed match only changes the status
 * text.
 */
package com.renvator.evv.utils.pin

import android.content.Context
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.log
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import java.util.concurrent.Executor
import kotlinx.coroutines.delay

/**
 * Helps fingerprint-unlock button work.
 */
class BiometricUiHelper() {

    /**
     * Receives every outcome that the helper forwards; when the prompt ends without success, at
     * most one of onAuthenticated or onError is called.
     */
    interface Callback {

        /**
         * Called when the fingerprint is successfully authenticated.
         */
        fun onAuthenticated(result: BiometricPrompt.AuthenticationResult)
        /**
         * Called when authentication ends with an error
         */
        fun onError(message: CharSequence)
        /**
         * Called when the helper changes the status text
         */
        fun onStatusTextChanged(message: CharSequence)
    }

    /**
     * Host for the prompt; the secondary constructor sets it and authenticate requires it or
     * fragment to be non-null.
     */
    private var activity: BaseActivity? = null
    private var fragment: Fragment? = null

    /**
     * Both lateinit fields must be set before authenticate runs or any prompt event arrives, or
     * Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var callback: Callback
    lateinit var context: Context

    private lateinit var executor: Executor
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    /**
     * The cipher inside is only usable after success, when it comes back in the
     * AuthenticationResult passed to onAuthenticated.
     */
    private lateinit var cryptoObject: BiometricPrompt.CryptoObject

    private lateinit var biometricPrompt: BiometricPrompt

    /* Errors caused by the user cancelling the prompt or tapping the negative
     * button are not reported to the callback.  */

    private val authenticationCallback = object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
            super.onAuthenticationError(errorCode, errString)
            log(tag, "onAuthenticationError $errorCode: $errString")
            // ERROR_LOCKOUT is shown with the app's own text instead of errString.
            if (errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON && errorCode != BiometricPrompt.ERROR_USER_CANCELED) {
                // The delay is a suspending call, so the block given to begin must be a suspending
                // lambda.
                end(begin {
                    // wait before calling callback
                    delay(ERROR_TIMEOUT_MILLIS)
                    callback.onError(
                        if (errorCode == BiometricPrompt.ERROR_LOCKOUT)
                            context.getString(R.string.biometric_error_too_many_attempts)
                        else errString
                    )
                })
            }
        }

        // A single unrecognised attempt keeps the prompt open, so it is shown as status text and
        // not as an error.
        override fun onAuthenticationFailed() {
            super.onAuthenticationFailed()
            log(tag, "onAuthenticationFailed")
            showErrorText(R.string.try_again)
        }

        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
            super.onAuthenticationSucceeded(result)
            log(tag, "onAuthenticationSucceeded")
            // Success is forwarded after SUCCESS_DELAY_MILLIS (300 ms), not at once.
            end(begin {
                delay(SUCCESS_DELAY_MILLIS)
                callback.onAuthenticated(result)
            })
        }
    }

    /**
     * The no-argument primary constructor leaves context, callback and cryptoObject uninitialised,
     * so this constructor is the usable entry point.
     */
    constructor(context: Context, activity: BaseActivity, cryptoObject: BiometricPrompt.CryptoObject, callback: Callback) : this() {
        this.context = context
        this.activity = activity
        this.cryptoObject = cryptoObject
        this.callback = callback
    }

    /**
     * Set up a PromptInfo object for initialization of the dialog.
     */
    fun authenticate(negativeButtonText: String) {
        // With the main executor, all authenticationCallback methods run on the main thread.
        executor = ContextCompat.getMainExecutor(context)

        if (activity != null)
            biometricPrompt = BiometricPrompt(activity!!, executor, authenticationCallback)
        // When both hosts are set, this assignment replaces the activity-based prompt.
        if (fragment != null)
            biometricPrompt = BiometricPrompt(fragment!!, executor, authenticationCallback)

        // setNegativeButtonText is required here, because build throws without it when device
        // credentials are not allowed.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle(context.getString(R.string.touch_id_for_tellus_evv))
            .setDescription(context.getString(R.string.text_pin_hint))
            .setNegativeButtonText(negativeButtonText).build()

        // Passing cryptoObject ties success to the Keystore key, so the result carries an unlocked
        // cipher.
        biometricPrompt.authenticate(promptInfo, cryptoObject)
    }

    private fun showErrorText(resId: Int) {
        showErrorText(context.getString(resId))
    }

    private fun showErrorText(error: CharSequence) {
        callback.onStatusTextChanged(error)
    }

    companion object {

        private const val ERROR_TIMEOUT_MILLIS = 300L
        private const val SUCCESS_DELAY_MILLIS = 300L
        private const val tag = "BiometricUI"
    }
}
