/*
 * Hosts the messages tab's fragment stack, rooted at MessagesFragment, and pushes a message
 * details screen when a local broadcast with a message id arrives. The receiver is registered in
 * onStart and unregistered in onStop, so broadcasts are only handled while the fragment is
 * started.
 */
package com.renvator.evv.fragments.route

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.evv.fragments.MessageDetailsFragment
import com.renvator.evv.fragments.MessagesFragment

class MessageRouteFragment : BaseRouteFragment() {

    override fun createRoot(): MessagesFragment = MessagesFragment()

    /**
     * The details fragment is built from the id alone; no lookup happens here.
     */
    private fun openMessage(messageId: String) {
        push(MessageDetailsFragment.newInstance(messageId))
    }

    //=========================
    // AndroidX Overrides
    //=========================

    override fun onStart() {
        super.onStart()
        // register broadcast receivers
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renvator.evv.v2.action.openMessageEvent")
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(this.broadcastReceiver, intentFilter)
    }

    /**
     * Must pair with onStart's registration, keyed on the same receiver instance.
     */
    override fun onStop() {
        super.onStop()

        // deregister broadcast receivers
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(this.broadcastReceiver)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.renvator.evv.v2.action.openMessageEvent" -> {
                    // Broadcasts without a messageId extra are dropped.
                    val messageId = intent.getStringExtra("messageId")
                    messageId?.let {
                        // open the message
                        this@MessageRouteFragment.openMessage(it)
                    }
                }
            }
        }
    }
}
