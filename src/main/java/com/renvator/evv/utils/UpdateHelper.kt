/*
 * Checks Google Play for a newer build and, when one exists, shows a dialog that cannot be
 * cancelled and whose button starts an immediate in-app update. checkForUpdateAvailability creates
 * the update manager held in a shared field, and the dialog later reuses that manager through
 * updateApp, so a check must run before any update can start. updateDialogIsVisible blocks a
 * second dialog while one is open and is cleared only when its button is tapped.
 */
package com.renvator.evv.utils

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.appupdate.AppUpdateOptions
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.renvator.evv.R

object UpdateHelper {

    private var appUpdateManager: AppUpdateManager? = null
    private var updateDialogIsVisible = false

    fun checkForUpdateAvailability(
        context: FragmentActivity,
        updateResult: ActivityResultLauncher<IntentSenderRequest>,
        updateUnavailableListener: (() -> Unit)? = null
    ) {
        appUpdateManager = AppUpdateManagerFactory.create(context)
        val appUpdateInfoTask = appUpdateManager?.appUpdateInfo
        // The update-info request is asynchronous, so the dialog or listener fires later, not
        // during this call.
        appUpdateInfoTask?.addOnSuccessListener { appUpdateInfo ->
            if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.availableVersionCode() > Utils.getVersionCode(context)
            ) {
                if (!updateDialogIsVisible) {
                    // Below RESUMED nothing is shown and the flag stays false, so a later check
                    // can still show the dialog.
                    if (context.lifecycle.currentState >= Lifecycle.State.RESUMED) {
                        // Only one forced-update dialog is shown at a time
                        showForceUpdateDialog(context, appUpdateInfo, updateResult)
                        updateDialogIsVisible = true
                    }
                }
            } else {
                updateUnavailableListener?.invoke()
            }
        }
    }

    private fun showForceUpdateDialog(
        activity: FragmentActivity,
        appUpdateInfo: AppUpdateInfo,
        updateResult: ActivityResultLauncher<IntentSenderRequest>
    ) {
        MessageBox.showConfirm(activity,
            message = activity.resources.getString(R.string.message_force_user_update_from_store),
            title = activity.resources.getString(R.string.action_update_now),
            positiveTextId = R.string.action_update_now,
            positiveOnClickListener = { _, _ ->
                updateApp(appUpdateInfo, updateResult)
                updateDialogIsVisible = false
            }, negativeText = null, cancellable = false
        )
    }

    private fun updateApp(
        appUpdateInfo: AppUpdateInfo,
        updateResult: ActivityResultLauncher<IntentSenderRequest>
    ) {
        // The IMMEDIATE type requests a blocking update flow, and its outcome is delivered to the
        // caller's updateResult launcher.
        appUpdateManager?.startUpdateFlowForResult(
            appUpdateInfo,
            updateResult,
            AppUpdateOptions.defaultOptions(AppUpdateType.IMMEDIATE),
        )
    }
}
