/*
 * Gets one current location by registering a one-shot listener with LocationManager and suspending
 * until it fires or a timeout passes. The listener is removed on the first fix, on cancellation
 * and on timeout, so no updates outlive the call.
 */
package com.renvator.evv.managers

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.renvator.evv.utils.LocationVerifier
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.coroutines.resume

/**
 * One location fix from the platform's LocationManager: GPS when it is on, else the network
 * provider. With neither on it throws LocationVerifier.LocationDisabledException. The caller checks
 * the location permission first.
 */
class LocationClient(private val context: Context) {

    @SuppressLint("MissingPermission")
    suspend fun startRequest(): Location {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is tried first; the network provider is used only when GPS is disabled.
        val provider = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .firstOrNull { manager.isProviderEnabled(it) } ?: throw LocationVerifier.LocationDisabledException()
        // On timeout withTimeoutOrNull cancels the inner wait and yields null, which becomes an
        // IllegalStateException; with TIMEOUT_MILLIS at 30000 the message reads 30 s.
        return withTimeoutOrNull(TIMEOUT_MILLIS) {
            suspendCancellableCoroutine { continuation ->
                val listener = object : LocationListener {
                    override fun onLocationChanged(location: Location) {
                        // Removing the listener on the first fix limits the call to one resume.
                        manager.removeUpdates(this)
                        // The isActive check skips resuming a continuation that the timeout has
                        // already cancelled.
                        if (continuation.isActive) continuation.resume(location)
                    }
                }
                // The handler is set before the request starts, so a cancellation at any point
                // removes the listener.
                continuation.invokeOnCancellation { manager.removeUpdates(listener) }
                // A zero interval and zero distance take the first fix available; callbacks run on
                // the main looper, so the calling thread needs no looper of its own.
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper())
            }
        } ?: throw IllegalStateException("No location from the $provider provider within ${TIMEOUT_MILLIS / 1000} s")
    }

    private companion object {
        const val TIMEOUT_MILLIS = 30_000L
    }
}
