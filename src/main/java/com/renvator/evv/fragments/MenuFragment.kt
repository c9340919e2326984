/*
 * Builds the app's settings menu as a recycler list and sends each row tap to a screen, a setting
 * or a popup. onViewCreated fills the MenuAdapter from createItems. It then compares the app's
 * current locale with the stored preferred locale and with the account's Russian support, and
 * offers a restart into DashboardActivity when they disagree. Row taps arrive through
 * MenuAdapter.Listener.onClick, which dispatches on the Menu id. A language change goes from popup
 * to confirmation dialog to changeLanguage, which saves the language through Cloud2 before
 * switching the locale and restarting. The biometric flag lives in Settings and is written both
 * from row taps and from the switch's own check callback.
 */
package com.renvator.evv.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ShapeDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.Switch
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.LayoutRes
import androidx.core.widget.PopupWindowCompat
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.activities.LoginActivity
import com.renvator.evv.activities.SplashScreenActivity
import com.renvator.evv.adapters.MenuAdapter
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.Menu
import com.renvator.evv.models.MenuType
import com.renvator.evv.models.enums.Role
import com.renvator.evv.utils.App
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.pin.BiometricUtil
import java.util.Locale

/**
 * The fragment is its own MenuAdapter listener, so the adapter built at construction reports row
 * clicks and toggle changes back here.
 */
class MenuFragment :BaseRecyclerListFragment(), MenuAdapter.Listener {
    /**
     * Created once with the fragment; onViewCreated clears and refills it, so the same instance
     * serves every view the fragment creates.
     */
    val adapter = MenuAdapter(this)

    /**
     * A plain recycler layout; the items come entirely from the adapter passed to loadAdapter.
     */
    override val layoutId: Int
        @LayoutRes
        get() = R.layout.recycler_view


