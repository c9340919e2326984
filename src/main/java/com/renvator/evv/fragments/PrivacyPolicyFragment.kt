/*
 * Shows a remote privacy policy page inside a WebView, with a progress bar that is visible while a
 * page loads. Links to other pages are blocked, a host-lookup failure replaces the page with a
 * local not-found message, and SSL errors cancel the load. The nested WrapperActivity reads a
 * can-go-back flag from its intent and passes it to the fragment through newInstance and the
 * argument bundle. When that flag is false, the activity ignores back presses. Each event from the
 * view model's callToSupport opens the dialer with the support number.
 */
package com.renvator.evv.fragments

import android.graphics.Bitmap
import android.graphics.PorterDuff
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
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat

import com.renvator.evv.R
import com.renvator.evv.activities.FragmentToolbarActivity
import com.renvator.evv.utils.App
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.VisitsViewModel

/**
 * Fragment to show the privacy policy.
 */
class PrivacyPolicyFragment : BaseFragment() {

    private lateinit var homeViewModel: VisitsViewModel

    private var canGoBackPreviousScreen: Boolean = true

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);

        // requireArguments throws if the fragment has no argument bundle. An absent key falls back
        // to true.
        canGoBackPreviousScreen = requireArguments().getBoolean(
            KEY_CAN_GO_BACK,
            true
        )

        homeViewModel = getViewModel(VisitsViewModel::class.java)
        // The observer is bound to viewLifecycleOwner, so it stops receiving events once this
        // fragment's view is destroyed.
        homeViewModel.callToSupport.observe(viewLifecycleOwner) {
            Utils.openDial(requireActivity(), getString(R.string.support_number))
        }

        val webView = view.findViewById<WebView>(R.id.webViewPrivacy)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBar)

        webView.settings.javaScriptEnabled = true

        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                progressBar.visibility = View.GONE
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                progressBar.visibility = View.VISIBLE
            }

            // Two onReceivedError overloads split by API level. This older one acts only below M
            // (API 23), and the request-based one acts only from M up, so each failure runs one
            // branch. Only ERROR_HOST_LOOKUP switches to the error page. Other errors keep the
            // WebView's default handling.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    super.onReceivedError(view, errorCode, description, failingUrl)
                    if (errorCode == ERROR_HOST_LOOKUP) {
                        loadErrorPage(view)
                    }
                }
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    super.onReceivedError(view, request, error)
                    if (error != null && error.errorCode == ERROR_HOST_LOOKUP) {
                        loadErrorPage(view)
                    }
                }
            }

            // Calling cancel on the handler stops loading the page whose certificate failed. A
            // null handler leaves nothing to cancel.
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                super.onReceivedSslError(view, handler, error)
                handler?.cancel()
            }

            // Hides the spinner because no page finish may follow. It wraps the localized
            // not-found text in a centred, styled element, inserts it into the html_container
            // template with String.format, and loads the result as inline HTML with about:blank as
            // the history URL.
            fun loadErrorPage(view: WebView?) {
                progressBar.visibility = View.GONE
                var htmlData =
                    "<center style=\"font-size: 16px;color: rgb(51, 51, 51)\"> " + requireContext().getString(R.string.text_not_found) + " </center>"
                val beginHtml =
                    String.format(requireContext().getString(R.string.html_container), htmlData)

                view?.loadDataWithBaseURL(null, beginHtml, "text/html", "UTF-8", "about:blank")
            }

            // If the user clicks a link anywhere within the WebView
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // The privacy policy URL
                val privacyPolicyUrl = "https://vendor.example/privacy-policy-mobile/"

                // Links to any page other than the privacy policy are blocked.
                if (request?.url.toString() != privacyPolicyUrl) {
                    // Returning true marks the navigation as handled, so the WebView stays on the
                    // current page. For example, a tapped link to any other path is dropped.
                    return true
                } else {
                    // The privacy policy page itself keeps loading within the WebView.
                    view?.loadUrl(request?.url.toString() ?: "")
                    return false
                }
            }
        }
        // A call to loadUrl from code does not go through shouldOverrideUrlLoading, so this first
        // load always starts.
        webView.loadUrl("https://vendor.example/privacy-policy-mobile/")
        return view
    }

    companion object {
        /**
         * The same key names the fragment argument and the wrapper activity's intent extra.
         */
        const val KEY_CAN_GO_BACK = "canGoBackPreviousScreen"

        fun newInstance(canGoBackPreviousScreen: Boolean): PrivacyPolicyFragment {
            val fragment = PrivacyPolicyFragment()
            val args = Bundle()
            args.putBoolean(KEY_CAN_GO_BACK, canGoBackPreviousScreen)
            fragment.arguments = args
            return fragment
        }
    }

    class WrapperActivity : FragmentToolbarActivity() {

        private var canGoBackPreviousScreen: Boolean = true

        override fun onCreate(savedInstanceState: Bundle?) {
            // A missing extra defaults to true, which allows leaving the screen.
            canGoBackPreviousScreen = intent.getBooleanExtra(
                KEY_CAN_GO_BACK,
                true
            )

            super.onCreate(savedInstanceState)

            // Removes the toolbar's navigation icon when leaving is not allowed.
            if (!canGoBackPreviousScreen) {
                toolbar?.navigationIcon = null
            }
            toolbar!!.navigationIcon!!.setColorFilter(
                this.resources.getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_ATOP
            )
            toolbar?.setBackgroundColor(resources.getColor(R.color.white));
            toolbar?.setTitleTextColor(resources.getColor(R.color.text_color_dark_gray))
            setBackNavigation()
            title = ""
            setToolbarInMode(WHITE)
        }

        override fun instanceFragment(): PrivacyPolicyFragment {
            return newInstance(canGoBackPreviousScreen)
        }

        /**
         * Always returns true for this screen.
         */
        public override fun shouldLock(): Boolean {
            return true
        }

        /**
         * super is not called, so finish is the only way this override leaves the screen. With the
         * flag false, a back press does nothing. With the flag true, it clears
         * App.entryFromDifferentTask before finishing.
         */
        public override fun onBackPressed() {
            if (canGoBackPreviousScreen) {
                App.entryFromDifferentTask = false
                finish()
            }
        }

        /**
         * The toolbar navigation click and the custom wrapper_back_button both route to
         * onBackPressed, so the can-go-back flag controls both.
         */
        private fun setBackNavigation() {
            toolbar?.setNavigationOnClickListener {
                onBackPressed()
            }

            // The navigation icon is cleared here whatever the flag is, which leaves
            // wrapper_back_button as the visible back control.
            toolbar?.navigationIcon = null

            toolbar?.findViewById<TextView?>(R.id.title_wrapper)?.text =
                getString(R.string.title_privacy_policy)
            toolbar?.findViewById<View?>(R.id.wrapper_back_button)?.visibility =
                View.VISIBLE
            toolbar?.findViewById<View?>(R.id.wrapper_back_button)?.setOnClickListener {
                onBackPressed()
            }
            toolbar?.findViewById<View?>(R.id.wrapper_back_button)?.let { backButton ->
                ViewCompat.setAccessibilityDelegate(
                    backButton,
                    object :
                        AccessibilityDelegateCompat() {
                        override fun onInitializeAccessibilityNodeInfo(
                            v: View,
                            info: AccessibilityNodeInfoCompat
                        ) {
                            super.onInitializeAccessibilityNodeInfo(v, info)
                            // Screen readers announce the back view with the role text from the
                            // voiceover_button string.
                            info.roleDescription = (applicationContext.getString(R.string.voiceover_button))
                        }
                    })
            }
        }
    }
}
