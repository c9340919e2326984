/*
 * Keeps an app-wide offline flag, tells listeners in the app when it flips, stores per-user cached
 * responses and retries pending syncs while offline. checkOffline and changeOfflineModeState feed
 * notifyOffline. notifyOffline sends a local broadcast only when the flag actually changes, and
 * while offline it queues one delayed call to syncCachedDataWhenBackOnline. That call checks the
 * state again, may start the submission services, and calls notifyOffline again, so the retry
 * keeps repeating for as long as the app stays offline. Cache reads and writes go to an encrypted
 * store on API 23+ and a legacy store below that, with one store kept per userId.
 */
package com.renvator.evv.managers

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.net.datacontract.createList
import com.renvator.core.kotlin.net.datacontract.JsonHelper
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.services.PendingNoteSubmissionService
import com.renvator.evv.services.PendingSubmissionService
import com.renvator.evv.utils.LollipopCacher

import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import kotlinx.coroutines.delay

object OfflineManager {
    /**
     * Legacy stores keyed by userId, created on first use and kept in memory from then on.
     */
    private val cachers: MutableMap<String, LollipopCacher> = mutableMapOf()
    private val cryptoCachers: MutableMap<String, SecurityCryptoManager> = mutableMapOf()

    /**
     * Changed only by notifyOffline and setToDefault; notifyOffline compares against it so the
     * broadcast fires only when the value changes.
     */
    private var isOffline: Boolean = false
    var visitsServiceIsDown: Boolean = false

    var isOfflineByUser: Boolean = false
    /**
     * True while a delayed retry is queued, so notifyOffline keeps at most one pending retry at a
     * time.
     */
    private var waitingForSync = false

    fun isOffline(): Boolean = isOffline

    /**
     * Reads and writes choose their store by the same SDK check, so on a given device a value is
     * read back from the store it was written to.
     */
    fun loadCache(userId: String, url: String, context: Context): String? {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return createSecurityCryptoCacher(userId, context).retrieveEncryptedFile(url)
        } else {
            return createLegacyCacher(userId, context).load(url)
        }
    }

    fun persistCache(userId: String, url: String, value: String?, context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            createSecurityCryptoCacher(userId, context).storeEncryptedFile(url, value)
        } else {
            createLegacyCacher(userId, context).persist(value, url)
        }
    }

    /**
     * Network-level failures (unknown host, refused connection, timeout) and errors that
     * ErrorResult marks as server errors count as offline; any other exception clears the flag.
     * Example: a SocketTimeoutException while online returns true, broadcasts the change and
     * queues a retry.
     */
    fun checkOffline(e: Exception, context: Context): Boolean {
        val errorInfo = ErrorResult.makeCommonError(context, e)
        var newVal = false
        when {
            (e is UnknownHostException || e is ConnectException || e is SocketTimeoutException) -> newVal = true
            errorInfo.isServerError -> newVal = true
            else -> {
                newVal = false
            }
        }

        val isOffline = newVal
        notifyOffline(isOffline, context)
        return isOffline
    }

    @RequiresApi(23)
    private fun createSecurityCryptoCacher(userId: String, context: Context): SecurityCryptoManager {
        return cryptoCachers.getOrPut(userId, defaultValue = {
            SecurityCryptoManager(context, userId)
        })
    }

    private fun createLegacyCacher(userId: String, context: Context): LollipopCacher {
        return cachers.getOrPut(userId, defaultValue = {
            LollipopCacher(context, userId)
        })
    }

    /**
     * The choice is saved to Settings, and isUser equals the new state, so the broadcast reports
     * isOfflineByUser true only when the user goes offline.
     */
    fun changeOfflineModeState(isOffline: Boolean, context: Context) {
        Settings.shared(context).isOfflineByUser = isOffline
        notifyOffline(isOffline, context, isUser = isOffline)
    }

    /**
     * Clears the flag without a broadcast and leaves waitingForSync unchanged.
     */
    fun setToDefault() {
        isOffline = false
    }

    private fun notifyOffline(isOffline: Boolean, context: Context, isUser: Boolean = false) {
        if (this.isOffline != isOffline) {
            this.isOffline = isOffline
            val intent = Intent("com.renvator.evv.v2.action.offlineModeChanged")
            intent.putExtra("isOffline", isOffline)
            intent.putExtra("isOfflineByUser", isUser)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }

        // While offline, retry the sync once a minute
        if (isOffline && !waitingForSync) {
            // Set before the block starts, so further offline notifications within the minute add
            // no extra retries.
            waitingForSync = true
            begin {
                delay(60_000)
                syncCachedDataWhenBackOnline(context)
            }.end()
        }
    }

    /**
     * The app counts as still offline if the user forced it or the visits service reports being
     * down. In that case notifyOffline queues the next retry. If the app is online but there is no
     * user, nothing is pending, or a sync is already running, it only reports being online.
     * Otherwise it waits 30 seconds, starts both submission services and then reports being
     * online.
     */
    fun syncCachedDataWhenBackOnline(context: Context) {
        begin {
            val isOffNow = Settings.shared(context).isOfflineByUser || OfflineManager.checkIfVisitsServiceDown(context)

            // Cleared before any notifyOffline call below, so that call can queue the next retry.
            waitingForSync = false
            if (isOffNow) {
                notifyOffline(isOffNow, context)
                return@begin
            }
            val user = AccountManager.shared(context).currentUser
            if (user == null || !PendingSubmissionManager.hasSubmitting(user.id, context) || PendingSubmissionManager.syncing) {
                notifyOffline(isOffNow, context)
                return@begin
            }
            delay(30_000)
            context.startService(Intent(context, PendingSubmissionService::class.java))
            context.startService(Intent(context, PendingNoteSubmissionService::class.java))
            // The offline flag is cleared only after the 30-second wait and the service starts.
            notifyOffline(isOffNow, context)
        }.end()
    }

    private suspend fun checkIfVisitsServiceDown(context: Context): Boolean = Cloud2.VisitRepository.checkIfVisitsServiceDown(context)

    /**
     * Returns null when loadCache returns null; otherwise createList parses the cached string with
     * the given parser.
     */
    fun <T> loadResponseListFromCache(
        userId: String,
        url: String,
        parser: JsonHelper.() -> T,
        context: Context
    ): List<T>? {
        return OfflineManager.loadCache(userId, url, context)?.let {
            createList(
                parser,
                it
            )
        }
    }

    /**
     * On Q and later, the active network must have a cellular or Wi-Fi transport, so a network
     * with neither, such as Ethernet, gives false. Earlier versions use
     * activeNetworkInfo.isConnected. No active network gives false on both paths.
     */
    fun networkIsReachable(context: Context): Boolean {
        val connMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            connMgr.getNetworkCapabilities(connMgr.activeNetwork)?.let {
                it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) || it.hasTransport(
                    NetworkCapabilities.TRANSPORT_WIFI
                )
            } ?: false
        } else {
            connMgr.activeNetworkInfo?.isConnected ?: false
        }
    }

}