    /**
     * Registered as a field so it exists before the fragment starts, as the Activity Result API
     * requires. A RESULT_OK from the change-password screen closes this activity and opens
     * LoginActivity; any other result leaves the menu as it was.
     */
    private val getNewPassword =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK) {
                // The current activity is finished before login is started, so back from the login
                // screen does not return to this menu.
                activity?.finish()
                startActivity(Intent(activity, LoginActivity::class.java))
            }
        }

    //region Lifecycle
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Clearing first keeps a single set of rows when the view is recreated around the same
        // adapter.
        adapter.clear()
        adapter.addAll(createItems())
        loadAdapter(adapter)

        // English and Spanish are always accepted; Russian is added only when the account's
        // russianSupport flag is set.
        val supportedLocales = mutableListOf<String>("en", "es")
        val accessedRussianSupport = AccountManager.shared(requireContext()).russianSupport

        if (accessedRussianSupport) {
            supportedLocales.add("ru")
        }

        // Three cases follow: a stored preference in the supported list, a stored preference
        // outside it, and no stored preference.
        val preferredLocale = Settings.shared(requireContext()).preferredLocale

        if (preferredLocale != null) {            
            if (supportedLocales.contains(preferredLocale.language)) {                
                // Only the language parts are compared, so a stored es with the app already in es
                // asks nothing. When they differ, confirming the dialog switches the App locale
                // and then relaunches the dashboard.
                if (Utils.currentLocale.language != preferredLocale.language) {                    
                    showWarningDialog(
                    R.string.message_preferred_language_changed,
                    R.string.alert_title_confirm,
                    false,
                    R.string.action_restart
                ) {
                        (requireContext().applicationContext as App).switchLanguage(
                            preferredLocale
                        )                     
                        // Relaunching the dashboard after switchLanguage lets the newly created
                        // screens load under the new locale.
                        val intent = Intent(requireContext(), DashboardActivity::class.java)
                        requireActivity().finish()
                        startActivity(intent)
                    }
                }
            }
            else if (Utils.currentLocale.language != "en") {
                showWarningDialog(
                    R.string.message_preferred_language_changed,
                    R.string.alert_title_confirm,
                    false,
                    R.string.action_restart
                ) {
                    (requireContext().applicationContext as App).switchLanguage(
                        Locale("en")
                    )
                    val intent = Intent(requireContext(), DashboardActivity::class.java)
                    requireActivity().finish()
                    startActivity(intent)
                }
            }
        }
        else {
            // With no stored preference and a non-English app language, the current language is
            // sent to the server as the user's preference; nothing is sent when no user is signed
            // in.
            if (Utils.currentLocale.language != "en") {
                val user = AccountManager.shared(requireContext()).currentUser
                user?.let {
                    // A failed server call is only logged, so the menu still loads.
                    begin {                        
                        try {
                            Cloud2.setPreferredLanguage(
                                requireContext(),
                                it.id,
                                Utils.currentLocale.language
                            )
                        } catch (e: Exception) {                            
                            Log.e("LANGUAGE", e.message.toString())
                        }
                    }.end()
                }
            }
        }

        // Runs regardless of the branches above. An app left in Russian on an account without
        // Russian support is moved to English, and the server preference is set to en before the
        // restart.
        if (!accessedRussianSupport && Utils.currentLocale.language == "ru") {
            showWarningDialog(
                R.string.message_language_not_supported,
                R.string.alert_title_confirm,
                false,
                R.string.action_restart
            ) {
                (requireContext().applicationContext as App).switchLanguage(
                    Locale("en")
                )
                // The server update is tried only when a user is signed in; a failure is logged
                // and does not stop the restart.
                val user = AccountManager.shared(requireContext()).currentUser
                user?.let {user ->
                    begin {
                        try {
                            Cloud2.setPreferredLanguage(
                                requireContext(),
                                user.id,
                                "en"
                            )
                        } catch (e: Exception) {
                            Log.e("LANGUAGE", e.message.toString())
                        }
                    }.end()
                }
                val intent = Intent(requireContext(), DashboardActivity::class.java)
                requireActivity().finish()
                startActivity(intent)
            }
        }
    }

    //endregion

    //region Adapter.Listener
    override fun onClick(view: View, item: Menu) {

        // Dispatches on the ids assigned in createItems; an id with no branch here is ignored.
        when (item.id) {
            R.id.menu_my_profile -> {
                // Each wrapper screen opened from this menu receives canGoBackPreviousScreen set
                // to true.
                val intent = Intent(activity, EditMyProfileFragment.WrapperActivity::class.java)
                intent.putExtra("canGoBackPreviousScreen", true)
                startActivity(intent)
            }

            // A tap on the row itself flips the switch inside it, while onCheckedChanged handles
            // changes made on the switch.
            R.id.action_use_touch_id -> toggleBiometric(view)

            R.id.menu_notifications -> goToAppSettings()

            // Launched through the result launcher so that a successful change can send the user
            // back to login.
            R.id.menu_change_password ->
                getNewPassword.launch(
                    Intent(activity, ChangePasswordFragment.WrapperActivity::class.java)
                )

            R.id.menu_help_and_support -> showHelpAndSupport()
            R.id.menu_linked_agencies -> showLinkedAgencies()

            R.id.menu_logout -> logout()
            R.id.menu_language -> switchLanguage(view)
            R.id.menu_privacy_policy -> showPrivacyPolicy()
            R.id.menu_terms_conditions -> showTerms()
        }
    }

    /**
     * Looks up the Switch inside the tapped row; if the row holds no toggle, nothing changes. The
     * flipped state is saved, and the row's content description is rebuilt as the label followed
     * by the on or off string, so screen readers announce the new state.
     */
    private fun toggleBiometric(view: View) {
        val cbBiometric = view.findViewById<Switch>(R.id.toggle)
        if (cbBiometric != null) {
            cbBiometric.isChecked = !cbBiometric.isChecked
            setEnableFingerprint(cbBiometric.isChecked)
            view.contentDescription = "${this.getString(R.string.text_use_biometric)}. ${if (cbBiometric.isChecked) this.getString(R.string.voiceover_on_value) else this.getString(R.string.voiceover_off_value)}"
        }
    }

    /**
     * From Android 8.0 (API 26) opens this app's notification settings page directly. Older
     * versions lack that action, so they open the app details page named by a package: URI
     * instead.
     */
    private fun goToAppSettings() {
        val intent = Intent()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.action = android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, this.activity?.packageName)
        } else {
            intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            val uri = Uri.fromParts("package", this.activity?.packageName, null)
            intent.data = uri
        }
        startActivity(intent)
    }

    /**
     * Called when the switch itself changes; only the biometric row reacts.
     */
    override fun onCheckedChanged(item: Menu, checked: Boolean) {
        when (item.id) {            
            R.id.action_use_touch_id -> setEnableFingerprint(checked)
        }
    }
    //endregion

    //region Helpers
    private fun createItems(): List<Menu> {
        // The biometric row is listed only when the device reports a biometric service, and its
        // switch starts from Settings.useBiometric.
        val __hasFingerPrint        = BiometricUtil.hasBiometricService(requireActivity())
        val __biometricChecked      = Settings.shared(requireActivity()).useBiometric
        val __changeLanguage        = Settings.shared(requireContext()).locale?.language == "es"
        val uiTypes = UiTypeHelper.getUiTypes(requireContext())
        val roles = ArrayList<Role>()

        if (uiTypes != null) {
            if (uiTypes.contains("Caregiver")) {
                roles.add(Role.Caregiver)
            }
        } else {
            roles.add(Role.Caregiver)
        }

                // listOfNotNull drops the null left for a missing biometric row, giving ten rows
                // with it and nine without, in this order.
                return listOfNotNull<Menu>(
                    Menu(R.id.menu_my_profile, R.string.menu_my_profile, R.drawable.ic_account_circle),

                    if (__hasFingerPrint)
                        Menu(
                            R.id.action_use_touch_id,
                            R.string.text_use_biometric,
                            0,
                            MenuType.TOGGLE,  
                            __biometricChecked
                        ) else null,

                    Menu(R.id.menu_notifications, R.string.menu_notifications, R.drawable.ic_change_password),
                    Menu(R.id.menu_change_password, R.string.title_change_password, R.drawable.ic_change_password),
                    Menu(R.id.menu_help_and_support, R.string.title_help_center, R.drawable.ic_help),
                    Menu(R.id.menu_linked_agencies, R.string.menu_linked_agencies, R.drawable.ic_manage_accounts),                    
                    Menu(R.id.menu_language, R.string.menu_my_language,
                        when (Settings.shared(requireContext()).locale ?: Locale.ENGLISH) {
                            // The icon follows the stored locale, or English when none is stored.
                            // Matching uses whole-Locale equality, so any locale other than these
                            // three exact values, including one with a country part, shows the
                            // English icon.
                            Locale("en") ->  R.drawable.ic_language_en
                            Locale("es") -> R.drawable.ic_language_es
                            Locale("ru") -> R.drawable.ic_language_ru
                            else -> R.drawable.ic_language_en
                        }
                    ),
                    Menu(R.id.menu_privacy_policy, R.string.title_privacy_policy, R.drawable.ic_help),
                    Menu(R.id.menu_terms_conditions, R.string.title_tou, R.drawable.ic_help),
                    Menu(R.id.menu_logout, R.string.text_logout, R.drawable.ic_menu_logout)
                )
    }

    /**
     * Only the positive answer logs out, and it does so through the host activity cast to
     * DashboardActivity, so this fragment expects that activity as its host.
     */
    private fun logout() {
        this.showDialogWithOptions(
            R.string.message_logout,
            R.string.alert_title_confirm,
            R.string.action_yes,
            R.string.action_no,
            actionPositive = {
                ((activity) as DashboardActivity).logoutAfterConfirming()
            }
        )
    }

    private fun showLinkedAgencies() {
        parentFragmentManager.let { fragmentManager ->
            val intent = Intent(requireActivity(), ManageAccountsFragment.WrapperActivity::class.java)
            intent.putExtra("canGoBackPreviousScreen", true)
            startActivity(intent)
        }
    }

    private fun showHelpAndSupport() {
        parentFragmentManager.let { fragmentManager ->
            val intent = Intent(requireActivity(), SupportCenterFragment.WrapperActivity::class.java)
            intent.putExtra("canGoBackPreviousScreen", true)
            startActivity(intent)
        }
    }

    private fun showPrivacyPolicy() {
        parentFragmentManager.let { fragmentManager ->
            val intent = Intent(requireActivity(), PrivacyPolicyFragment.WrapperActivity::class.java)
            intent.putExtra("canGoBackPreviousScreen", true)
            startActivity(intent)
        }
    }

    private fun showTerms() {
        parentFragmentManager.let { fragmentManager ->
            val intent = Intent(requireActivity(), TermsOfUseFragment.WrapperActivity::class.java)
            intent.putExtra("canGoBackPreviousScreen", true)
            intent.putExtra("mustAcceptTerms", false)
            startActivity(intent)
        }
    }

    // Fingerprint
    private fun setEnableFingerprint(enable: Boolean) {
        // Only persists the flag; nothing in this class reacts to the change.
        Settings.shared(requireActivity()).useBiometric = enable
    }

    /**
     * Choosing the role already in use does nothing. A different role is saved under the role key
     * in the app's preference file, then the app restarts from SplashScreenActivity and
     * finishAffinity closes the activities in the task.
     */
    private fun switchRole(v: View) {
        this.showSwitchRolePopup(v) { newRole, currentRole ->
            if (newRole != currentRole) {
                val sharedPref = context?.getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE
                )

                UiTypeHelper.setDefaultRole(sharedPref, "role", newRole.name)

                activity?.finish()
                activity?.startActivity(Intent(context, SplashScreenActivity::class.java))
                activity?.finishAffinity()
            }
        }
    }

    private fun showSwitchRolePopup(view: View, callback: (Role, Role) -> Unit) {
        // The current role is stored as its name and turned back into the enum here; Role.valueOf
        // throws if the stored name matches no Role.
        val currentRole = Role.valueOf(UiTypeHelper.getCurrentRole(requireContext()))
        // The popup takes the anchor row's width, and a background drawable is set so that touches
        // outside it can dismiss it.
        val popUp = PopupWindow(context)
            .apply {
                width = view.width
                setBackgroundDrawable(ShapeDrawable())
                isOutsideTouchable = true
            }
        val layout = LayoutInflater.from(context).inflate(
            R.layout.popup_switch_role,
            null
        ).apply {
            // Click events
            findViewById<LinearLayout>(R.id.optionCaregiver).setOnClickListener {
                // Each option dismisses the popup before calling back, passing both the chosen and
                // the current role so the caller can skip a no-op choice.
                popUp.dismiss()

                callback(Role.Caregiver, currentRole)
            }

            findViewById<LinearLayout>(R.id.optionRecipient).setOnClickListener {
                popUp.dismiss()

                callback(Role.Recipient, currentRole)
            }

            // Set checkboxes
            val checkBoxCaregiver = findViewById<ImageView>(R.id.checkboxCaregiver)
            val checkBoxRecipient = findViewById<ImageView>(R.id.checkboxRecipient)

            // Exactly one checkmark is shown, for the role currently in use.
            if (currentRole == Role.Caregiver) {
                checkBoxCaregiver.visibility = View.VISIBLE
                checkBoxRecipient.visibility = View.INVISIBLE
            } else {
                checkBoxCaregiver.visibility = View.INVISIBLE
                checkBoxRecipient.visibility = View.VISIBLE
            }

            // Set height
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // The content is measured with no constraints, and its natural height becomes the
            // popup height.
            popUp.height = measuredHeight
        }

        popUp.contentView = layout
        view.clearFocus()

        // Shown as a drop-down anchored to the tapped row, with no offset.
        PopupWindowCompat.showAsDropDown(popUp, view, 0, 0, Gravity.TOP or Gravity.START)

        // Focus is enabled only after the popup is shown. The first option then requests focus,
        // and update() applies the changed focusability, so keyboard and accessibility navigation
        // start inside the popup.
        popUp.apply {
            isFocusable = true
            // Focus the first option
            contentView.findViewById<View>(R.id.optionCaregiver).requestFocus()
            update()
        }
    }

