/*
 * Base class for the app's screens. When a layout is set, it wires up the toolbar and the offline
 * banner. It applies the saved locale before the context attaches, and it passes view-model
 * progress, messages and close requests to the UI. Between onResume and onPause it listens on the
 * local broadcast manager for offline-mode and session-expiry events. A session expiry shows a
 * dialog that cannot be cancelled; its OK button logs the user out and opens ReloginActivity. It
 * tracks whether it is stopped and gives that flag to CommonDialogs, which it resumes on every
 * onResume.
 */
package com.renvator.evv.activities

import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.LayoutRes
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.extensions.shouldDisplay
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.CommonDialogs
import com.renvator.evv.utils.LocaleUtils
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.viewmodels.BaseViewModel
import java.util.Locale

abstract class BaseActivity : AppCompatActivity() {

    companion object {
        private const val KEY_STARTED_FROM_ENTRY_ACTIVITY = "start-from-entry-activity"
    }

    /**
     * Mode codes for setToolbarInMode; any other value makes the toolbar transparent.
     */
    val PRIMARY = 0x01

    val WHITE = 0x02

    /**
     * The getter object reads supportFragmentManager and isStopped on each use, so CommonDialogs
     * sees their current values rather than the values at construction time.
     */
    private val dialogs = CommonDialogs(object : CommonDialogs.FragmentManagerGetter {
        override val fragmentManager: FragmentManager get() = supportFragmentManager
        override val isStopped: Boolean get() = this@BaseActivity.isStopped
    })

    var toolbar: Toolbar? = null
        private set
    private var offlineModeBanner: View? = null
    /**
     * This is null until the first onResume, so the first resume always reports the offline state
     * to onOfflineModeChanged.
     */
    private var currentOffline: Boolean? = null
    /**
     * This is a snapshot of window focus taken only in onPause; it is not updated at any other
     * time.
     */
    var hasWindowFocus: Boolean = false
        private set
    var isStopped: Boolean = false
        private set

    fun showProgress(message: String) {
        dialogs.showProgress(message)
    }

    fun showProgress(message: String, title: String) {
        dialogs.showProgress(message, title)
    }

    fun hideProgress() {
        dialogs.hideProgress()
    }

    override fun setContentView(@LayoutRes layoutResID: Int) {
        super.setContentView(layoutResID)
        // Either view may be missing from a layout, in which case the lookup gives null; all later
        // uses check for null.
        toolbar = findViewById(R.id.toolbar)
        offlineModeBanner = findViewById(R.id.offlineModeBanner)
        toolbar?.apply {
            // Only layouts that contain R.id.toolbar get it set as the action bar, with a
            // navigation handler.
            setSupportActionBar(this)
            setNavigationOnClickListener {
                onNavigationIconClicked()
            }
        }
    }

    private fun onNavigationIconClicked() {
        // The keyboard is closed from the focused view before going back, so it does not stay open
        // over the previous screen.
        currentFocus?.let { closeKeyboard(it) }
        onBackPressed()
    }

    override fun onStart() {
        super.onStart()
        isStopped = false
    }

    override fun onResume() {
        super.onResume()
        dialogs.resumeDialog()
        val intentFilter = IntentFilter().apply {
            addAction("com.renvator.evv.v2.action.offlineModeChanged")
            addAction("com.renvator.evv.v2.action.sessionExpiredEvent")
        }
        // The receiver is registered on every resume and unregistered in onPause, so broadcasts
        // sent while paused are missed; the offline state is therefore read again below.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, intentFilter)
        val prevOffline = currentOffline
        currentOffline = OfflineManager.isOffline()
        // Example: if the state was false at the last resume and is true now, the banner is shown;
        // if both are true, nothing is called.
        if (prevOffline != currentOffline) {
            onOfflineModeChanged(currentOffline!!)
        }
    }

