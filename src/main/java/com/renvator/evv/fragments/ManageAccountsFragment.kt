/*
 * Shows a list of provider accounts, lets the user enable one, and supplies the activity that
 * hosts the list. The view model provides the adapter and three observed streams. A request to
 * enable a provider goes back to the view model, its confirmation updates the adapter, and a
 * provider count switches the empty view. A local broadcast, listened for only between onStart and
 * onStop, refreshes the adapter from elsewhere in the app. WrapperActivity reads from its intent
 * whether leaving is allowed, passes that into the fragment, and its back handling enforces it.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager

import com.renvator.evv.R
import com.renvator.evv.activities.FragmentToolbarActivity
import com.renvator.evv.utils.App
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.ManageAccountsViewModel

class ManageAccountsFragment: BaseRecyclerListFragment() {

    companion object {
        const val KEY_CAN_GO_BACK = "canGoBackPreviousScreen"
        private const val KEY_SHOULD_HIDE_CLOSE_BUTTON = "KEY_SHOULD_HIDE_CLOSE_BUTTON"

        /**
         * Stores the flag in the arguments bundle rather than a field, so it survives when the
         * framework re-creates the fragment.
         */
        fun newInstance(canGoBackPreviousScreen: Boolean): ManageAccountsFragment {
            val instance = ManageAccountsFragment()
            val args = Bundle()
            args.putBoolean(KEY_CAN_GO_BACK, canGoBackPreviousScreen)
            instance.arguments = args
            return instance
        }
    }

    /**
     * Assigned in onCreateView. onViewCreated, the observers and the broadcast receiver all depend
     * on that having run first, since reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var model: ManageAccountsViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val v = super.onCreateView(inflater, container, savedInstanceState)
        model = getViewModel(this, ManageAccountsViewModel::class.java)
        val dividerItemDecoration = DividerItemDecoration(activity, LinearLayoutManager.VERTICAL)
        // The !! throws if the drawable resource cannot be resolved.
        val divider = AppCompatResources.getDrawable(requireActivity(), R.drawable.divider_with_margin)!!
        dividerItemDecoration.setDrawable(divider)
        listView.addItemDecoration(dividerItemDecoration)
        val closeButton = v.findViewById<View>(R.id.buttonClose)
        val emptyList = v.findViewById<View>(R.id.empty_list)
        // The close button is hidden only when the arguments hold true for this key; null
        // arguments or an absent key leave it visible.
        if (arguments?.getBoolean(KEY_SHOULD_HIDE_CLOSE_BUTTON, false) == true) {
            closeButton.visibility = View.GONE
        } else {
            closeButton.visibility = View.VISIBLE
            // Hosted by WrapperActivity, not a tab route: closing is the activity's back.
            closeButton.setOnClickListener { requireActivity().onBackPressed() }
        }
        // The orientation is checked once, when the view is built.
        if ( resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
            (v.findViewById<View>(R.id.header_view)).visibility = View.GONE
        }
        observeViewModel(model)
        // First half of the enable flow: the view model emits a provider to enable, and this
        // observer hands it back to the view model together with the application context.
        model.enableActionAction.observe(
            viewLifecycleOwner,
            Observer { provider ->
                model.enableAccount(applicationContext, provider!!)
            }
        )
        // Second half: once the view model reports a provider as enabled, the adapter updates that
        // entry.
        model.accountEnabled.observe(
            viewLifecycleOwner,
            Observer { provider ->
                model.adapter.setAccountEnabled(provider!!)
            }
        )
        // The value is a provider count, for example 3 hides the empty view, while 0 shows it.
        model.providersSetEvent.observe(
            viewLifecycleOwner,
            Observer { noProviders ->
                if (noProviders!! > 0) {
                    emptyList.visibility = View.GONE
                } else {
                    emptyList.visibility = View.VISIBLE
                }
            }
        )
        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after onCreateView, so model is already assigned when its adapter is attached to
        // the list.
        loadAdapter(model.adapter)
    }

    class WrapperActivity : FragmentToolbarActivity() {
        private var canGoBackPreviousScreen = true
        override fun onCreate(savedInstanceState: Bundle?) {
            // Read before super.onCreate, so any use of the field during base setup sees the
            // intent extra rather than the default true.
            canGoBackPreviousScreen = intent.getBooleanExtra(KEY_CAN_GO_BACK, true)
            super.onCreate(savedInstanceState)
            if (!canGoBackPreviousScreen) {
                // With going back disabled, the toolbar keeps no navigation icon.
                toolbar?.navigationIcon = null
            }
            toolbar?.navigationIcon?.setColorFilter(
                resources.getColor(R.color.colorPrimary),
                PorterDuff.Mode.SRC_ATOP
            )
            toolbar?.setBackgroundColor(resources.getColor(R.color.white));
            toolbar?.setTitleTextColor(resources.getColor(R.color.text_color_dark_gray));
            setBackNavigation()

            title = ""
            setToolbarInMode(WHITE)
        }
        override fun instanceFragment(): ManageAccountsFragment {
            return newInstance(canGoBackPreviousScreen)
        }

        override fun shouldLock(): Boolean {
            return true
        }
        /**
         * When going back is not allowed, the press is ignored and the activity stays open.
         * Because the fragment's close button calls onBackPressed on this activity, it is ignored
         * too.
         */
        override fun onBackPressed() {
            if (canGoBackPreviousScreen) {
                App.entryFromDifferentTask = false
                finish()
            }
        }
        /**
         * Custom back navigation for the Manage Account screen, using the
         * toolbar's wrapper back button instead of the navigation icon.
         */
        private fun setBackNavigation() {
            toolbar?.setNavigationOnClickListener {
                onBackPressed()
            }
            // Clears the navigation icon in every case, so back is reached only through
            // wrapper_back_button inside the toolbar.
            toolbar?.navigationIcon = null
            toolbar?.findViewById<TextView>(R.id.title_wrapper)?.text =
                getString(R.string.menu_linked_agencies)
            toolbar?.findViewById<View>(R.id.wrapper_back_button)?.visibility = View.VISIBLE
            toolbar?.findViewById<View>(R.id.wrapper_back_button)?.setOnClickListener {
                onBackPressed()
            }
            // Keeps the default node info and adds a button role description, so screen readers
            // announce this view as a button.
            toolbar?.findViewById<View>(R.id.wrapper_back_button)?.let {
                ViewCompat.setAccessibilityDelegate(it,
                    object : AccessibilityDelegateCompat() {
                        override fun onInitializeAccessibilityNodeInfo(
                            host: View,
                            info: AccessibilityNodeInfoCompat
                        ) {
                            super.onInitializeAccessibilityNodeInfo(host, info)
                            info.roleDescription = applicationContext.getString(R.string.voiceover_button)
                        }
                    })
            }
        }
    }
    override val layoutId: Int = R.layout.fragment_manage_accounts

    /**
     * Reacts only to the refresh action, the same one registered in onStart, by refreshing the
     * adapter's data.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.renvator.evv.v2.action.refreshProviderAccountsEvent" -> {
                    model.adapter.refresh()
                }
            }
        }
    }
    /**
     * Registration here is paired with unregistering in onStop, so refreshes reach the adapter
     * only while the fragment is started.
     */
    override fun onStart() {
        super.onStart()
        LocalBroadcastManager.getInstance(requireActivity()).apply {
            registerReceiver(broadcastReceiver, IntentFilter().apply {
                addAction("com.renvator.evv.v2.action.refreshProviderAccountsEvent")
            })
        }
    }

    /**
     * Unregisters before super.onStop, so no broadcast reaches the adapter once the fragment
     * stops.
     */
    override fun onStop() {
        LocalBroadcastManager.getInstance(requireActivity()).apply {
            unregisterReceiver(broadcastReceiver)
        }
        super.onStop()
    }

}