//region Language
    private fun switchLanguage(view: View)
    {
        // Choosing the language already in use only closes the popup. Any other choice opens a
        // restart prompt, and only confirming it calls changeLanguage.
        this.showSwitchLanguagePopup(view) { newLocale ->
            val selectedLanguage = newLocale.language
            if (selectedLanguage == Utils.currentLocale.language) {
                return@showSwitchLanguagePopup
            } else {
                this.showDialogWithOptions(
                    R.string.message_change_language,
                    R.string.alert_title_confirm,
                    R.string.action_restart,
                    android.R.string.cancel,
                    actionPositive = {
                        changeLanguage(selectedLanguage)
                    }
                )
            }
        }
    }

    private fun showSwitchLanguagePopup(view: View, callback: (Locale) -> Unit) {
        // The checkmark follows the stored locale, or English when none is stored, while
        // switchLanguage compares the choice with Utils.currentLocale.
        val currentLocale = Settings.shared(requireContext()).locale ?: Locale.ENGLISH

        val popUp = PopupWindow(context)
            .apply {
                width = view.width
                setBackgroundDrawable(ShapeDrawable())
                isOutsideTouchable = true
            }
        val layout = LayoutInflater.from(context).inflate(
            R.layout.popup_switch_language,
            null
        ).apply {
            // Click events
            findViewById<View>(R.id.layoutEnglish).setOnClickListener {
                popUp.dismiss()

                callback(Locale("en"))
            }

            findViewById<View>(R.id.layoutSpanish).setOnClickListener {
                popUp.dismiss()

                callback(Locale("es"))
            }

            // Russian option is shown only when the account supports it
            val layoutRussian = findViewById<View>(R.id.layoutRussian)
            // The Russian listener is attached even when the row is hidden, but a GONE view
            // receives no taps.
            val accessedRussianSupport = AccountManager.shared(context).russianSupport
            if (accessedRussianSupport) {
                layoutRussian.visibility = View.VISIBLE
            }
            else {
                layoutRussian.visibility = View.GONE
            }

            layoutRussian.setOnClickListener {
                popUp.dismiss()

                callback(Locale("ru"))
            }

            // Set checkboxes
            val checkBoxEnglish = findViewById<ImageView>(R.id.checkboxEnglish)
            val checkBoxSpanish = findViewById<ImageView>(R.id.checkBoxSpanish)
            val checkBoxRussian = findViewById<ImageView>(R.id.checkBoxRussian)

            // Whole-Locale equality again: any other stored locale leaves every checkmark as the
            // layout inflated it.
            if (currentLocale == Locale("en")) {
                checkBoxEnglish.visibility = View.VISIBLE
                checkBoxSpanish.visibility = View.INVISIBLE
                checkBoxRussian.visibility = View.INVISIBLE
            }
            else if (currentLocale == Locale("es")) {
                checkBoxEnglish.visibility = View.INVISIBLE
                checkBoxSpanish.visibility = View.VISIBLE
                checkBoxRussian.visibility = View.INVISIBLE
            } else if (currentLocale == Locale("ru")){
                checkBoxEnglish.visibility = View.INVISIBLE
                checkBoxSpanish.visibility = View.INVISIBLE
                checkBoxRussian.visibility = View.VISIBLE
            }

            // Set height
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            popUp.height = measuredHeight
        }

        popUp.contentView = layout
        view.clearFocus()

        PopupWindowCompat.showAsDropDown(popUp, view, 0, 0, Gravity.TOP or Gravity.START)

        popUp.apply {
            isFocusable = true
            // Focus the first option
            contentView.findViewById<View>(R.id.layoutEnglish).requestFocus()
            update()
        }
    }

    /**
     * Does nothing when no user is signed in. Otherwise it shows progress and saves the language
     * on the server. Only if that call returns without throwing does it switch the App locale and
     * relaunch the dashboard. Any exception hides the progress, shows an error and keeps the
     * current language.
     */
    private fun changeLanguage(selectedLanguage: String) {
        val app = requireContext().applicationContext as App

        val user = AccountManager.shared(requireContext()).currentUser
        user?.let {
            begin {

                try
                {
                    val savingTitle = getString(R.string.spinner_loading)
                    showProgress(savingTitle)
                    // The server save comes before the local switch, so a failed save leaves the
                    // app in its current language.
                    Cloud2.setPreferredLanguage(requireContext(), user.id, selectedLanguage)

                    app.switchLanguage(
                        Locale(selectedLanguage)
                    )
                    hideProgress()

                    val intent = Intent(requireContext(), DashboardActivity::class.java)
                    requireActivity().finish()
                    startActivity(intent)
                }
                catch (e: Exception)
                {
                    hideProgress()
                    MessageBox.showError(requireActivity(), getString(R.string.message_language_update_error))
                    Log.e("LANGUAGE", e.message.toString())
                }
                }.end()
        }

    }
    //endregion
    //endregion
}
