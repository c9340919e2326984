/*
 * Runs the main screen after sign-in: a bottom navigation bar swaps route fragments in one
 * container, and a side drawer holds the menu and header fragments. onCreate builds the views,
 * then on a fresh start loads the first tab, adds the drawer fragments, registers the push token
 * and handles the launching intent. onStart checks for a PIN and refreshes unread-message badges
 * and system messages. Local broadcasts flow both ways: a receiver active between onResume and
 * onPause updates badges, and handleIntent broadcasts open and refresh events to the pages. Back
 * presses go to the current page first, then fall back to the initial tab, then close the
 * activity.
 */
package com.renvator.evv.activities

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.util.SparseArray
import android.util.SparseBooleanArray
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.IdRes
import androidx.core.content.ContextCompat
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.GravityCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.core.view.get
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.bottomnavigation.BottomNavigationItemView
import com.google.android.material.bottomnavigation.BottomNavigationMenuView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.google.android.play.core.install.model.ActivityResult
import com.google.firebase.messaging.FirebaseMessaging
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.getInflater
import com.renvator.core.kotlin.log
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.databinding.ActivityDashboardBinding
import com.renvator.evv.extensions.shouldDisplay
import com.renvator.evv.fragments.BaseFragment
import com.renvator.evv.fragments.HeaderMainFragment
import com.renvator.evv.fragments.SystemMessageFragment
import com.renvator.evv.fragments.route.BaseRouteFragment
import com.renvator.evv.fragments.route.HomeRouteFragment
import com.renvator.evv.fragments.route.MenuRouteFragment
import com.renvator.evv.fragments.route.MessageRouteFragment
import com.renvator.evv.fragments.route.PatientRouteFragment
import com.renvator.evv.fragments.route.VisitsRouteFragment
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Terminology
import com.renvator.evv.utils.EnvironmentDialog
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.MultiTapListener
import com.renvator.evv.utils.TellusEnvironment
import com.renvator.evv.utils.Utils
import com.renvator.evv.viewmodels.TermsOfUseViewModel
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel
import java.util.NoSuchElementException

class DashboardActivity : BaseActivity() {

    /**
     * Assigned in onCreate; reading it before onCreate has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var visitServiceViewModel: VisitServiceViewModel
    private lateinit var visitEventsViewModel: VisitEventsViewModel
    private lateinit var termsOfUseViewModel: TermsOfUseViewModel

    private lateinit var drawer: DrawerLayout
    private lateinit var navigationView: NavigationView

    private lateinit var binding: ActivityDashboardBinding

    /**
     * Id of the last page passed to loadPage; it stays 0 until the first load, so the first tab
     * never counts as reselected.
     */
    private var currentPage: Int = 0

    /**
     * Read and reset to true by shouldLock; handleIntent sets it to false for an intent carrying
     * ignorePinPrompted, which skips a single lock.
     */
    private var showPinPrompted = true
    /**
     * When true, the next onStart clears it and skips the unread-count and system-message fetches
     * for that start only.
     */
    private var isForceChangePassword = false
    /**
     * Set by callVisitStarted and consumed by the next loadPage, which then pops the target page
     * back to its root.
     */
    private var shouldRemoveToRoot = false

    /**
     * Whether the badge at each tab position is visible; a position never stored reads as false.
     */
    private val badgesVisibilityStatus = SparseBooleanArray()
    /**
     * Read once in onCreate; it decides whether the main tab exists, and so whether the messages
     * tab sits at position 3 (enterprise) or 2.
     */
    private var itsEnterpriseAccount = false

    private lateinit var bottomNavigationView: BottomNavigationView

    /**
     * Maps a tab position to its badge count TextView rather than the whole inflated layout;
     * entries are created lazily by showBadge and never removed.
     */
    private val badges: SparseArray<View> = SparseArray()

