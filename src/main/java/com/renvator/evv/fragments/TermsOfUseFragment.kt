/*
 * Shows the terms of use in a web view and lets the user accept them. The fragment reads its flags
 * from its argument bundle and asks TermsOfUseViewModel for the content. It then reacts to the
 * view model's LiveData: the loading state toggles the progress bar, and content or a URL is
 * loaded into the web view. Reaching the end of the page enables the checkbox, and acceptance
 * leads either to profile completion or to DashboardActivity. The checkbox enables the accept
 * button, so the steps run in order: scroll to the bottom, tick the box, press accept.
 * WrapperActivity hosts the fragment under a toolbar and decides whether backing out just closes
 * the screen or logs the user out.
 */
package com.renvator.evv.fragments

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.ViewModelProvider

import com.google.gson.Gson
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.activities.FragmentToolbarActivity
import com.renvator.evv.activities.SplashScreenActivity
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.UserDetails
import com.renvator.evv.utils.App
import com.renvator.evv.utils.ObservableWebView
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.LogInViewModel
import com.renvator.evv.viewmodels.TermsOfUseViewModel

class TermsOfUseFragment : BaseFragment() {

    private lateinit var termsOfUseWebView: ObservableWebView
    private lateinit var progressBar: View
    private lateinit var acceptButton: View
    lateinit var viewModel: TermsOfUseViewModel

