/*
 * Keeps per-user queues of visits awaiting submission in an in-memory map that is loaded once from
 * a JSON string in Settings. Every public call goes through list(), which calls ensure() first, so
 * persists() only runs once the map exists. Each add or remove rewrites the whole map as JSON and
 * sends a local broadcast. Adding always announces unsynchronized visits; removing announces
 * synchronization only once that user's queue is empty.
 */
package com.renvator.evv.managers

import android.content.Context
import android.content.Intent
import android.text.TextUtils

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.utils.ByteArrayToBase64TypeAdapter

import java.util.Date

object PendingSubmissionManager {
    /**
     * Null until the first ensure(); after that, this is the one cached map, keyed by user id,
     * that every caller reads and changes.
     */
    private var savedStates: MutableMap<String, MutableList<PendingVisit>>? = null
    var syncing: Boolean = false

    fun add(userId: String, parameter: PendingVisit , context: Context) {
        list(userId, context).add(parameter)
        persists(context)
        broadcastVisitsNotSynchronized(context)
    }

    fun remove(userId: String, item: PendingVisit , context: Context) {
        // Only the first element equal to item is removed; if none matches, the list stays as it
        // is but is still persisted.
        list(userId, context).remove(item)
        persists(context)
        if (list(userId, context).isEmpty()) {
            broadcastVisitsSynchronized(context)
        }
    }

    /**
     * Returns all PendingVisit with lastTried null or more than 15 minutes ago
     */
    fun query(userId: String, context: Context): List<PendingVisit> = list(userId, context).filter {
        // 15 * 60 * 1000 is 900,000 ms, so a visit last tried at 10:00:00 is returned again only
        // after 10:15:00; a visit never tried always qualifies.
        it.lastTried == null || Date().time > it.lastTried!!.time + 15 * 60 * 1000
    }

    fun hasSubmitting(userId: String, context: Context): Boolean {
        val pending = list(userId, context).filter {
            it.lastTried == null || Date().time > it.lastTried!!.time + 15 * 60 * 1000
        }
        return pending.isNotEmpty()
    }

    /**
     * findLast picks the most recently added entry for visitId, so a visit added twice reports its
     * newest status.
     */
    fun getVisitPendingStatus(userId: String, visitId: String, context: Context): String? = list(userId, context).findLast { it.visitId == visitId }?.status

    fun getPendingVisit(userId: String, visitId: String, context: Context): PendingVisit? = list(userId, context).findLast { it.visitId == visitId }


    /**
     * An unknown user gets an empty list stored in the map, so changes to the returned list land
     * in the shared state.
     */
    private fun list(userId: String, context: Context): MutableList<PendingVisit> {
        val states = ensure(context)
        var list = states[userId]
        if (list == null) {
            list = arrayListOf()
            states[userId] = list
        }
        return list
    }

    private fun persists(context: Context) {
        val savedStates = this.savedStates
            ?: throw IllegalStateException("savedStates null, call ensure() first")
        // Byte arrays are written as Base64; ensure() registers the same adapter so the JSON reads
        // back into the same shape.
        val gson = GsonBuilder()
            .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayToBase64TypeAdapter())
            .create()
        val s = gson.toJson(savedStates)
        Settings.shared(context).pendingSubmission = s
    }

    private fun ensure(context: Context): MutableMap<String, MutableList<PendingVisit>> {
        if (savedStates != null) {
            return savedStates!!
        }
        val savedStatesString = Settings.shared(context).pendingSubmission
        val states: MutableMap<String, MutableList<PendingVisit>>
        if (!TextUtils.isEmpty(savedStatesString)) {
            val gson = GsonBuilder()
                .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayToBase64TypeAdapter())
                .create()
            val myType = object : TypeToken<MutableMap<String, MutableList<PendingVisit>>>() {}.type
            states = try {
                // A JSON null, or malformed JSON caught below, yields an empty map instead of an
                // error.
                gson.fromJson<MutableMap<String, MutableList<PendingVisit>>>(savedStatesString, myType) ?: mutableMapOf()
            } catch (e: JsonSyntaxException) {
                mutableMapOf()
            }
        } else {
            states = mutableMapOf()
        }
        savedStates = states
        return states
    }

    private fun broadcastVisitsSynchronized(context: Context) = LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.renvator.evv.v2.action.visitsSynchronized"))
    private fun broadcastVisitsNotSynchronized(context: Context) = LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.renvator.evv.v2.action.visitsNotSynchronized"))
}
