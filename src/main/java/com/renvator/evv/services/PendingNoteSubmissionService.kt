/*
 * Uploads the current user's stored pending notes one at a time, then stops itself. submitAll
 * loads the stored notes into a queue and starts submitItem, which handles one note per call and
 * recurses until the queue is empty. A sent note is removed from storage, and a failed one is
 * re-stored with lastTried set. PendingNoteSubmissionManager.syncing is set around each attempt.
 */
package com.renvator.evv.services

import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingNoteSubmissionManager
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.PendingNote
import com.renvator.evv.models.User
import java.util.Date
import java.util.LinkedList
import java.util.Queue

class PendingNoteSubmissionService : Service() {
    val tag = "PendingNoteSubmissionService"

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            submitAll()
        }
        // With START_NOT_STICKY, the system does not recreate the service if its process is
        // killed, so submission resumes only on the next start command.
        return START_NOT_STICKY
    }

    private fun submitAll() {
        val account = AccountManager.shared(this).currentUser ?: return

        // Fetch submitting
        val toSubmit = PendingNoteSubmissionManager.query(account.id, this)
        // With no stored notes, the service stops at once without touching syncing.
        if (toSubmit.isEmpty()) {
            // Exit if there is no submitting.
            stopSelf()
            return
        }

        val queue: Queue<PendingNote> = LinkedList<PendingNote>()
        queue.addAll(toSubmit)

        begin { submitItem(account, queue, 0, toSubmit.size) }.end()
    }

    /**
     * Handles the head of the queue, then calls itself with the rest. failed carries the running
     * failure count, and total is the queue size at the start.
     */
    private suspend fun submitItem(account: User, items: Queue<PendingNote>, failed: Int, total: Int) {
        PendingNoteSubmissionManager.syncing = true

        val item = items.poll()
        if (item == null) {
            // Exit if there is no submitting.
            PendingNoteSubmissionManager.syncing = false

            // Notes still stored here, such as those kept after an unauthorized error or re-added
            // after another error, are handed to OfflineManager for a later retry.
            if (PendingNoteSubmissionManager.hasSubmitting(account.id, this)) {
                OfflineManager.syncCachedDataWhenBackOnline(this)
            }

            stopSelf()
            return
        }

        var failCount = failed
        try {
            sendNote(item)
            removeSubmitting(account.id, item)
        } catch (e: Exception) {
            failCount += 1

            val result = ErrorResult.makeCommonError(this, e)
            // An unauthorized error leaves the note in storage. The session-expired broadcast is
            // sent only when this was the last note in the queue.
            if (result.isUnauthorized) {
                val intent = Intent("com.renvator.evv.v2.action.sessionExpiredEvent").apply {
                    putExtra("isSessionExpired", true)
                }

                if (items.isEmpty()) {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            } else {
                // Any other error removes the note and adds it back with lastTried set to now.
                removeSubmitting(account.id, item)
                addToStackWithFailureTimestamp(account.id, item)
            }
        }
        PendingNoteSubmissionManager.syncing = false

        // Continue with the next queued note
        submitItem(account, items, failCount, total)
    }

    @Throws(Exception::class)
    private suspend fun sendNote(parameter: PendingNote) {
        Cloud2.VisitRepository.createNoteWithOfflineSupport(this, parameter)
    }
    private fun removeSubmitting(userId: String, item: PendingNote) {
        PendingNoteSubmissionManager.remove(userId, item, this)
    }

    private fun addToStackWithFailureTimestamp(userId: String, item: PendingNote) {
        item.lastTried = Date()
        PendingNoteSubmissionManager.add(userId, item, this)
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }
}
