/*
 * Keeps a lasting queue of PendingNote items per user, stored as one JSON string in Settings. The
 * map is loaded lazily by ensure on first access and then held in memory. Each add or remove
 * writes the whole map for all users back to Settings. Adding an item broadcasts that visits are
 * not synchronized, and a user's queue becoming empty broadcasts that they are. query and
 * hasSubmitting skip items tried within the last 15 minutes.
 */
package com.renvator.evv.managers

import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.google.gson.reflect.TypeToken
import com.renvator.evv.models.PendingNote
import com.renvator.evv.utils.ByteArrayToBase64TypeAdapter

import java.util.Date

object PendingNoteSubmissionManager {

    /**
     * Null until ensure loads it; every access goes through list, which calls ensure.
     */
    private var savedStates: MutableMap<String, MutableList<PendingNote>>? = null

    var syncing: Boolean = false

    fun add(userId: String, parameter: PendingNote, context: Context) {
        list(userId, context).add(parameter)
        persists(context)

        broadcastVisitsNotSynchronized(context)
    }

    /**
     * Removal uses PendingNote equality. The synchronized broadcast fires whenever the user's list
     * is empty afterwards, even if the item was not in it.
     */
    fun remove(userId: String, item: PendingNote, context: Context) {
        list(userId, context).remove(item)
        persists(context)

        if (list(userId, context).isEmpty()) {
            broadcastVisitsSynchronized(context)
        }
    }

    /**
     * Keeps items never tried, or last tried more than 900,000 ms ago. Example: lastTried at
     * 1,000,000 ms becomes eligible once the current time passes 1,900,000 ms.
     */
    fun query(userId: String, context: Context): List<PendingNote> {
        return list(userId, context).filter {
            val tried = it.lastTried ?: return@filter true
            Date().time > tried.time + 15 * 60000
        }
    }

    /**
     * Uses the same 15-minute filter as query; true when at least one item is eligible.
     */
    fun hasSubmitting(userId: String, context: Context): Boolean {
        return list(userId, context)
            .filter {
                val tried = it.lastTried ?: return@filter true
            Date().time > tried.time + 15 * 60000
        }
            .isNotEmpty()
    }

    private fun list(userId: String, context: Context): MutableList<PendingNote> {
        return ensure(context).getOrPut(userId, { mutableListOf() })
    }

    /**
     * Throws if nothing has loaded the map yet; add and remove call list first, which loads it.
     * ByteArray fields are written as Base64.
     */
    private fun persists(context: Context) {
        if (savedStates == null) {
            throw IllegalStateException("savedStates null, call ensure() first")
        }
        val gson = GsonBuilder()
            .registerTypeHierarchyAdapter(ByteArray::class.java, ByteArrayToBase64TypeAdapter())
            .create()
        val json = gson.toJson(savedStates)
        Settings.shared(context).pendingNoteSubmission = json
    }

    private fun ensure(context: Context): MutableMap<String, MutableList<PendingNote>> {
        if (this.savedStates == null) {
            val savedStatesJson = Settings.shared(context).pendingNoteSubmission
            this.savedStates = if (!savedStatesJson.isNullOrEmpty()) {
                val gson = GsonBuilder()
                    .registerTypeHierarchyAdapter(
                        ByteArray::class.java,
                        ByteArrayToBase64TypeAdapter()
                    )
                    .create()
                // The TypeToken keeps the generic map type so Gson can rebuild the nested lists of
                // PendingNote.
                val mapType = object : TypeToken<MutableMap<String?, MutableList<PendingNote?>?>?>() {}.type

                try {
                    // Malformed JSON or a null result starts an empty map, and the next persists
                    // call replaces the stored string with it.
                    gson.fromJson(savedStatesJson, mapType) ?: mutableMapOf()
                } catch (exc: JsonSyntaxException) {
                    mutableMapOf()
                }
            } else {
                mutableMapOf()
            }
        }

        // Both branches above assign the map, so the assertion holds.
        return this.savedStates!!
    }

    private fun broadcastVisitsSynchronized(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.renvator.evv.v2.action.visitsSynchronized"))
    }

    private fun broadcastVisitsNotSynchronized(context: Context) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.renvator.evv.v2.action.visitsNotSynchronized"))
    }
}