    override fun onPause() {
        // This is captured before super.onPause is called.
        hasWindowFocus = hasWindowFocus()
        super.onPause()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onStop() {
        // This is set before super.onStop, so CommonDialogs, through its getter, sees the activity
        // as stopped from this point on.
        isStopped = true
        super.onStop()
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == null) return
            // Actions other than the two registered ones are ignored.
            when (intent.action!!) {
                "com.renvator.evv.v2.action.offlineModeChanged" -> {
                    // A broadcast without the extra is treated as online.
                    onOfflineModeChanged(intent.getBooleanExtra("isOffline", false))
                }
                "com.renvator.evv.v2.action.sessionExpiredEvent" -> {
                    // If the extra is missing or false, nothing happens; only true shows the
                    // dialog.
                    val gotExpired = intent.getBooleanExtra("isSessionExpired", false)
                    if (gotExpired) {
                        handleSessionExpired()
                    }
                }
            }
        }
    }

    /**
     * Returns true unless a subclass overrides it; nothing in this class reads it.
     */
    open fun shouldLock() = true

    open fun handleSessionExpired() {
        val fm = supportFragmentManager
        // The dialog is shown only when the shouldDisplay extension on the fragment manager allows
        // it for this tag.
        if (fm.shouldDisplay(SessionExpiredDialog.tag)) {
            // Remember the expired session for biometric unlock
            val fragment = SessionExpiredDialog()
            Settings.shared(this).sessionExpiredForBiometric = true
            // The dialog cannot be cancelled, so back presses and outside taps do not close it;
            // the only way out is OK, which calls reLogin.
            fragment.isCancelable = false
            fragment.show(fm, SessionExpiredDialog.tag)
        }
    }

    protected open fun onOfflineModeChanged(isOffline: Boolean) {
        // Override this
        if (offlineModeBanner == null) return
        offlineModeBanner?.visibility = if (isOffline) View.VISIBLE else View.GONE
    }

    class SessionExpiredDialog : DialogFragment() {

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            // The OK handler casts the host to BaseActivity, so this dialog must be hosted by a
            // BaseActivity or the cast throws.
            return AlertDialog.Builder(requireActivity())
                .setMessage(getString(R.string.session_expired_message))
                .setTitle(R.string.session_expired_title)
                .setPositiveButton(R.string.action_ok) { _, _ ->
                    (activity as BaseActivity).reLogin()
                }
                .setCancelable(false)
                .create()
        }

        companion object {
            const val tag = "SessionExpiredDialog"
        }

    }

    /**
     * Inflaters requested from this activity are clones of the application's inflater bound to
     * this activity, so views inflate with the activity's context.
     */
    override fun getSystemService(name: String): Any? {
        return if (name == Context.LAYOUT_INFLATER_SERVICE) {
            val inflater = applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            inflater.cloneInContext(this)
        } else {
            super.getSystemService(name)
        }
    }

    /**
     * The base context is replaced with a locale-adjusted one before attaching, so resources
     * resolve in the saved language from the start.
     */
    override fun attachBaseContext(newBase: Context) {
        val context = updateBaseContextLocale(newBase)
        super.attachBaseContext(context)
    }

    fun setRequiredTo(textView: TextView): TextView {
        // Span indexes 0 to 1 cover the single asterisk. Example: a label "Name" becomes "Name*",
        // and its content description becomes "Name*" followed by the required string.
        val string = SpannableString("*")
        string.setSpan(
            ForegroundColorSpan(ContextCompat.getColor(this, R.color.redColorBright)),
            0,
            1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        textView.append(string)
        textView.contentDescription = "${textView.text} ${getString(R.string.required)}"
        return textView
    }

    private fun updateBaseContextLocale(context: Context): Context {
        var locale = Settings.shared(context).locale
        // If no locale is saved, English is used.
        if (locale == null) {
            locale = Locale.ENGLISH
        }
        val updatedContext = LocaleUtils.setLocale(context, locale)
        // If LocaleUtils returns null, the unchanged context is used instead.
        return updatedContext ?: context
    }

    fun observeViewModel(model: BaseViewModel) {
        // A null value hides the progress dialog; any string shows it with that message.
        model.showProgress.observe(this) {
            if (it == null) {
                hideProgress()
            } else {
                showProgress(it)
            }
        }
        model.showMessage.observe(this) {
            if (it != null) {
                // Types other than WARNING and ERROR get a plain box; only the warning and error
                // cases supply a default title when none is set.
                when (it.type) {
                    "WARNING" ->
                        MessageBox.showWarning(this, it.message, it.title ?: getString(R.string.alert_title_warning))
                    "ERROR" ->
                        MessageBox.showError(this, it.message, it.title ?: getString(R.string.alert_title_error))
                    else ->
                        MessageBox.show(this, it.message, it.title)
                }
            }
        }
        // Any emission finishes the activity, whatever its value.
        model.popAction.observe(this) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Carry the flag over to the intent this activity keeps
        if (intent.getBooleanExtra(KEY_STARTED_FROM_ENTRY_ACTIVITY, false)) {
            // Only true is copied over, so a new intent without the flag leaves an earlier true in
            // place.
            this.intent.putExtra(KEY_STARTED_FROM_ENTRY_ACTIVITY, true)
        }
    }

    private fun reLogin() {
        val context = this
        val accountManager = AccountManager.shared(context)
        // If no user is logged in, pressing OK does nothing and the activity stays open.
        if (accountManager.hasLoggedIn()) {
            // Save lastLogoutId
            Settings.shared(context).lastLogoutId = accountManager.currentUser?.id
            // Order: the user id is saved before logout, then this activity finishes and
            // ReloginActivity starts.
            accountManager.logout()
            finish()
            startActivity(Intent(context, ReloginActivity::class.java))
        }
    }

    fun setToolbarInMode(mode: Int) {
        @ColorInt val foregroundColor: Int
        @ColorInt val backgroundColor: Int

        // Example: PRIMARY (1) gives a primary-colour background with white text and icon; WHITE
        // (2) swaps the two colours.
        when (mode) {
            PRIMARY -> {
                backgroundColor = ContextCompat.getColor(this, R.color.colorPrimary)
                foregroundColor = ContextCompat.getColor(this, R.color.white)
            }
            WHITE -> {
                backgroundColor = ContextCompat.getColor(this, R.color.white)
                foregroundColor = ContextCompat.getColor(this, R.color.colorPrimary)
            }
            else -> {
                foregroundColor = Color.TRANSPARENT
                backgroundColor = Color.TRANSPARENT
            }
        }

        // Every call below checks for null, so a layout without a toolbar makes this do nothing,
        // and each missing child view is skipped on its own.
        val toolbar = toolbar
        toolbar?.setBackgroundColor(backgroundColor)
        toolbar?.findViewById<TextView>(R.id.title_wrapper)?.setTextColor(foregroundColor)
        toolbar?.findViewById<TextView>(R.id.drawer_text)?.setTextColor(foregroundColor)
        toolbar?.findViewById<LinearLayout>(R.id.wrapper_back_button)?.setBackgroundColor(backgroundColor)
        toolbar?.findViewById<ImageView>(R.id.drawer_icon)?.setColorFilter(foregroundColor)
    }

}
