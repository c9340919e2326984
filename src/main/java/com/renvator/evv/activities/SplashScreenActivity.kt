/*
 * Decides which screen follows app launch. onCreate first updates the environment. In the block
 * passed to begin, a missing access token shows a non-cancelable SessionExpiredDialog. A present
 * token fetches user details, and on success stores UI types and the preferred locale. It then
 * routes either through createIntentFromAction for notification actions or through
 * openMainActivity. Both routes send the user to Dashboard only if isUserAllowedToUseApp passes
 * and no profile edit is pending, and to Login otherwise.
 */
package com.renvator.evv.activities

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.net.HttpStatusException
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.UserDetails
import com.renvator.evv.utils.UiTypeHelper
import java.util.Locale

/**
 * Entry activity of the app.
 * It refreshes the user details from the backend and then redirects to the DashboardActivity
 * if the user is allowed to use the app, otherwise to the LoginActivity.
 * It also handles the "openVisit" and "openMessage" actions from the notifications
 * and redirects the user to the appropriate activity
 */
class SplashScreenActivity : BaseActivity() {

    companion object {
        /**
         * Put as true on every intent this screen starts, so the target can tell it was reached
         * from here.
         */
        const val KEY_START_FROM_ENTRY_ACTIVITY = "start-from-entry-activity"
    }

    /**
     * Always false: this screen never asks BaseActivity to lock it.
     */
    override fun shouldLock(): Boolean {
        return false
    }

    /**
     * Filled from the backend in onCreate; stays null when there is no token or the request
     * throws.
     */
    private var userInfo: UserDetails? = null
    private val handler = Handler()
    /**
     * Example: a logged-in user whose status is FORCE_CHANGE_PASSWORD, or who has
     * pendingEditProfile set, is sent to Login, not Dashboard.
     */
    private val openMainActivity = {
        val intent: Intent = if (isUserAllowedToUseApp() && !Settings.shared(this).pendingEditProfile) {
            Intent(this, DashboardActivity::class.java)
        }
        else Intent(this, LoginActivity::class.java)

        val data = this.intent?.data
        if (data != null) {
            //this means we start the activity from an deep link
            val linkId = data.getQueryParameter("linkId")
            // Deep-link extras are added only when linkId is present; for ?linkId=5 with no
            // providerName, action becomes acceptProvider and providerName is put as null.
            if (linkId != null) {
                val providerName = this.intent?.data?.getQueryParameter("providerName")
                intent.putExtra("action", "acceptProvider").putExtra("linkId", linkId).putExtra("providerName", providerName)
            }
        }
        intent.putExtra(KEY_START_FROM_ENTRY_ACTIVITY, true)
        startActivity(intent)
        finish()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        // Runs before the block below makes any backend call.
        Configuration.updateEnvironment(this)

        end(begin {

            val accountManager = AccountManager.shared(this@SplashScreenActivity)
            // The dialog is shown, but the code below still continues and routes the user.
            if (accountManager.accessToken == null) {
                val dialog = SessionExpiredDialog()
                Settings.shared(this@SplashScreenActivity).sessionExpiredForBiometric = true
                dialog.isCancelable = false
                dialog.show(supportFragmentManager, "SessionExpiredDialog")
            }
            val accessToken = AccountManager.shared(this@SplashScreenActivity).accessToken
            if (accessToken != null) {
                // Any exception leaves userInfo null; only an HTTP unauthorized response also sets
                // the session-expired-for-biometric flag.
                userInfo = try {
                    Cloud2.userInfo(accessToken)
                } catch (e:Exception) {
                    if (e is HttpStatusException && e.isUnauthorized()) {
                        Settings.shared(this@SplashScreenActivity).sessionExpiredForBiometric = true
                    }
                    null
                }
                // UI types and language are saved only on success, so a failed fetch keeps
                // whatever was stored before.
                if (userInfo != null) {
                    val uiTypes = userInfo!!.uiTypes
                    UiTypeHelper.setUiTypes(uiTypes, applicationContext)
                    userInfo?.language?.let {
                        // The backend language string becomes the Locale as is, for example "es"
                        // gives Locale("es").
                        Settings.shared(this@SplashScreenActivity).preferredLocale = Locale(it)
                    }
                }
            }

            // Notification actions take precedence over normal routing.
            val actionIntent = createIntentFromAction()
            if (actionIntent != null) {
                startActivity(actionIntent)
                finish()
            } else if (savedInstanceState == null) {
                openMainActivity.invoke()
            }
        })

        //cancel all notifications
        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Runs on every creation of this screen and clears all of the app's notifications.
        notificationManager.cancelAll()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        handler.removeCallbacks { openMainActivity.invoke() }
    }

    private fun createIntentFromAction(): Intent? {

        val action = intent.getStringExtra("action")

        // Any other action, or no action, falls to the null branch.
        when (action) {
            "openVisit",
                "openMessage" -> {

                // Uses the same access check as normal routing, including password-change status.
                val intent = if (isUserAllowedToUseApp() && !Settings.shared(this).pendingEditProfile) {
                    Intent(this, DashboardActivity::class.java)
                } else {
                    Intent(this, LoginActivity::class.java)
                }

                // Copies every extra of the incoming intent, including "action", so the target
                // sees which notification opened it.
                intent.putExtras(this.intent)
                intent.putExtra(KEY_START_FROM_ENTRY_ACTIVITY, true)

                return intent
            }
            else -> {
                return null
            }
        }
    }

    /**
     * False when not logged in. Otherwise true unless the status is exactly
     * "FORCE_CHANGE_PASSWORD"; a null currentUser counts as allowed, since null differs from that
     * string.
     */
    private fun isUserAllowedToUseApp(): Boolean {
        val accountManager = AccountManager.shared(this)

        return if (!accountManager.hasLoggedIn()) {
            false
        } else accountManager.currentUser?.status != "FORCE_CHANGE_PASSWORD"
    }
}
