/*
 * Shows a Help Center screen by choosing a section from the fragment arguments, loading that
 * section's HelpCenterItem list from SupportCenterData and passing it to the HelpCenter composable
 * inside a ComposeView. The composable also gets the recipient terminology and the account's
 * call-support flag. Each emission of the view model's callToSupport LiveData opens the dialer
 * with the support number. WrapperActivity hosts the fragment in a white toolbar. It passes its
 * intent's canGoBackPreviousScreen extra into newInstance and ignores back presses when that flag
 * is false.
 */
package com.renvator.evv.fragments

import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.platform.ComposeView
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentToolbarActivity
import com.renvator.evv.composables.screens.HelpCenter
import com.renvator.evv.composables.theme.AppTheme
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.models.typecode.HelpCenterItem
import com.renvator.evv.utils.App
import com.renvator.evv.utils.SupportCenterData
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

class SupportCenterFragment : BaseFragment() {

    lateinit var homeViewModel: VisitsViewModel
    /**
     * Overwritten in onCreateView from the SECTION argument, which falls back to SECTION_MAIN when
     * the key is absent.
     */
    private var section = SECTION_MAIN
    private var canGoBackPreviousScreen = true

    companion object {
        // Constants to store data in a Bundle
        const val SECTION = "section"
        /**
         * Used both as the fragment argument key and as the WrapperActivity intent extra name.
         */
        const val KEY_CAN_GO_BACK = "canGoBackPreviousScreen"

        // Constants to indicate the section of the Help Center
        const val SECTION_MAIN              = 0
        const val SECTION_MESSAGES          = 2
        const val SECTION_OFFLINE_MODE      = 3
        const val SECTION_MANAGING_VISITS   = 4
        const val SECTION_RECIPIENTS        = 5
        const val SECTION_PREFERENCES       = 6
        const val SECTION_YOUR_PROFILE      = 7

        /**
         * @param canGoBackPreviousScreen whether the user may leave the Help Center with back navigation
         * @return instance of SupportCenterFragment
         */
        fun newInstance(canGoBackPreviousScreen: Boolean): SupportCenterFragment {
            // Only the back flag is stored here, so a fragment built this way always reads
            // SECTION_MAIN for its section.
            val fragment = SupportCenterFragment()

            val args = Bundle()
            args.putBoolean(KEY_CAN_GO_BACK, canGoBackPreviousScreen)

            fragment.arguments = args

            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_support_center, container, false)
        val composeView = view.findViewById<ComposeView>(R.id.compose_view_support_center)

        // Variables that will be used to fill the Help Center UI
        var items: List<HelpCenterItem> = emptyList()
        val recipientTerminology = AccountManager.shared(requireContext()).recipientTerminology()

        // Defaults to true when the key is missing, matching the field's initial value.
        canGoBackPreviousScreen = requireArguments().getBoolean(KEY_CAN_GO_BACK, true)
        section = requireArguments().getInt(SECTION, SECTION_MAIN)

        // This same instance is passed to HelpCenter and observed below for callToSupport.
        homeViewModel = getViewModel(this, VisitsViewModel::class.java)

        // Set all the content for the UI
        when (section) {
            // A section value with no branch below, such as 1, leaves items as the empty list
            // assigned above.
            SECTION_MAIN -> {
                items = SupportCenterData.mainItems(requireActivity())
            }
            SECTION_MESSAGES -> {
                items = SupportCenterData.messageItems(requireActivity())
            }
            SECTION_OFFLINE_MODE -> {
                items = SupportCenterData.offlineModeItems(requireActivity())
            }
            SECTION_MANAGING_VISITS -> {
                items = SupportCenterData.managingVisitsItems(requireActivity())
            }
            SECTION_RECIPIENTS -> {
                items = SupportCenterData.recipientsItems(requireActivity())
            }
            SECTION_PREFERENCES -> {
                items = SupportCenterData.appPreferencesItems(requireActivity())
            }
            SECTION_YOUR_PROFILE -> {
                items = SupportCenterData.profileItems(requireActivity())
            }
        }

        // The HelpCenter composable will display the UI elements
        composeView.setContent {
            AppTheme {
                // AccountManager.shared is looked up again here, so hasCareRecordSupportForCall is
                // read when the content composes, not when the view is inflated.
                HelpCenter(homeViewModel, items, requireActivity(), recipientTerminology, AccountManager.shared(requireContext()).hasCareRecordSupportForCall())
            }
        }
        // Tied to viewLifecycleOwner, so delivery stops once the view is destroyed. The emitted
        // value is ignored, so any emission dials R.string.support_number.
        homeViewModel.callToSupport.observe(viewLifecycleOwner) {
            Utils.openDial(requireActivity(), this.getString(R.string.support_number))
        }
        return view
    }

