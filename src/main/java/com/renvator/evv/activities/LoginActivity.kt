/*
 * Runs the login screen: it takes a username and password or a biometric unlock, passes them to
 * LogInViewModel, and reacts to the view model's LiveData results by opening the dashboard, the
 * terms of use, a profile edit or a forced password change. The login observers set the info and
 * profileIncomplete fields, and the terms-of-use observer reads them. That order holds because
 * checkTermsOfUseDate is only called after info has been assigned. Intents to the dashboard and
 * the terms screen get flags derived from Settings.lastLogoutId, plus this activity's own extras.
 * Nested dialogs ask for location permission on first creation.
 */
package com.renvator.evv.activities

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import com.google.gson.Gson
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.fragments.ChangePasswordFragment
import com.renvator.evv.fragments.EditMyProfileFragment
import com.renvator.evv.fragments.ForgotPasswordFragment
import com.renvator.evv.fragments.ForgotUsernameFragment
import com.renvator.evv.fragments.TermsOfUseFragment
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.RequiredActions
import com.renvator.evv.models.UserDetails
import com.renvator.evv.utils.EnvironmentDialog
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.MultiTapListener
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.pin.BiometricUiHelper
import com.renvator.evv.utils.pin.BiometricUtil
import com.renvator.evv.utils.views.PasswordUtils
import com.renvator.evv.viewmodels.LogInViewModel
import com.renvator.evv.viewmodels.TermsOfUseViewModel

open class LoginActivity : BaseActivity() {
    private lateinit var buttonLogInWithBiometric: View
    private lateinit var editTextUserName: EditText
    private lateinit var editTextPassword: EditText
    protected lateinit var buttonForgotPassword: View
    protected lateinit var buttonForgotUsername: View
    private lateinit var labelUsername: TextView
    private lateinit var labelPassword: TextView
    /**
     * Details of the user who logged in, assigned by the login observers before any terms-of-use
     * check starts, then forwarded to the next screen.
     */
    lateinit var info: UserDetails
    private lateinit var model: LogInViewModel
    private lateinit var termsOfUseViewModel: TermsOfUseViewModel
    private lateinit var buttonLogIn: Button
    /**
     * Set to true only by the completed-with-issues path. It picks where the terms observer routes
     * and is passed to the terms screen.
     */
    var profileIncomplete = false

    /**
     * After a forced password change returns OK, the password field is cleared so the old password
     * is not submitted again.
     */
    private val getNewPassword = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    {
        if (it.resultCode == Activity.RESULT_OK)
        {
            editTextPassword.setText("")
        }
    }

