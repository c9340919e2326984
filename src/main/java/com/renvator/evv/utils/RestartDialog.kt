/*
 * Asks the user to confirm a switch to another environment. On confirmation it saves the chosen
 * environment, refreshes the configuration and the visible version labels, and then relaunches the
 * app's launcher task and ends the process. The chosen value travels in the arguments bundle, so
 * it survives fragment recreation. The host activity comes from requireActivity and must be a
 * BaseActivity; the secondary constructor does not use its activity parameter.
 */
package com.renvator.evv.utils

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.managers.Settings

class RestartDialog() : DialogFragment() {
    val baseActivity: BaseActivity
        get() = requireActivity() as BaseActivity
    val environmentSelected: Int
        get() = requireArguments().getInt("environmentSelected")

    constructor(baseActivity: BaseActivity, environmentSelected: Int) : this() {
        arguments = Bundle().apply { putInt("environmentSelected", environmentSelected) }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireActivity())
        val dialog = builder
            .setView(R.layout.fragment_restart)
            .create()
        // An AlertDialog builds its content view only on create(). Without this call, the
        // findViewById calls below return null and the !! throws.
        dialog.create()

        val cancel = dialog.findViewById<View>(R.id.environment_cancel_restart_button)!!
        cancel.setOnClickListener {
            dialog.dismiss()
        }

        val restart = dialog.findViewById<View>(R.id.environment_restart_button)!!
        restart.setOnClickListener {
            dialog.dismiss()
            changeEnvironment()
        }

        return dialog
    }

    private fun changeEnvironment() {
        val context = requireContext()
        // Held here, since the dialog is no longer attached when the restart runs.
        val baseActivity = baseActivity
        Settings.shared(context).environment = environmentSelected
        Configuration.updateEnvironment(context)

        // Safe calls follow because the host activity may not contain these views.
        val environmentButton = baseActivity.findViewById<TextView>(R.id.login_environment_button)
        val versionTextView = baseActivity.findViewById<TextView>(R.id.textVersionNavDrawer)

        environmentButton?.text = Utils.getAppNameVersion(baseActivity)
        versionTextView?.text = Utils.getAppNameVersion(baseActivity)

        // The restart runs 100 ms later on the main thread, after this click handler has returned.
        Handler(Looper.getMainLooper()).postDelayed({
            restartApp(baseActivity)
        }, 100)
    }

    private fun restartApp(baseActivity: BaseActivity) {
        val packageManager: PackageManager = baseActivity.packageManager
        val intent: Intent = packageManager.getLaunchIntentForPackage(baseActivity.packageName)!!

        // makeRestartActivityTask clears the task and starts the launcher activity as its new
        // root. exit(0) then ends the process, so the relaunch starts fresh with the saved
        // environment. The !! above throws if the package has no launch intent.
        baseActivity.startActivity(Intent.makeRestartActivityTask(intent.component))
        Runtime.getRuntime().exit(0)
    }
}
