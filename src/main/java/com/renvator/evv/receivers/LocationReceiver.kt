/*
 * Logs each location delivered by broadcast: onReceive reads a Location from the intent's
 * "location" extra and writes its latitude, longitude, fix time and provider to the debug log.
 */
package com.renvator.evv.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.location.Location
import android.util.Log
import java.util.Date
import java.util.Locale

class LocationReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val location = intent.extras?.get("location") as Location
        Log.d("LOCATION", String.format(Locale.US, "Location received: lat: %1f, long: %2f, time: %3s, provider: %4s",
            location.latitude, location.longitude, Date(location.time), location.provider))
    }
}