    /**
     * Re-emits the stored userDetails through loginCompletedAction, so a saved profile runs the
     * normal completed path with profileIncomplete reset to false. Nothing happens if the extra is
     * missing or userDetails is null.
     */
    private val getProfileSuccessfullyEdited = registerForActivityResult(ActivityResultContracts.StartActivityForResult())
    {
        if (it.resultCode == Activity.RESULT_OK)
        {
            if (it.data?.getBooleanExtra(KEY_SUCCESSFULLY_EDITED, false) == true)
            {
                model.userDetails?.let { info ->
                    model.loginCompletedAction.value = info
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        model = ViewModelProvider(this)[LogInViewModel::class.java]
        termsOfUseViewModel = ViewModelProvider(this)[TermsOfUseViewModel::class.java]
        buttonLogIn = findViewById(R.id.login_button)
        buttonLogInWithBiometric = findViewById(R.id.buttonLoginWithBiometric)
        val envView = findViewById<TextView>(R.id.login_environment_button)
        envView.text = Utils.getAppNameVersion(this)

        labelPassword = findViewById(R.id.label_password)
        labelUsername = findViewById(R.id.label_username)
        setRequiredTo(labelPassword)
        setRequiredTo(labelUsername)

        editTextUserName = findViewById(R.id.login_username_input)
        editTextPassword = findViewById<EditText>(R.id.login_password_input).apply {
            // The keyboard's Done action submits the fields just like the login button does.
            // Returning true consumes the action, and any other action id falls through to default
            // handling.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    closeKeyboard(this)
                    loginWithUsernameAndPassword(
                        editTextUserName.text.toString().trim(), text.toString().trim()
                    )
                    true
                } else {
                    false
                }
            }
        }

        PasswordUtils.setPasswordVisibility(
            editTextPassword,
            findViewById<ImageView>(R.id.login_eyevisibilityindicator)
        )

        //Set username from last logged, unless is changing user
        val preferences: SharedPreferences? = getSharedPreferences(
            getString(R.string.preference_file_key), MODE_PRIVATE
        )
        // The switching-user flag applies to one launch only. It is cleared right away with
        // commit, and the username field is left blank. Every other launch prefills the last
        // logged-in username.
        if (preferences?.getBoolean(KEY_SWITCHING_USER, false) == true) {
            with(preferences?.edit()) {
                this?.putBoolean(KEY_SWITCHING_USER, false)
                this?.commit()
            }
        } else {
            editTextUserName.setText(
                Settings.shared(this).lastLoggedUsername
            )
        }

        buttonLogIn.setOnClickListener {
            closeKeyboard(it)

            // The progress spinner starts before validation. verifyParameter hides it again when a
            // field is empty.
            showProgress(getString(R.string.spinner_loggingin))
            loginWithUsernameAndPassword(editTextUserName.text.toString().trim(), editTextPassword.text.toString().trim())
        }

        buttonLogInWithBiometric.visibility = View.GONE
        // The biometric button appears only when all of these hold: the user enabled biometrics,
        // the device has the service, the API level is at least M, a decryption crypto object
        // could be created, and the biometric session has not expired.
        val isUsingBiometric = Settings.shared(this).useBiometric &&
                BiometricUtil.hasBiometricService(this) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        val cryptoObject = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            BiometricUtil.createCryptoObjectForDecryption(this) else null
        if (isUsingBiometric && cryptoObject != null && !Settings.shared(this).sessionExpiredForBiometric) {
            buttonLogInWithBiometric.visibility = View.VISIBLE
        }

        if (cryptoObject != null) {
            // The listener is attached whenever a crypto object exists, even if the button stays
            // hidden. Session expiry is checked again at tap time because it can change after
            // onCreate.
            buttonLogInWithBiometric.setOnClickListener {
                closeKeyboard(it)
                // handle biometric auth only if session is not expired
                if (!Settings.shared(this).sessionExpiredForBiometric) {
                    showBiometricAuthenticationDialog(cryptoObject)
                }
            }
        }

        findViewById<ImageView>(R.id.fingerIcon).background = ContextCompat.getDrawable(this, R.drawable.ic_fingerprint_small)?.let {
            Utils.changeDrawableColor(it, ContextCompat.getColor(this, R.color.colorPrimary))
        }

        // MultiTapListener, built with the arguments 7 and 1000, opens EnvironmentDialog from taps
        // on the version label.
        envView.setOnClickListener(MultiTapListener(Handler(), 7, 1000) {
            EnvironmentDialog(this).show(supportFragmentManager, null)
        })

        buttonForgotPassword = findViewById(R.id.login_passwordhelp_button)
        buttonForgotPassword.setOnClickListener {
            startActivity(Intent(this, ForgotPasswordFragment.WrapperActivity::class.java))
        }
        buttonForgotUsername = findViewById(R.id.login_forgotusername_button)
        buttonForgotUsername.setOnClickListener {
            startActivity(Intent(this, ForgotUsernameFragment.WrapperActivity::class.java))
        }

        // Shown only on a fresh start, so a recreated activity does not stack a second permission
        // dialog.
        if (savedInstanceState == null && !Utils.hasLocationPermission(this)) {
            LocationServicesDialog().show(supportFragmentManager, null)
        }

        // region ViewModel Bindings
        observeViewModel(model)
        // LiveData redelivers its last value when an observer attaches again. Resetting to null
        // keeps the message and the hiding of the button from repeating after recreation.
        model.blockBiometricAction.observe(this) { message ->
            message?.let {
                MessageBox.show(this, message, null)
                buttonLogInWithBiometric.visibility = View.GONE
                model.blockBiometricAction.value = null
            }
        }
        // The value must be non-null. Accepted terms go straight to the dashboard. Otherwise
        // checkTermsOfUseDate starts a check whose result arrives in the termsOfUseOutdated
        // observer below.
        model.loginCompletedAction.observe(this) { info ->
            this.info = info!!
            Settings.shared(this).lastLoggedUsername = this.info.user.userName
            profileIncomplete = false

            // Verify if has accepted the last terms of use, before go Dashboard
            if (this.info.user.acceptedTerms) {
                goToDashboardActivity(this.info)
            } else {
                termsOfUseViewModel.checkTermsOfUseDate(this)
            }
        }
        // Marks the profile as pending and incomplete. If the terms are accepted, the user is sent
        // to complete the profile only when required fields are listed. An empty or null list does
        // nothing here.
        model.loginCompletedWithIssuesAction.observe(this) { fields: List<LogInViewModel.RequiredProfileEditField>? ->
            info = model.userDetails!!
            Settings.shared(this).pendingEditProfile = true
            Settings.shared(this).lastLoggedUsername = info.user.userName
            profileIncomplete = true

            // Verify if has accepted the last terms of use, before go Dashboard
            if (info.user.acceptedTerms) {
                if (!fields.isNullOrEmpty()) {
                    // redirect to profile
                    sendToCompleteUser()
                }
            } else {
                termsOfUseViewModel.checkTermsOfUseDate(this)
            }
        }
        // Opens the profile editor with back navigation disabled. The result returns through
        // getProfileSuccessfullyEdited.
        model.goToEditProfileAction.observe(this) { fields: List<LogInViewModel.RequiredProfileEditField>? ->
            if (!fields.isNullOrEmpty()) {
                Settings.shared(this).pendingEditProfile = true
                val intent = Intent(this, EditMyProfileFragment.WrapperActivity::class.java)
                intent.putExtra("canGoBackPreviousScreen", false)
                // Handle return of edited profile
                getProfileSuccessfullyEdited.launch(intent)
            }
        }
        // Only a value of exactly true skips the terms screen, going to profile completion or the
        // dashboard depending on profileIncomplete. False and null both open the terms screen.
        termsOfUseViewModel.termsOfUseOutdated.observe(this) { isOutdated: Boolean? ->
            val userDetails = info

            // Handle required verification of terms of use acceptance
            if (isOutdated == true) {
                if (profileIncomplete) {
                    Settings.shared(this).pendingEditProfile = true
                    sendToCompleteUser()
                } else {
                    goToDashboardActivity(userDetails)
                }
            } else {
                goToTermsOfUseActivity(userDetails)
            }
        }

        // Handle password update required
        model.requiredActions.observe(this) { values: RequiredActions? ->
            values?.let {
                // The username and old password come from the input fields, not from info, so they
                // match what the user just typed.
                val username = editTextUserName.text.toString().trim()
                val intent = Intent(this, ChangePasswordFragment.WrapperActivity::class.java)
                intent.putExtra("force-change-password-mode", true)
                intent.putExtra("password_update_required_username", username)
                intent.putExtra("old-password", editTextPassword.text.toString().trim())
                getNewPassword.launch(intent)
                // Handled once: a recreated screen must not open the change again.
                model.requiredActions.value = null
            }
        }
        // endregion
    }

    /**
     * Sets the pending-edit flag and opens the profile editor without a way back. A successful
     * edit re-runs the completed-login path through getProfileSuccessfullyEdited.
     */
    private fun sendToCompleteUser() {
        Settings.shared(this).pendingEditProfile = true
        val intent = Intent(this, EditMyProfileFragment.WrapperActivity::class.java)
        intent.putExtra("canGoBackPreviousScreen", false)
        // Handle return of edited profile
        getProfileSuccessfullyEdited.launch(intent)
    }

    /**
     * Builds a biometric prompt around the decryption crypto object. The "use password" text is
     * passed to authenticate for the prompt's alternate option.
     */
    private fun showBiometricAuthenticationDialog(cryptoObject: BiometricPrompt.CryptoObject) {
        BiometricUiHelper(
            applicationContext, this, cryptoObject, biometricCallback
        ).authenticate(getString(R.string.use_password))
    }

    /**
     * On success, the cipher unlocked by the prompt decrypts the stored credentials, which are
     * used to log in with the saved token. If decryption returns null, the user is told to use the
     * password. If the result carries no cipher, nothing happens.
     */
    private val biometricCallback = object : BiometricUiHelper.Callback {
        override fun onAuthenticated(result: BiometricPrompt.AuthenticationResult) {
            result.cryptoObject?.cipher?.also {
                val oAuthCredentials = BiometricUtil.decryptData(it, applicationContext)
                oAuthCredentials?.let { model.loginWithSavedToken(this@LoginActivity, oAuthCredentials) }
                    ?: run {
                        MessageBox.showError(this@LoginActivity, getString(R.string.biometric_error_use_password))
                    }
            }
        }

        override fun onError(message: CharSequence) {
            // Prompt errors are shown as a cancellable error box, and the password fields stay
            // usable.
            MessageBox.showError(this@LoginActivity, message.toString(), cancellable = true)
        }

        override fun onStatusTextChanged(message: CharSequence) {
            // Not used.
        }
    }

    /**
     * Back closes every activity in this task's affinity instead of returning to an earlier
     * screen.
     */
    override fun onBackPressed()
    {
        finishAffinity()
    }

    override fun shouldLock(): Boolean = false

    override fun onNewIntent(intent: Intent)
    {
        super.onNewIntent(intent)
        setIntent(intent)
    }

    /**
     * The username is checked first, so when both fields are empty only the username warning
     * appears. Each failure also hides the spinner that the button started.
     */
    private fun verifyParameter(userName: String, password: String): Boolean
    {
        if (userName.isEmpty())
        {
            hideProgress()
            MessageBox.showWarning(this, getString(R.string.resetpassword_empty_contact))
            return false
        }
        if (password.isEmpty())
        {
            hideProgress()
            MessageBox.showWarning(this, getString(R.string.login_empty_password))
            return false
        }
        return true
    }

    private fun loginWithUsernameAndPassword(userName: String, password: String)
    {
        if (verifyParameter(userName, password))
            model.loginWithUsernameAndPassword(this, userName, password)
    }

    private fun goToDashboardActivity(userInfo: UserDetails)
    {
        // The UI types are stored before the dashboard starts. Worked cases: with no previous
        // logout, ignoreCheckRefreshData is true and only this screen finishes. If lastLogoutId
        // differs from the user id, refreshData is false and finishAffinity clears the task. If
        // the same user logs back in, both flags leave the back stack intact.
        UiTypeHelper.setUiTypes(userInfo.uiTypes, applicationContext)

        val intent = appendDataForIntent(Intent(this, DashboardActivity::class.java), userInfo)

        if (intent.getBooleanExtra(KEY_IGNORE_CHECK_REFRESH_DATA, false))
        {
            finish()
        } else if (!intent.getBooleanExtra(KEY_REFRESH_DATA, false))
        {
            finishAffinity()
        }
        startActivity(intent)
    }

    private fun goToTermsOfUseActivity(userInfo: UserDetails)
    {
        val intent = Intent(this, TermsOfUseFragment.WrapperActivity::class.java)
        intent.putExtra("mustAcceptTerms", true)
        intent.putExtra("canGoBackPreviousScreen", false)
        intent.putExtra("profileIncomplete", profileIncomplete)
        intent.putExtra("userDetails", Gson().toJson(userInfo))
        startActivity(appendDataForIntent(intent, userInfo))
    }

    /**
     * Works on a copy of the intent. lastLogoutId is read and then cleared, so a second call in
     * the same session sees null and sets ignoreCheckRefreshData to true. This activity's extras
     * are added last and overwrite any keys with the same name set above.
     */
    private fun appendDataForIntent(original: Intent, userInfo: UserDetails): Intent
    {
        return Intent(original).apply {
            val prevUser = Settings.shared(this@LoginActivity).lastLogoutId
            // ignoreCheckRefreshData is true when no user has logged out previously.
            putExtra(KEY_IGNORE_CHECK_REFRESH_DATA, prevUser == null)
            putExtra(KEY_REFRESH_DATA, userInfo.user.id == prevUser)
            putExtra(KEY_IGNORE_PIN_PROMPT, true) // Skip the PIN prompt after login
            Settings.shared(this@LoginActivity).lastLogoutId = null
            putExtras(this@LoginActivity.intent)
        }
    }

    /**
     * Cannot be cancelled. OK requests the coarse and fine location permissions when a rationale
     * is due, or on the first ask, which is recorded in Settings. Any later case shows
     * EnableLocationPermissionDialog instead.
     */
    class LocationServicesDialog : DialogFragment() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            isCancelable = false
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val activity = requireActivity()
            val dialog = AlertDialog.Builder(activity)
                .setView(R.layout.dialog_fragment_location_services)
                .create()
            // Creating the dialog installs its content view, so findViewById can find button_ok.
            // Without it the lookup would return null and the !! would throw.
            dialog.create()
            dialog.findViewById<View>(R.id.button_ok)!!.setOnClickListener {
                dialog.dismiss()
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.ACCESS_FINE_LOCATION
                    )
                ) {
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                        ), REQUEST_LOCATION_PERMISSION
                    )
                } else {
                    if (Settings.shared(activity).isFirstTimeAskingLocationPermission) {
                        Settings.shared(activity).isFirstTimeAskingLocationPermission = false
                        ActivityCompat.requestPermissions(
                            activity, arrayOf(
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                                Manifest.permission.ACCESS_FINE_LOCATION
                            ), REQUEST_LOCATION_PERMISSION
                        )
                    } else {
                        EnableLocationPermissionDialog().show(parentFragmentManager, null)
                    }
                }
            }
            return dialog
        }
    }

    /**
     * Offers a dismiss button or a shortcut to this app's system settings screen.
     */
    class EnableLocationPermissionDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireContext())
                .setMessage(R.string.message_location_permission)
                .setNegativeButton(R.string.dismiss, null)
                .setPositiveButton(R.string.text_goto_settings) { dialog, _ ->
                    dialog.dismiss()
                    Utils.openAppSettingsScreen(requireContext())
                }
                .create()
        }
    }

    companion object {
        /**
         * Request code shared by both permission requests in LocationServicesDialog.
         */
        const val REQUEST_LOCATION_PERMISSION = 2

        /**
         * Intent extra keys: refresh and ignore-check flags for the dashboard, switching-user
         * preference flag, and the profile-edited result flag.
         */
        const val KEY_REFRESH_DATA = "refreshData"
        const val KEY_UI_TYPES = "uiTypes"
        const val KEY_IGNORE_CHECK_REFRESH_DATA = "ignoreCheckRefreshData"
        const val KEY_IGNORE_PIN_PROMPT = "ignorePinPrompted"
        const val KEY_SWITCHING_USER = "changingUser"
        const val KEY_SUCCESSFULLY_EDITED = "successfullyEdited"
    }
}