    /**
     * Read from the arguments in onCreateView and passed to the view model's content request.
     */
    private var canGoBackPreviousScreen = true
    /**
     * When true, the view model's HTML is shown together with the acceptance notice and the
     * reading hint. When false, the public terms page is loaded and both views are hidden.
     */
    private var mustAcceptTerms = true
    private lateinit var acceptTermsRequired: View
    private lateinit var hintRead: TextView
    private lateinit var checkboxTerms: CheckBox
    /**
     * When true, acceptance opens the profile editor before the dashboard.
     */
    private var profileIncomplete = false
    /**
     * JSON for UserDetails, parsed with Gson only after the profile edit returns. If it parses to
     * null, the result is ignored.
     */
    private var userDetails = ""
    private lateinit var loginViewModel: LogInViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_terms_of_use, container, false)
        // The defaults apply when a key is missing. newInstance puts only KEY_CAN_GO_BACK and
        // MUST_ACCEPT_TERMS, so fragments built there get false for PROFILE_INCOMPLETE and an
        // empty string for USER_DETAILS.
        canGoBackPreviousScreen = requireArguments().getBoolean(KEY_CAN_GO_BACK, true)
        mustAcceptTerms = requireArguments().getBoolean(MUST_ACCEPT_TERMS, true)
        profileIncomplete = requireArguments().getBoolean(PROFILE_INCOMPLETE, false)
        userDetails = requireArguments().getString(USER_DETAILS, "")
        // Scoped to this fragment; it receives the parsed details after a successful profile edit.
        loginViewModel = ViewModelProvider(this).get(LogInViewModel::class.java)
        viewModel = getViewModel(this, TermsOfUseViewModel::class.java)
        super.observeViewModel(viewModel)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Content is requested only on first creation. After recreation no new request is made,
        // and the observers below receive whatever the view model's LiveData already holds.
        if (savedInstanceState == null) {
            viewModel.getTermsOfUseContent(requireActivity(), canGoBackPreviousScreen)
        }
        progressBar = view.findViewById(R.id.progress_bar)
        termsOfUseWebView = view.findViewById(R.id.web_view_terms_of_use)
        // This client handles the page-finished scroll check, host lookup errors and link routing.
        termsOfUseWebView.setWebViewClient(AppWebViewClient())
        termsOfUseWebView.settings.javaScriptEnabled = true
        hintRead = view.findViewById(R.id.hint_read)
        acceptTermsRequired = view.findViewById(R.id.accept_terms_required)
        checkboxTerms = view.findViewById(R.id.checkbox_terms)
        // acceptButton is assigned further down. The listener only runs on a later tap, so the
        // button is set by then.
        checkboxTerms.setOnCheckedChangeListener { _: CompoundButton, isChecked: Boolean -> acceptButton.isEnabled = isChecked }

        if (mustAcceptTerms) {
            acceptTermsRequired.visibility = View.VISIBLE
            hintRead.visibility = View.VISIBLE
        } else {
            acceptTermsRequired.visibility = View.GONE
            hintRead.visibility = View.GONE
        }

        acceptButton = view.findViewById(R.id.button_accept)
        acceptButton.setOnClickListener {
            viewModel.acceptTermsOfUse(applicationContext)
        }
        // Comparing with true treats a null value as not loading.
        viewModel.isLoadingTermsOfUse.observe(viewLifecycleOwner, {
            progressBar.visibility = if (it == true) View.VISIBLE else View.GONE
        })
        viewModel.onReceivedTermsOfUseContent.observe(viewLifecycleOwner, {
            termsOfUseWebView.visibility = View.VISIBLE
            if (mustAcceptTerms) {
                // With a null base URL, the inline HTML is not tied to any site.
                termsOfUseWebView.loadDataWithBaseURL(null, it, "text/html", "utf-8", null)
            } else { // when terms need not be accepted the public terms of use url is shown instead
                termsOfUseWebView.loadUrl("https://terms-provider.example/terms-of-use-mobile/")
            }
        })
        // This loads the same public page as the non-accepting branch above.
        viewModel.onShouldLoadURL.observe(viewLifecycleOwner, {
            termsOfUseWebView.visibility = View.VISIBLE
            termsOfUseWebView.loadUrl("https://terms-provider.example/terms-of-use-mobile/")
        })
        // This only ever enables the checkbox; a false value leaves it as it was.
        viewModel.isUsersScrolledToEnd.observe(viewLifecycleOwner, { isUsersScrolledToEnd ->
            if (isUsersScrolledToEnd) {
                checkboxTerms.isEnabled = true
            }
        })
        // Incomplete profiles go to the editor first, and the dashboard comes only after its
        // result. Otherwise the dashboard opens immediately with this activity's extras.
        viewModel.onUsersAcceptedTermsOfUse.observe(viewLifecycleOwner, {
            val activity = requireActivity()
            if (profileIncomplete) {
                sendToCompleteUser()
            } else {
                // The hosting activity must have been started with extras, or the !! throws. The
                // flags below are read from the copy on the new intent.
                val extras = requireActivity().intent.extras!!
                val intent = Intent(activity, DashboardActivity::class.java)
                intent.putExtras(extras)
                // The task's activities are finished unless ignoreCheckRefreshData is false and
                // refreshData is true. For example, refreshData=true alone keeps the back stack,
                // while neither flag set clears it.
                if (intent.getBooleanExtra("ignoreCheckRefreshData", false)) {
                    activity.finishAffinity()
                } else if (!intent.getBooleanExtra("refreshData", false)) {
                    activity.finishAffinity()
                }
                activity.startActivity(intent)
            }
        })

        /*When user rotates screen in this instance, app creates new fragment instance and we don't know
        how down user scrolled when activity reloads. This saves user scroll so not to confuse users */
        if (savedInstanceState != null) {
            // The fraction of the page scrolled, as stored by onSaveInstanceState.
            val progression: Float = savedInstanceState.getFloat(KEY_PROGRESSION)
            termsOfUseWebView.postDelayed({
                // For example, contentHeight 2000, top 100 and progression 0.5 give yPosition 950,
                // so the view scrolls to 1050. The 300 ms delay gives the reloaded page time to
                // get a content height.
                val yPosition: Float = ((termsOfUseWebView.contentHeight - termsOfUseWebView.top) * progression)
                termsOfUseWebView.scrollTo(0, Math.round(termsOfUseWebView.top + yPosition))
            }, 300)
        }
    }

    /**
     * Registered as a property initialiser, so it exists before the fragment starts, as the
     * Activity Result API requires. The flow continues only on RESULT_OK with successfullyEdited
     * true and parsed details. It then publishes the details to the login view model, stores the
     * username and opens the dashboard, using the same finishAffinity rule as acceptance.
     */
    private val getProfileSuccessfullyEdited =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == Activity.RESULT_OK) {
                val successfullyEdited = result.data?.getBooleanExtra("successfullyEdited", false)
                val details: UserDetails? = Gson().fromJson(userDetails, UserDetails::class.java)
                if (successfullyEdited == true && details != null) {
                    loginViewModel.loginCompletedAction.value = details
                    Settings.shared(requireContext()).lastLoggedUsername = details.user.userName
                    val activity = requireActivity()
                    val extras = requireActivity().intent.extras!!
                    val intent = Intent(activity, DashboardActivity::class.java)
                    intent.putExtras(extras)
                    if (intent.getBooleanExtra("ignoreCheckRefreshData", false)) {
                        activity.finishAffinity()
                    } else if (!intent.getBooleanExtra("refreshData", false)) {
                        activity.finishAffinity()
                    }
                    activity.startActivity(intent)
                }
            }
        }

    private fun sendToCompleteUser() {
        // Records the pending profile edit in shared settings before the editor opens. The editor
        // is told that going back is not allowed.
        Settings.shared(requireContext()).pendingEditProfile = true
        val intent = Intent(requireActivity(), EditMyProfileFragment.WrapperActivity::class.java)
        intent.putExtra("canGoBackPreviousScreen", false)
        getProfileSuccessfullyEdited.launch(intent)
    }

    inner class AppWebViewClient : WebViewClient() {
        override fun onPageFinished(view: WebView?, url: String?) {
            progressBar.visibility = View.GONE
            // The 100 ms delay runs the scroll check after the page has laid out.
            // canScrollVertically(1) asks whether any content lies below the visible area.
            termsOfUseWebView.postDelayed({
                //The reason is we need to enable user to check terms no matter what
                // if web view content is small screen could not be scrolled so this needs to be done
                if (termsOfUseWebView.canScrollVertically(1)) {
                    //checks if canScrollVertically after page is finished loading
                    termsOfUseWebView.setOnScrollToBottomListener(object : ObservableWebView.OnScrollToBottomListener {
                        override fun onScrollToBottom() {
                            // The listener removes itself, so reaching the end is reported once.
                            termsOfUseWebView.setOnScrollToBottomListener(null)
                            viewModel.isUsersScrolledToEnd.value = true
                        }
                    })
                } else {
                    viewModel.isUsersScrolledToEnd.value = true
                }
                super.onPageFinished(view, url)
            }, 100)
        }

        /**
         * The SDK checks split the two overloads by API level: this one acts only below API 23,
         * the one below only from 23 up. Both show the error page only for host lookup failures.
         */
        override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                super.onReceivedError(view, errorCode, description, failingUrl)
                if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                    loadErrorPage(view)
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                super.onReceivedError(view, request, error)
                if (error != null) {
                    // A host lookup failure in any request reported here replaces the whole page
                    // with the error message.
                    if (error.errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
                        loadErrorPage(view)
                    }
                }
            }
        }

        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            // the default handling cancels the load
            super.onReceivedSslError(view, handler, error)
        }

        private fun loadErrorPage(view: WebView?) {
            progressBar.visibility = View.GONE
            // The message is centred and then placed into the html_container string resource
            // through its format placeholder.
            val error = "<center style=\"font-size: 16px;color: rgb(51, 51, 51)\"> " +
                    requireContext().getString(R.string.text_not_found) +
                    " </center>"
            val initWithString = String.format(requireContext().getString(R.string.html_container), error)
            view?.loadDataWithBaseURL(null, initWithString, "text/html", "UTF-8", "about:blank")
        }

        /**
         * Only the terms page itself returns false, after also loading it directly. Other links
         * containing the terms site's address open in an external app through ACTION_VIEW, and
         * every remaining URL is blocked by returning true.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            if ((request?.url.toString() == "https://terms-provider.example/terms-of-use-mobile/")){
                view?.loadUrl(request?.url.toString())
                return false
            }else if ((request?.url.toString().contains("https://terms-provider.example/"))){
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(request?.url.toString())
                startActivity(intent)
            }
            return true
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Saves how far the user has scrolled; onViewCreated restores it after recreation.
        outState.putFloat(KEY_PROGRESSION, termsOfUseWebView.computeProgression())
        super.onSaveInstanceState(outState)
    }

    /**
     * Hosts the fragment under a white toolbar and routes both the system back action and the
     * toolbar back button to goBack.
     */
    class WrapperActivity : FragmentToolbarActivity() {

        private var canGoBackPreviousScreen = true
        private var mustAcceptTerms = true

        override fun onCreate(savedInstanceState: Bundle?) {
            // A missing extra defaults to true, so backing out just closes the screen.
            canGoBackPreviousScreen = intent.getBooleanExtra(KEY_CAN_GO_BACK, true)
            super.onCreate(savedInstanceState)
            // Throws if the toolbar or its navigation icon is null. The tinted icon is then
            // removed in setBackNavigation.
            toolbar!!.navigationIcon!!.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            toolbar?.setBackgroundColor(resources.getColor(R.color.white))
            toolbar?.setTitleTextColor(resources.getColor(R.color.text_color_dark_gray))
            setBackNavigation()
            title = ""
            setToolbarInMode(WHITE)

        }

        override fun instanceFragment(): TermsOfUseFragment {
            // mustAcceptTerms is not read from the intent, so it keeps its initial value.
            return newInstance(canGoBackPreviousScreen, mustAcceptTerms)
        }

        override fun shouldLock(): Boolean {
            return canGoBackPreviousScreen
        }

        override fun onBackPressed() {
            goBack()
        }

        /**
         * When going back is allowed, the activity only closes and clears
         * App.entryFromDifferentTask. Otherwise the account is logged out and the splash screen
         * starts.
         */
        private fun goBack() {
            if (canGoBackPreviousScreen) {
                App.entryFromDifferentTask = false
                finish()
            } else {
                AccountManager.shared(this).logout()
                finish()
                startActivity(Intent(this, SplashScreenActivity::class.java))
            }
        }

        private fun setBackNavigation() {
            toolbar?.setNavigationOnClickListener { goBack() }
            // The stock navigation icon is cleared, and the layout's own back button takes over
            // with the same goBack action.
            toolbar?.navigationIcon = null
            toolbar?.findViewById<TextView>(R.id.title_wrapper)?.text = getString(R.string.title_tou)
            toolbar?.findViewById<View>(R.id.wrapper_back_button)?.visibility = View.VISIBLE
            toolbar?.findViewById<View>(R.id.wrapper_back_button)?.setOnClickListener {
                goBack()
            }
            toolbar?.findViewById<View>(R.id.wrapper_back_button)?.let { backButton ->
                ViewCompat.setAccessibilityDelegate(backButton, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(v: View,
                                                                    info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(v, info)
                        info.roleDescription = applicationContext.getString(R.string.voiceover_button)
                    }
                })
            }
        }
    }

    companion object {

        const val KEY_PROGRESSION: String = "progression"
        const val KEY_CAN_GO_BACK = "canGoBackPreviousScreen"
        const val MUST_ACCEPT_TERMS = "mustAcceptTerms"
        const val PROFILE_INCOMPLETE = "profileIncomplete"
        const val USER_DETAILS = "userDetails"

        /**
         * Sets only the two flags; fragments built here use the defaults for the profile keys.
         */
        fun newInstance(canGoBackPreviousScreen: Boolean, mustAcceptTerms: Boolean): TermsOfUseFragment {
            val termsOfUseFragment = TermsOfUseFragment()
            val args = Bundle()
            args.putBoolean(KEY_CAN_GO_BACK, canGoBackPreviousScreen)
            args.putBoolean(MUST_ACCEPT_TERMS, mustAcceptTerms)
            termsOfUseFragment.arguments = args
            return termsOfUseFragment
        }

    }
}