    /**
     * Registered in onResume and unregistered in onPause, so badge and drawer events are only
     * applied while the activity is in the foreground.
     */
    private val broadcastReceiver: BroadcastReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                when (intent.action) {
                    "com.renvator.evv.v2.action.messageReceived" -> updateNotification()
                    "com.renvator.evv.v2.action.closeMenu" -> drawer.closeDrawers()
                    "com.renvator.evv.v2.action.badgeChangedEvent" -> {
                        // Missing extras read as -1, and the event is ignored unless both count
                        // and position are present, even when only hiding.
                        val messageCount = intent.getIntExtra("count", -1)
                        val position = intent.getIntExtra("position", -1)
                        val isShowBadgeRequested =
                            intent.getBooleanExtra("isShowBadgeRequested", false)

                        // For example, position 2 with count 5 and isShowBadgeRequested true calls
                        // showBadge(2, 5); with the flag false or missing it calls hideBadge(2).
                        if (position != -1 && messageCount != -1) {
                            if (isShowBadgeRequested) {
                                showBadge(position, messageCount)
                                return
                            }
                            hideBadge(position)
                        }
                    }
                    else -> {}
                }
            }
        }

    /**
     * Created in a property initializer, so the launcher is registered during construction, before
     * the activity starts, as registerForActivityResult requires.
     */
    val updateResult: ActivityResultLauncher<IntentSenderRequest> =
        this.generateNewResultLauncher()

    /**
     * All four result branches log a different status and then call logoutAfterConfirming, so the
     * update flow's outcome only changes the log line.
     */
    private fun generateNewResultLauncher(): ActivityResultLauncher<IntentSenderRequest> {
        return this.registerForActivityResult(
            ActivityResultContracts.StartIntentSenderForResult()
        ) { result ->
            when (result.resultCode) {
                RESULT_OK -> {
                    Log.i("UPDATE STATUS", "SUCCESS")
                    this.logoutAfterConfirming()
                }

                RESULT_CANCELED -> {
                    Log.i("UPDATE STATUS", "CANCELLED")
                    this.logoutAfterConfirming()
                }

                ActivityResult.RESULT_IN_APP_UPDATE_FAILED -> {
                    Log.i("UPDATE STATUS", "FAILED")
                    this.logoutAfterConfirming()
                }

                else -> {
                    Log.i("UPDATE STATUS", "OTHER RESULT")
                    this.logoutAfterConfirming()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDashboardBinding.inflate(layoutInflater)

        this.visitServiceViewModel = ViewModelProvider(this).get(VisitServiceViewModel::class.java)
        this.visitEventsViewModel = ViewModelProvider(this).get(VisitEventsViewModel::class.java)
        // Must come before setupNavigationView and setupTabLayout, which look up their views by id
        // in this layout.
        setContentView(R.layout.activity_dashboard)

        // Read before setupTabLayout, which removes the main tab for non-enterprise accounts.
        itsEnterpriseAccount = AccountManager.shared(this).itsEnterprise()

        setupNavigationView()

        this.setupTabLayout()

        termsOfUseViewModel = ViewModelProvider(this).get(TermsOfUseViewModel::class.java)

        // On recreation the FragmentManager restores the pages and drawer fragments itself; adding
        // them again would duplicate them, and the launching intent would be handled twice.
        if (savedInstanceState == null) {
            // Load initial tab
            if (itsEnterpriseAccount) {
                this.loadPage(R.id.action_tab_main)
            } else {
                this.loadPage(R.id.action_tab_home)
            }

            // Initialize navigation drawer
            supportFragmentManager.beginTransaction()
                .add(R.id.menuContainer, MenuRouteFragment())
                .commit()

            supportFragmentManager.beginTransaction()
                .add(R.id.menuHeader, HeaderMainFragment())
                .commit()

            // Runs only on a fresh creation, so the token is fetched and sent once per new
            // activity instance.
            this.checkRegistrationId()

            // Handle notifications
            this.handleIntent(intent)
        }

        // Add call back to send back event to current fragment if it supports it,
        // or else switch to the initial tab
        onBackPressedDispatcher.addCallback(this, onBackPressedCallback)
    }

    /**
     * Copies only the start-from-entry-activity flag onto a copy of the current intent, so
     * getIntent keeps its other extras while reflecting the newest flag.
     */
    override fun onNewIntent(intent: Intent) {
        val bundle = intent.extras
        if (bundle != null && bundle.containsKey("start-from-entry-activity")) {
            val fromEntryActivity = bundle.getBoolean("start-from-entry-activity")
            val newIntent = Intent(this.intent)
            newIntent.putExtra("start-from-entry-activity", fromEntryActivity)
            this.intent = newIntent
        }

        super.onNewIntent(intent)

        // The new intent itself is handled, not the merged copy.
        this.handleIntent(intent)
    }

    /**
     * A PIN counts only when the prompt was shown and a PIN is stored; otherwise CreatePinActivity
     * opens on every start until both hold.
     */
    override fun onStart() {
        super.onStart()
        if (Settings.shared(this).hasPromptToCreatePin &&
            Settings
                .shared(this)
                .pin != null
        ) {
            if (isForceChangePassword) {
                isForceChangePassword = false
            } else {
                // Verify if there are unread messages and show count
                this.showUnreadMessageCount()
                this.showSystemMessages()
            }
        } else {
            val intent = Intent(this, CreatePinActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * The unread badge goes on the messages tab, at position 3 or 2 depending on the account type,
     * and the other position is hidden. For example, a non-enterprise account with 4 unread shows
     * "4" at position 2 and hides position 3. With no unread messages both branches hide positions
     * 2 and 3.
     */
    private fun showUnreadMessageCount() {
        // Fetch messages count and determine how many unread messages there are
        end(
            begin {
                val itemsModel = Cloud2.getUnreadMessageCount(this@DashboardActivity)
                if (itemsModel.count > 0) {
                    if (itsEnterpriseAccount) {
                        showBadge(3, itemsModel.count)
                        hideBadge(2)
                    } else {
                        showBadge(2, itemsModel.count)
                        hideBadge(3)
                    }
                } else {
                    if (itsEnterpriseAccount) {
                        hideBadge(3)
                        hideBadge(2)
                    } else {
                        hideBadge(3)
                        hideBadge(2)
                    }
                }
            }
        )
    }

    /**
     * Unread system messages are fetched on every start; the dialog is not shown again while one
     * is still open.
     */
    private fun showSystemMessages() {
        end(
            begin {
                val messages = Cloud2.getUnreadSystemMessages(this@DashboardActivity)
                if (messages.isNotEmpty() && supportFragmentManager.shouldDisplay("SystemMessageFragment")) {
                    SystemMessageFragment.newInstance(messages).show(supportFragmentManager, "SystemMessageFragment")
                }
            }
        )
    }

    /**
     * On success the token is saved as Settings.deviceId and then sent with
     * Cloud2.sendRegistrationId. Failures of the token task reach the failure listener, while the
     * catch covers exceptions thrown while setting up the calls.
     */
    private fun checkRegistrationId() {
        try {
            FirebaseMessaging
                .getInstance()
                .token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val token = task.result
                        Log.d("Firebase token: ", token)
                        Settings.shared(this).deviceId = token

                        end(
                            begin {
                                Cloud2.sendRegistrationId(this@DashboardActivity, token)
                            },
                        )
                    }
                }.addOnFailureListener { exception: Exception ->
                    log(
                        "Firebase",
                        exception,
                        "Unable to get firebase token",
                    )
                }
        } catch (e: Exception) {
            // A null exception message is replaced so the log call always gets a text.
            var message = e.message
            if (message == null) {
                message = "Error message not available"
            }
            log("Firebase", e, message)
        }
    }

    /**
     * Pairs with onPause: the receiver is registered on every resume and removed on every pause,
     * so it is never registered twice.
     */
    override fun onResume() {
        super.onResume()
        LocalBroadcastManager.getInstance(this).registerReceiver(
            broadcastReceiver,
            IntentFilter().apply {
                addAction("com.renvator.evv.v2.action.messageReceived")
                addAction("com.renvator.evv.v2.action.badgeChangedEvent")
                addAction("com.renvator.evv.v2.action.closeMenu")
            },
        )
        this.updateNotification()
        // The terms-of-use date is rechecked on every resume, not only at creation.
        this.termsOfUseViewModel.checkTermsOfUseDate(this)
    }

    override fun onPause() {
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    /**
     * Selecting a tab loads its page through loadPage. The patient-tab rename runs before the main
     * tab is removed, so index 2 refers to the order of the full menu. A null terminology leaves
     * the title as defined in the menu.
     */
    private fun setupTabLayout() {
        this.bottomNavigationView = findViewById(R.id.bottom_navigation)
        this.bottomNavigationView.setBackgroundColor(
            ContextCompat.getColor(this, R.color.colorPrimary),
        )
        // Each tab's icon keeps its own colour.
        this.bottomNavigationView.itemIconTintList = null
        // Setting selectedItemId in code also goes through this listener, which is how
        // callVisitStarted, handleIntent and the back callback switch pages. Returning true keeps
        // the item shown as selected.
        this.bottomNavigationView.setOnItemSelectedListener { item: MenuItem ->
            loadPage(item.itemId)
            return@setOnItemSelectedListener true
        }

        // Update Manage Patient
        val recipientTerminology =
            AccountManager.shared(this.applicationContext).recipientTerminology()

        recipientTerminology?.let {
            val clientsString = getString(R.string.tab_title_1)
            val modifiedTerminology = Terminology.apply(it, clientsString)
            val menu = bottomNavigationView.menu
            menu[2].title = modifiedTerminology
        }

        // Remove main start tab if the currently selected account is not an enterprise account
        if (!itsEnterpriseAccount) {
            bottomNavigationView.menu.removeItem(R.id.action_tab_main)
        }
    }

    /**
     * The flag is set before the tab is selected so that the loadPage triggered by the selection
     * pops the visits page to its root. Only then is the visitCreated event broadcast.
     */
    fun callVisitStarted() {
        this.shouldRemoveToRoot = true
        this.bottomNavigationView.selectedItemId = R.id.action_tab_home
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            Intent(
                "com.renvator.evv.v2.action.visitCreated",
            ),
        )
    }

    /**
     * Calls loadPage directly, so the bottom bar's selected item is not changed here.
     */
    fun callVisitFinished() {
        this.loadPage(R.id.action_tab_home)
    }

    /**
     * A page already known to the FragmentManager under its tag (the id as a string) is reused.
     * Only a newly created page is added to the back stack. Reselecting the current tab while its
     * stack holds more than one entry pops it to the root: for example, visits open with a detail
     * screen pushed (stack size 2), then tapping visits again returns to the list. An id with no
     * matching page throws NoSuchElementException naming the resource.
     */
    @SuppressLint("CommitTransaction")
    private fun loadPage(
        @IdRes id: Int,
    ) {
        val tag = id.toString()
        var fragment = supportFragmentManager.findFragmentByTag(tag) as BaseRouteFragment?
        val shouldAddToBackstack: Boolean

        if (fragment == null) {
            fragment =
                when (id) {
                    R.id.action_tab_messages -> MessageRouteFragment()
                    R.id.action_tab_patient -> PatientRouteFragment()
                    R.id.action_tab_main -> HomeRouteFragment()
                    R.id.action_tab_home -> VisitsRouteFragment()
                    else -> throw NoSuchElementException("No page ${resources.getResourceName(id)}")
                }
            shouldAddToBackstack = true
        } else {
            shouldAddToBackstack = false
        }

        if (id == currentPage && fragment.stack.size > 1) {
            fragment.removeToRoot()
        }

        // Consumed on the very next load, whichever tab that is, and then cleared so later loads
        // keep their stacks.
        if (shouldRemoveToRoot) {
            shouldRemoveToRoot = false
            if (fragment.stack.size > 1) {
                fragment.removeToRoot()
            }
        }

        // Tell the voiceover user where they arrived
        this.setFocusOnTitle()
        // Updated before the transaction, so the next call can tell a reselection from a switch.
        this.currentPage = id

        val transaction =
            supportFragmentManager.beginTransaction().replace(R.id.container, fragment, tag)
        if (shouldAddToBackstack) transaction.addToBackStack(null)
        transaction.commit()
        // Runs the transaction at once, so the page is attached before loadPage returns.
        // handleIntent relies on this before it posts its broadcasts.
        supportFragmentManager.executePendingTransactions()
    }

    /**
     * Besides wiring the drawer, this removes the navigation view and its internal list from
     * accessibility and from focus. The multi-tap on the version text opens the environment dialog
     * only when the current environment is not PROD.
     */
    private fun setupNavigationView() {
        navigationView = findViewById(R.id.navView)
        drawer = findViewById(R.id.drawer_layout)

        val textVersion: TextView = navigationView.findViewById(R.id.textVersionNavDrawer)

        // Multi tap activation to open environment dialog
        textVersion.setOnClickListener(
            MultiTapListener(Handler(), 7, 1000) {
                if (Configuration.currentEnvironment != TellusEnvironment.PROD) {
                    EnvironmentDialog(this).show(supportFragmentManager, null)
                }
            },
        )

        // Needs the drawer field set above, because setDrawerButton toggles the drawer at its
        // START edge.
        syncToolbarState()

        // Selecting any drawer item here only closes the drawers and marks the item as handled.
        navigationView.setNavigationItemSelectedListener {
            drawer.closeDrawers()
            true
        }

        navigationView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        navigationView.isFocusable = false
        navigationView.isFocusableInTouchMode = false

        val navigationInternalView: View = navigationView.findViewById(R.id.design_navigation_view)

        navigationInternalView.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        navigationInternalView.isFocusable = false
        navigationInternalView.isFocusableInTouchMode = false

        textVersion.text = Utils.getAppNameVersion(this)

        // Remove title from top bar
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * The choice depends on whether the toolbar currently has a navigation icon. setBackNavigation
     * clears that icon, so a later call picks the drawer button unless an icon has been set again.
     */
    fun syncToolbarState() {
        if (toolbar?.navigationIcon != null) {
            setBackNavigation()
        } else {
            setDrawerButton()
        }
    }

    /**
     * The toolbar navigation click and the custom back button both go through
     * onBackPressedDispatcher, so they follow the same path as the system back button in
     * onBackPressedCallback.
     */
    private fun setBackNavigation() {
        toolbar?.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        toolbar?.navigationIcon = null
        toolbar?.findViewById<View>(R.id.main_back_button)?.visibility =
            View.VISIBLE
        toolbar?.findViewById<View>(R.id.visits_menu)?.visibility =
            View.GONE
        toolbar?.findViewById<View>(R.id.main_back_button)?.setOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        toolbar?.findViewById<View>(R.id.main_back_button)?.apply {
            // Gives screen readers the voiceover_button role text for the back button.
            ViewCompat.setAccessibilityDelegate(
                this,
                object : AccessibilityDelegateCompat() {
                    @SuppressLint("StringFormatInvalid")
                    override fun onInitializeAccessibilityNodeInfo(
                        v: View,
                        info: AccessibilityNodeInfoCompat,
                    ) {
                        super.onInitializeAccessibilityNodeInfo(v, info)
                        info.roleDescription =
                            this@DashboardActivity.applicationContext?.getString(
                                R.string.voiceover_button,
                            )
                    }
                },
            )
        }
    }

    /**
     * Hides the back button and shows the menu button, which opens the drawer at the START edge or
     * closes it if it is already open.
     */
    private fun setDrawerButton() {
        val drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        toolbar?.findViewById<View>(R.id.main_back_button)?.visibility = View.GONE
        toolbar?.findViewById<View>(R.id.visits_menu)?.visibility = View.VISIBLE
        toolbar?.findViewById<View>(R.id.visits_menu)?.setOnClickListener {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawer(GravityCompat.START)
            } else {
                drawer.openDrawer(GravityCompat.START)
            }
        }

        toolbar?.findViewById<View>(R.id.visits_menu)?.apply {
            // Gives screen readers the same voiceover_button role text for the menu button.
            ViewCompat.setAccessibilityDelegate(
                this,
                object : AccessibilityDelegateCompat() {
                    @SuppressLint("StringFormatInvalid")
                    override fun onInitializeAccessibilityNodeInfo(
                        v: View,
                        info: AccessibilityNodeInfoCompat,
                    ) {
                        super.onInitializeAccessibilityNodeInfo(v, info)
                        info.roleDescription =
                            this@DashboardActivity.applicationContext?.getString(
                                R.string.voiceover_button,
                            )
                    }
                },
            )
        }
    }

    /**
     * Returns the current flag and then resets it to true, so an intent carrying ignorePinPrompted
     * suppresses the lock exactly once.
     */
    override fun shouldLock(): Boolean {
        val value = showPinPrompted
        showPinPrompted = true
        return value
    }

    /**
     * The current page gets the first chance through goBack; a true result ends handling. A route
     * page that does not handle it leads back to the initial tab, and the initial tab finishes the
     * activity. For example, a non-enterprise user on messages goes to the home tab, and a second
     * press there finishes. A page of neither type makes back do nothing, because the callback is
     * always enabled.
     */
    private val onBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentFragment: Fragment? =
                    this@DashboardActivity.supportFragmentManager.findFragmentById(R.id.container)

                if (currentFragment is BaseFragment) {
                    if (currentFragment.goBack()) return
                }

                if (currentFragment is BaseRouteFragment) {
                    // If no stack, switch to initial tab. If initial tab is reached, close app.
                    if (itsEnterpriseAccount) {
                        if (currentFragment is HomeRouteFragment) {
                            finish()
                        } else {
                            bottomNavigationView.selectedItemId = R.id.action_tab_main
                        }
                    } else {
                        if (currentFragment is VisitsRouteFragment) {
                            finish()
                        } else {
                            bottomNavigationView.selectedItemId = R.id.action_tab_home
                        }
                    }
                }
            }
        }

    /**
     * Intents with an action extra open a specific page or accept an invitation. Other intents may
     * broadcast refresh events and set the PIN-lock flag. showPinPrompted is only updated when no
     * action extra is present.
     */
    private fun handleIntent(intent: Intent) {
        val action: String? = intent.getStringExtra("action")
        if (action != null) {
            when (action) {
                "acceptProvider" -> this.enableAccount(
                    intent.getStringExtra("linkId"),
                    intent.getStringExtra("providerName"),
                )
                "openVisit" -> {
                    val visitId: String? = intent.getStringExtra("visitId")
                    // The tab is selected first so its page is attached before the open event is
                    // broadcast; the broadcast waits until the page is started (from onCreate it
                    // has not yet registered its receiver).
                    bottomNavigationView.selectedItemId = R.id.action_tab_home
                    val visitIntent = Intent("com.renvator.evv.v2.action.openVisitEvent")
                    visitIntent.putExtra("visitId", visitId)
                    bottomNavigationView.post { LocalBroadcastManager.getInstance(this).sendBroadcast(visitIntent) }
                }
                "openMessage" -> {
                    val messageId = intent.getStringExtra("messageId")
                    // The same pattern as openVisit: the messages tab is selected first, and the
                    // open event is posted so that it is sent after the page has started.
                    bottomNavigationView.selectedItemId = R.id.action_tab_messages
                    val openMessageEvent = Intent("com.renvator.evv.v2.action.openMessageEvent")
                    openMessageEvent.putExtra("messageId", messageId)
                    bottomNavigationView.post { LocalBroadcastManager.getInstance(this).sendBroadcast(openMessageEvent) }
                }
                else -> {}
            }
        } else {
            // Six refresh events are broadcast; only receivers registered at that moment get them.
            if (intent.getBooleanExtra("refreshData", false)) {
                LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(
                        Intent(
                            "com.renvator.evv.v2.action.refreshVisitsEvent",
                        ),
                    )
                LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(
                        Intent(
                            "com.renvator.evv.v2.action.refreshDocumentsEvent",
                        ),
                    )
                LocalBroadcastManager
                    .getInstance(this)
                    .sendBroadcast(
                        Intent(
                            "com.renvator.evv.v2.action.refreshProviderAccountsEvent",
                        ),
                    )
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent(
                        "com.renvator.evv.v2.action.refreshMessagesEvent",
                    ),
                )
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent(
                        "com.renvator.evv.v2.action.refreshPatientsEvent",
                    ),
                )
                LocalBroadcastManager.getInstance(this).sendBroadcast(
                    Intent(
                        "com.renvator.evv.v2.action.refreshPatientNotesEvent",
                    ),
                )
            }
            // The flag is true unless the intent asks to ignore the PIN prompt, so an ordinary
            // intent re-enables the lock.
            showPinPrompted = !intent.getBooleanExtra("ignorePinPrompted", false)
        }
    }

    private fun updateNotification() {
    }

    /**
     * The spinner is hidden on both success and failure before any message appears. The success
     * text is formatted with providerName, which may be null. Any exception, including a missing
     * linkId, becomes a common error shown in a message box.
     */
    private fun enableAccount(
        linkId: String?,
        providerName: String?,
    ) {
        end(
            begin {
                showProgress(getString(R.string.spinner_loading))
                try {
                    Cloud2.confirmInvitation(this@DashboardActivity, linkId!!)
                    hideProgress()

                    MessageBox.show(
                        this@DashboardActivity,
                        getString(
                            R.string.message_provider_invitation_success_format,
                            providerName,
                        ),
                    )
                    true
                } catch (e: Exception) {
                    hideProgress()

                    val error = ErrorResult.makeCommonError(this@DashboardActivity, e)
                    MessageBox.showError(this@DashboardActivity, error.message)
                    false
                }
            },
        )
    }

    /**
     * Logs out at once, with no prompt, then finishes this activity and starts
     * SplashScreenActivity.
     */
    fun logoutAfterConfirming() {
        AccountManager.shared(this).logout()

        finish()
        startActivity(Intent(this, SplashScreenActivity::class.java))
    }

    /**
     * Titles go to the custom screen_title view instead of the action bar; a null or empty title
     * clears it.
     */
    override fun setTitle(title: CharSequence?) {
        if (title != null && title.isNotEmpty()) {
            findViewById<TextView>(R.id.screen_title).text = title
        } else {
            findViewById<TextView>(R.id.screen_title).text = null
        }
    }

    /**
     * Sends a focus event for the title so a screen reader announces the page that was just
     * loaded.
     */
    private fun setFocusOnTitle() {
        findViewById<TextView>(R.id.screen_title).sendAccessibilityEvent(
            AccessibilityEvent.TYPE_VIEW_FOCUSED,
        )
    }

    /**
     * The first call for a position inflates layout_badge into that tab's item view. Because
     * attachToRoot is true, inflate returns the item view, which is then searched for the count
     * TextView. Only that TextView is cached, and a new badge is marked visible. The content
     * description is always set on the messages tab, whatever the position, and only on API 26 and
     * above: with count 5 it reads title_messages, ", 5 " and then voiceover_items_label.
     */
    @SuppressLint("InflateParams")
    private fun showBadge(
        position: Int,
        count: Int,
    ) {
        var badgeView: View? = badges[position]
        var badgeCountTextView: TextView

        if (badgeView == null) {
            val itemView: ViewGroup =
                bottomNavigationView
                    .getChildAt(0)
                    .let { it as BottomNavigationMenuView }
                    .getChildAt(position)
                    .let { it as BottomNavigationItemView }

            badgeView = getInflater(this).inflate(
                R.layout.layout_badge,
                itemView,
                true,
            )
            badgeCountTextView = badgeView.findViewById(R.id.text_view_badge_count)
            badges.put(position, badgeCountTextView)
            badgesVisibilityStatus.put(position, true)
        }

        if (!badgesVisibilityStatus.get(position)) {
            badges[position].visibility = View.VISIBLE
            badgesVisibilityStatus.put(position, true)
        }

        if (count > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Messages tab position depends on the account type
            val pos = if (itsEnterpriseAccount) 3 else 2
            bottomNavigationView.menu[pos].contentDescription =
                getString(R.string.title_messages) + ", " +
                count + " " +
                getString(R.string.voiceover_items_label)
        }
        (badges[position] as TextView).text = count.toString()
    }

    /**
     * Does nothing for a position whose badge was never created; otherwise it hides the badge,
     * empties its text and records it as hidden.
     */
    private fun hideBadge(position: Int) {
        val badgeView = badges[position]
        if (badgeView != null) {
            badgeView.visibility = View.GONE
            (badgeView as TextView).text = ""
            badgesVisibilityStatus.put(position, false)
        }
    }
}
