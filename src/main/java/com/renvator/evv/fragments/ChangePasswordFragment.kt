/*
 * Builds a change-password screen and the activity that hosts it, with an optional forced mode in
 * which the user cannot leave without logging out. onCreateView reads the forced flag, an optional
 * old password and a username from the fragment arguments. It wires the new and confirm fields
 * into ChangePasswordViewModel, whose state feeds two Compose policy views and the change button's
 * enabled state. A click runs local checks in changePassword before the model is asked to change
 * the password. The model's passwordChangedAction then finishes the activity with a result URI.
 */
package com.renvator.evv.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.compose.ui.platform.ComposeView
import androidx.fragment.app.FragmentActivity

import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentWrapperActivity
import com.renvator.evv.activities.SplashScreenActivity
import com.renvator.evv.composables.password.PasswordPolicies
import com.renvator.evv.composables.password.PasswordPolicyMatchRow
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.App
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.utils.views.PasswordUtils
import com.renvator.evv.viewmodels.ChangePasswordViewModel

class ChangePasswordFragment : BaseFragment() {

    /**
     * Hosts the fragment and guards back navigation when forced mode is on.
     */
    class WrapperActivity : FragmentWrapperActivity() {

        protected override fun instanceFragment(): ChangePasswordFragment = ChangePasswordFragment()

        private var forcePasswordMode: Boolean = false

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // The flag comes from the activity's intent, separately from the fragment arguments
            // read in onCreateView; both use the same key.
            forcePasswordMode = intent.getBooleanExtra(KEY_FORCE_CHANGE_PASSWORD_MODE, false)

            if (forcePasswordMode) {
                // Removing the navigation icon takes away the toolbar's up control, so in forced
                // mode back goes only through onBackPressed.
                toolbar?.navigationIcon = null
            }
        }