    /**
     * Hosts the SupportCenterFragment inside a toolbar activity.
     */
    class WrapperActivity : FragmentToolbarActivity() {

        /**
         * Mirrors the intent extra so that instanceFragment and onBackPressed can read it after
         * onCreate.
         */
        private var canGoBackPreviousScreen = true

        override fun onCreate(savedInstanceState: Bundle?) {
            // Get information to know if configure navigation
            canGoBackPreviousScreen = intent.getBooleanExtra(KEY_CAN_GO_BACK, true)
            // The extra is read before this call, so the field already holds the intent's value if
            // super.onCreate calls instanceFragment.
            super.onCreate(savedInstanceState)

            // Hidden button back navigation an prohibited navigation
            if (!canGoBackPreviousScreen) toolbar?.navigationIcon = null

            // set the color of icons in toolbar
            toolbar!!.navigationIcon!!
                .setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            toolbar?.setBackgroundColor(resources.getColor(R.color.white))
            toolbar?.setTitleTextColor(resources.getColor(R.color.text_color_dark_gray))

            // setBackNavigation clears the toolbar's navigation icon in every case, so the tint
            // applied above only lasts until this call.
            setBackNavigation()
            title = ""
            setToolbarInMode(WHITE)
        }

        override fun instanceFragment(): SupportCenterFragment {
            return newInstance(canGoBackPreviousScreen)
        }

        /**
         * When the flag is false the press is swallowed: the activity neither finishes nor calls
         * super. When it is true, App.entryFromDifferentTask is reset to false before finishing.
         */
        override fun onBackPressed() {
            if (canGoBackPreviousScreen) {
                App.entryFromDifferentTask = false
                finish()
            }
        }

        override fun shouldLock(): Boolean {
            return true
        }

        /**
         * Configure the back navigation
         */
        private fun setBackNavigation() {
            // Both the toolbar navigation click and the custom back button route to onBackPressed,
            // so the canGoBackPreviousScreen check governs both.
            toolbar?.setNavigationOnClickListener { onBackPressed() }
            val toolbar = this.toolbar
            if (toolbar != null) {
                // The icon is removed even when back is allowed, which leaves wrapper_back_button
                // as the only visible back control. When back is disallowed, that button stays
                // visible but pressing it does nothing.
                toolbar.navigationIcon = null
            }
            val titleView = this.toolbar?.findViewById<View>(R.id.title_wrapper) as TextView?
            titleView?.text = getString(R.string.title_help_center)

            val backButton = this.toolbar?.findViewById<View>(R.id.wrapper_back_button)
            backButton?.visibility = View.VISIBLE
            backButton?.setOnClickListener { onBackPressed() }
            backButton?.let { backButtonView ->
                ViewCompat.setAccessibilityDelegate(
                    backButtonView,
                    object : AccessibilityDelegateCompat() {
                        override fun onInitializeAccessibilityNodeInfo(
                            host: View,
                            info: AccessibilityNodeInfoCompat
                        ) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            // Gives screen readers the voiceover_button string as the role of the
                            // custom back view, keeping the default node info set by super.
                            info.roleDescription = applicationContext.getString(
                                R.string.voiceover_button
                            )
                        }
                    }
                )
            }
        }

    }
}
