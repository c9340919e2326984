/*
 * Shows the logged-in user's email and a "last, first" name in a menu header, and its close button
 * sends a local closeMenu broadcast. The header text is loaded when the view is created. It is
 * loaded again in onStart when the shared Settings flag shouldUpdateUIMenuUser is set, and on each
 * profileUpdatedEvent broadcast received while started. The receiver is registered in onStart and
 * unregistered in onStop, so broadcasts sent while the fragment is stopped are not received here.
 */
package com.renvator.evv.fragments

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings

class HeaderMainFragment: BaseFragment() {

    private lateinit var textName: TextView
    private lateinit var textUserName: TextView
    private lateinit var close: ImageButton

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_header_main, container, false)

        textName = rootView.findViewById(R.id.textName)
        textUserName = rootView.findViewById(R.id.textUserName)
        close = rootView.findViewById(R.id.menu_exit)
        close.setOnClickListener {
            val intent = Intent("com.renvator.evv.v2.action.closeMenu")
            LocalBroadcastManager.getInstance(requireActivity()).sendBroadcast(intent)
        }

        loadAccountInfo(context)
        return rootView
    }

    override fun onStart() {
        super.onStart()
        // This registration is paired with the unregister in onStop; both use the same receiver
        // instance held in the field below.
        LocalBroadcastManager.getInstance(requireActivity()).registerReceiver(broadcastReceiver, IntentFilter("com.renvator.evv.v2.action.profileUpdatedEvent"))

        if(Settings.shared(applicationContext).shouldUpdateUIMenuUser){
            loadAccountInfo(applicationContext)
            // Clearing the flag after reloading means later onStart calls skip the reload until
            // the flag is set again.
            Settings.shared(applicationContext).shouldUpdateUIMenuUser = false
        }
    }

    override fun onStop() {
        super.onStop()
        LocalBroadcastManager.getInstance(requireActivity()).unregisterReceiver(broadcastReceiver)
    }

    private fun loadAccountInfo(context: Context?) {

        val accountManager = AccountManager.shared(requireActivity())
        // With no current user, both text views keep whatever text they already show.
        accountManager.currentUser?.let { loggedUser ->
            textUserName.text = loggedUser.email
            // For example, lastName "Lee" and firstName "Sam" produce "Lee, Sam".
            textName.text = "${loggedUser.lastName}, ${loggedUser.firstName}"
        }
    }

    /**
     * Only the profile update action triggers a reload, and any other action is ignored.
     */
    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.renvator.evv.v2.action.profileUpdatedEvent" -> loadAccountInfo(context)
            }
        }
    }
}
