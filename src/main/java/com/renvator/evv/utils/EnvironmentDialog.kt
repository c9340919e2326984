/*
 * Shows a dialog listing the configured environments with the stored one checked. Picking an entry
 * closes the dialog and opens RestartDialog with the chosen position. Only that pick or Cancel can
 * close it.
 */
package com.renvator.evv.utils

import android.app.Dialog
import android.os.Bundle
import android.widget.ArrayAdapter

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.activities.BaseActivity
import com.renvator.evv.managers.Settings

class EnvironmentDialog: DialogFragment {
    val baseActivity: BaseActivity
        get() = requireActivity() as BaseActivity
    constructor()
    /**
     * The argument is ignored, and the activity is always read through requireActivity, so a
     * dialog recreated with the no-argument constructor behaves the same.
     */
    constructor(activity: BaseActivity): this()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns off dismissal by the back key and by touches outside the dialog.
        isCancelable = false
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // get existing environments names and current environment for dialog
        val environments = Configuration.environments.map{it.toString()}.toTypedArray()
        val selecetedEnvironment = Settings.shared(requireActivity()).environment

        val items = ArrayAdapter<String>(requireActivity(), R.layout.item_environment,
                                                        environments )

        return AlertDialog.Builder(requireActivity())
            .setTitle(R.string.text_select_environment )
            .setCancelable(false)
            .setSingleChoiceItems(items, selecetedEnvironment) {
                dlg, idx ->
                dlg.dismiss()
                // idx is the tapped position in Configuration.environments.
                RestartDialog(baseActivity, idx).show(baseActivity.supportFragmentManager, null)
            }
            .setNegativeButton(R.string.action_cancel, null)
            .create()
    }
}