        /**
         * App.entryFromDifferentTask is cleared in both branches. In forced mode a dialog replaces
         * leaving: its positive action logs out, finishes every activity in the task affinity and
         * starts over at the splash screen. Cancel only closes the dialog.
         */
        override fun onBackPressed() {
            App.entryFromDifferentTask = false
            if (!forcePasswordMode)
                super.onBackPressed()
            else {
                MessageBox.showWithOptions(
                        this@WrapperActivity,
                        message = getString(R.string.message_password_reset_quit_update),
                        title = getString(R.string.title_change_password),
                        positiveTextId = R.string.text_logout,
                        positiveOnClickListener = { _, _ ->
                            AccountManager.shared(this).logout()
                            finishAffinity()
                            startActivity(Intent(this, SplashScreenActivity::class.java))
                        },
                        alternativeTextId = R.string.action_cancel
                )
            }
        }
    }

    /**
     * Assigned in onCreateView; changePassword reads it, and that method is only reached from the
     * button listener set up after this assignment.
     */
    lateinit var model: ChangePasswordViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        val rootView = inflater.inflate(R.layout.fragment_change_password, container, false)
        val activity: FragmentActivity = requireActivity()
        val context: Context = requireContext()

        activity.title = getString(R.string.change_password)
        model = getViewModel(this, ChangePasswordViewModel::class.java)
        // Null arguments fall back to false, so the screen opens in normal mode.
        val forcePasswordMode = arguments?.getBoolean(KEY_FORCE_CHANGE_PASSWORD_MODE, false) ?: false
        // A non-empty value here replaces the old-password input: the field is hidden and this
        // value is sent in its place.
        val oldPassword = arguments?.getString(KEY_OLD_PASSWORD)
        val username = arguments?.getString(KEY_PASSWORD_UPDATE_REQUIRED_USERNAME)
        val layoutPasswordRequiredActionMessageLayout: View = rootView.findViewById(R.id.passwordMessageLayout)
        val etNewPassword: EditText = rootView.findViewById(R.id.textNewPassword)
        val loginOldPasswordLayout: View = rootView.findViewById(R.id.layoutOldPassword)
        val txtTitle: TextView = rootView.findViewById(R.id.heading)
        val tvOldPasswordLabel: TextView = rootView.findViewById(R.id.oldPasswordLabel)
        val tvNewPasswordLabel: TextView = rootView.findViewById(R.id.newPasswordLabel)
        val tvConfirmPasswordLabel: TextView = rootView.findViewById(R.id.confirmNewPasswordLabel)
        val etOldPassword: EditText = rootView.findViewById(R.id.textOldPassword)
        val etConfirmPassword: EditText = rootView.findViewById(R.id.textConfirmPassword)
        val btnCancel: Button = rootView.findViewById(R.id.button_cancel)

        setRequiredTo(tvOldPasswordLabel)
        setRequiredTo(tvNewPasswordLabel)
        setRequiredTo(tvConfirmPasswordLabel)

        // Label and field use the same isNullOrEmpty test, so an empty string behaves like a
        // missing argument.
        tvOldPasswordLabel.visibility = if (oldPassword.isNullOrEmpty()) View.VISIBLE else View.GONE
        loginOldPasswordLayout.visibility = if (oldPassword.isNullOrEmpty()) View.VISIBLE else View.GONE
        // In forced mode the message shows and Cancel is hidden, so the user can only change the
        // password or go through the back dialog.
        layoutPasswordRequiredActionMessageLayout.visibility = if (forcePasswordMode) View.VISIBLE else View.GONE
        btnCancel.visibility = if (forcePasswordMode) View.GONE else View.VISIBLE

        // Computes the starting policy state before any text is typed, using the overload without
        // password text.
        model.setPasswordPolicies(context)

        rootView.findViewById<ComposeView>(R.id.compose_view_password_policies).setContent {
            AppTheme {
                PasswordPolicies(
                        changePasswordViewModel = model
                )
            }
        }

        rootView.findViewById<ComposeView>(R.id.compose_view_password_match).setContent {
            AppTheme {
                PasswordPolicyMatchRow(
                        changePasswordViewModel = model
                )
            }
        }

        etNewPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Each edit to the new password recomputes the policies and passes the current
                // confirm text along, so the match state stays current from this side too. A null
                // sequence is treated as "".
                model.setPasswordPolicies(context, s?.toString() ?: "", etConfirmPassword.text.toString())
            }
        })

        etConfirmPassword.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Edits to the confirm field only revalidate the match against the current new
                // password; the other policies are not recomputed here.
                model.validatePolicyMatch(context, etNewPassword.text.toString(), s?.toString() ?: "")
            }
        })

        // eye indicators toggle password visibility
        PasswordUtils.setPasswordVisibility(etOldPassword, rootView.findViewById<ImageView>(R.id.login_eyevisibilityindicator_old_password))
        PasswordUtils.setPasswordVisibility(etNewPassword, rootView.findViewById<ImageView>(R.id.login_eyevisibilityindicator_new_password))
        PasswordUtils.setPasswordVisibility(etConfirmPassword, rootView.findViewById<ImageView>(R.id.login_eyevisibilityindicator_confirm_password))

        // change password button
        val buttonChangePassword: Button = rootView.findViewById(R.id.buttonChangePassword)
        // Stays disabled until isButtonChangePasswordEnabled emits a value from the model.
        buttonChangePassword.isEnabled = false
        buttonChangePassword.setOnClickListener {
            rootView.closeKeyboard()
            // A prefilled old password takes precedence over the hidden input field.
            val oldPwd = if (oldPassword.isNullOrEmpty()) etOldPassword.text.toString() else oldPassword
            val newPwd = etNewPassword.text.toString()
            val cpwd = etConfirmPassword.text.toString()

            changePassword(oldPwd, newPwd, cpwd, forcePasswordMode, username, context, activity)
        }

        // cancelation action
        btnCancel.setOnClickListener {
            // Cancel clears the same App flag that back navigation clears before it finishes the
            // activity.
            App.entryFromDifferentTask = false
            activity.finish()
        }

        observeViewModel(model)
        val buttonEvent = model.isButtonChangePasswordEnabled // observe button change pwd
        // The !! throws if the LiveData ever emits null.
        buttonEvent.observe(viewLifecycleOwner) { isEnabled ->
            buttonChangePassword.isEnabled = isEnabled!!
        }

        model.passwordChangedAction.observe(viewLifecycleOwner) { navigationId ->
            val result = Intent()
            // The navigation id string is parsed as a URI and returned to the caller as the result
            // data with RESULT_OK.
            result.data = Uri.parse(navigationId)
            activity.setResult(Activity.RESULT_OK, result)
            activity.finish()
        }
        hideActionBar(requireActivity() as AppCompatActivity)
        return rootView
    }

    /**
     * Checks run in order, and the first one that fails shows a warning and stops. A test account
     * is refused before any input is looked at. For example, old "a", new "b1" and confirm "b2"
     * pass the three emptiness checks but fail the equality test. A missing confirmation and a
     * mismatch show the same message. The !! in the last branch cannot throw, because
     * TextUtils.isEmpty is true for null.
     */
    private fun changePassword(oldPassword: String?, newPassword: String?, confirmPassword: String?, forRequiredActions: Boolean?, username: String?, context: Context, fragmentActivity: FragmentActivity) {
        when {
            Settings.shared(fragmentActivity).isTestAccount ->
                MessageBox.showWarning(fragmentActivity, getString(R.string.message_cannot_change_password_test_account), getString(R.string.title_change_password))
            TextUtils.isEmpty(oldPassword) ->
                MessageBox.showWarning(fragmentActivity, getString(R.string.message_old_password_missing), getString(R.string.title_change_password))
            TextUtils.isEmpty(newPassword) ->
                MessageBox.showWarning(fragmentActivity, getString(R.string.message_new_password_missing), getString(R.string.title_change_password))
            TextUtils.isEmpty(confirmPassword) ->
                MessageBox.showWarning(fragmentActivity, getString(R.string.message_dontmatch_password_missing), getString(R.string.title_change_password))
            newPassword != confirmPassword ->
                MessageBox.showWarning(fragmentActivity, getString(R.string.message_dontmatch_password_missing), getString(R.string.title_change_password))
            else ->
                model.changePassword(context, oldPassword!!, newPassword!!, forRequiredActions, username)
        }
    }

    /**
     * Keys shared by the wrapper's intent extras and the fragment's arguments.
     */
    companion object {

        const val KEY_FORCE_CHANGE_PASSWORD_MODE      = "force-change-password-mode"
        const val KEY_OLD_PASSWORD                    = "old-password"
        const val KEY_PASSWORD_UPDATE_REQUIRED_USERNAME = "password_update_required_username"
    }
}
