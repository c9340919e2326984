/*
 * An Android started service that sends the signed-in user's stored pending visit submissions to
 * the cloud one at a time, in the order the manager returns them. onStartCommand calls submitAll,
 * which copies the stored list into a queue and hands the first submitItem call to begin {
 * }.end(). Each submitItem call polls one item, chooses the cloud call from the item's status, and
 * then removes the item, re-adds it with a failure timestamp, or leaves it stored. It then calls
 * itself for the rest of the queue. PendingSubmissionManager.syncing is set while an item is
 * handled and cleared afterwards. When the queue runs dry, the service either asks OfflineManager
 * to sync again or broadcasts completion, then stops itself.
 */
package com.renvator.evv.services

import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.User
import com.renvator.evv.utils.Utils
import java.util.Date
import java.util.LinkedList
import java.util.Locale
import java.util.Queue

class PendingSubmissionService: Service() {
    val tag = "PendingSubmissionService"

    // region Service Overrides

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // With no intent nothing is submitted. START_NOT_STICKY on both paths means the system
        // will not recreate the service after killing it.
        if (intent == null) return START_NOT_STICKY

        submitAll()

        return START_NOT_STICKY
    }

    // endregion Service Overrides

    // region Private Methods

    private fun submitAll() {
        val user = AccountManager.shared(this).currentUser
        // Without a current user nothing is loaded or sent.
        user ?: return

        val submissions = PendingSubmissionManager.query(user.id, this)
        // An empty store needs no work, so the service stops at once.
        if (submissions.isEmpty()) {
            stopSelf()
            return
        }

        // The queue is a copy that poll() drains, while the list's size is kept as totalCt.
        val queue: Queue<PendingVisit> = LinkedList(submissions)

        // Submit submissions in order
        begin {
            // The failure count starts at zero, and the total stays fixed at the initial size for
            // every recursive call.
            submitItem(user, queue, 0, submissions.size)
        }.end()
    }

    /**
     * Handles the head of the queue and then recurses on the remainder, so items go out strictly
     * one after another. newCt rises by one for each item that failed as unauthorized or with an
     * unrecognised error.
     */
    private suspend fun submitItem(user: User,
                              queue: Queue<PendingVisit>,
                              submissionFailureCt: Int,
                              totalCt: Int)
    {
        // Mark syncing while this batch is being processed.
        PendingSubmissionManager.syncing = true

        var succeeded = true

        // If there are no more items to process, notify the call that work is done and we're
        // finished.
        val item = queue.poll()
        if (item == null)
        {
            PendingSubmissionManager.syncing = false

            // Items still stored after the pass, such as re-added failures or unauthorized items,
            // lead to another sync when the device is back online. Otherwise listeners are told
            // everything is synchronized.
            val hasSubmitting = PendingSubmissionManager.hasSubmitting(user.id, this)
            if (hasSubmitting)
            {
                OfflineManager.syncCachedDataWhenBackOnline(this)
            }
            else
            {
                broadcastVisitsSynchronized()
            }

            stopSelf()
            return
        }

        // The item status picks the call: empty undoes the start, IN_PROGRESS starts the
        // visit, and any other status uploads signatures and verifies.
        try {
            // Try to submit...
            when (item.status)
            {
                "" -> {
                    resetVisit(item)
                }
                "IN_PROGRESS" -> {
                    startVisit(item)
                }
                else -> {
                    verifyVisit(item)
                }
            }

            // Reached only if the cloud call did not throw, so the item leaves storage only after
            // it was accepted.
            removeSubmitting(user.id, item)
        }
        catch (e: Exception)
        {
            // Lowercasing with a fixed locale lets the substring checks below match regardless of
            // case, without locale-specific casing rules.
            val errorMessage = e.toString().lowercase(Locale.ENGLISH)
            val errorResult = ErrorResult.makeCommonError(this, e)

            // Check whether the error is one of the known visit exceptions.
            var isKnownVisitException = false
            ErrorResult.VISIT_EXCEPTIONS.forEach {
                if (errorMessage.contains(it)) {
                    isKnownVisitException = true
                    // return@forEach only skips to the next element. The loop still runs to the
                    // end, but the flag is only ever set to true, so the result is the same.
                    return@forEach
                }
            }
            if (isKnownVisitException)
            {
                // A known visit exception means the server already finished or cancelled the
                // visit. The item is dropped and not retried, and it counts as a success.
                removeSubmitting(user.id, item)

                // Only the completed exception picks the completed texts; every other known
                // exception is reported as a cancellation.
                val stringRes = if (errorMessage.contains("visitalreadycompletedexception")) {
                    R.string.message_visit_completed_remotely
                } else {
                    R.string.message_visit_cancelled_remotely
                }
                val titleRes = if (errorMessage.contains("visitalreadycompletedexception")) {
                    R.string.text_visit_completed
                } else {
                    R.string.text_visit_cancelled
                }
                val message = getString(stringRes)
                val title = getString(titleRes)
                broadcastVisitAlreadyVerifiedOrCanceled(message, title)
            }
            else if (errorResult.isUnauthorized)
            {
                // The item is left in storage unchanged for a later attempt. The session-expired
                // event is sent only when this was the last queued item.
                succeeded = false
                val intent = Intent("com.renvator.evv.v2.action.sessionExpiredEvent")
                intent.putExtra("isSessionExpired", true)
                if (queue.isEmpty())
                {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }
            }
            else
            {
                // For any other failure, the item is re-stored with lastTried set to now, so it
                // stays pending.
                succeeded = false

                // If failure on this item, remove it from the pending stack...
                removeSubmitting(user.id, item)

                // and re-add with the timestamp of the failure.
                addToStackWithFailureTimestamp(user.id, item)
            }
        }

        // Release the syncing flag
        PendingSubmissionManager.syncing = false

        // Create the new values for the next run of the submitItem function.
        val newCt = if (succeeded) submissionFailureCt else submissionFailureCt + 1

        submitItem(user, queue, newCt, totalCt)
    }

    private suspend fun resetVisit(visit: PendingVisit) {
        // Undoing a start needs only the visit id and the undo flag.
        val params = UpdateVisitParameter(
            visit.visitId,
            isUndoStart = true
        )

        Cloud2.VisitRepository.updateVisit(this, params)
    }

    private suspend fun startVisit(visit: PendingVisit) {
        // A missing start coordinate sends null latitude and longitude rather than throwing.
        val params = UpdateVisitParameter(
            visit.visitId,
            status = "IN_PROGRESS",
            actualStartTime = visit.actualStartTime,
            actualStartLatitude = visit.startCoordinate?.latitude,
            actualStartLongitude = visit.startCoordinate?.longitude,
            startVerificationType = visit.startVerificationType,
            lateVisitReason = visit.lateVisitReason,
            lateVisitReasonNote = visit.lateVisitReasonNote,
            lateVisitAction = visit.lateVisitAction
        )

        Cloud2.VisitRepository.updateVisit(this, params)
    }

    private suspend fun verifyVisit(visit: PendingVisit) {
        // A missing token throws here, and submitItem's catch handles it like any other failure.
        val token = AccountManager.shared(this).accessToken ?: error("No credentials")

        val signatureDataList = visit.tag.participantSignatureData
        val bitmaps = signatureDataList.map { it.signatureBitmap }
        val recipientIds = signatureDataList.map { it.recipientId }
        // Null reasons become empty strings, so all the lists stay the same length and line up by
        // index.
        val unableToSignReasons = signatureDataList.map { it.unableToSignReason ?: "" }
        val signerIds = signatureDataList.map { it.signer }
        // java.time.Instant and Date.toInstant exist only from API 26, so older devices format the
        // Date directly.
        val timeStamps = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            signatureDataList.map { Utils.formatInstanceLong(it.timeStamp?.toInstant()) }
        } else {
            signatureDataList.map { Utils.formatDateLong(it.timeStamp) }
        }

        // Upload participant signatures
        Cloud2.VisitRepository.uploadMultipleParticipantSignatures(
            this,
            bitmaps,
            visit.visitId,
            token,
            recipientIds,
            signerIds,
            unableToSignReasons,
            timeStamps
        )

        // Upload caregiver signature
        visit.tag.caregiverSignature?.let {
            val path = Cloud2.VisitRepository.uploadCaregiverSignature(
                this,
                it,
                visit.visitId,
                token
            )
            // The uploaded signature's URL is stored on the visit before verifyVisit sends the
            // visit, so the verification carries it.
            visit.caregiverSignature = path.url
        }

        Cloud2.VisitRepository.verifyVisit(this, visit)
    }

    // endregion Private Methods

    // region Pending Submissions

    private fun removeSubmitting(userId: String, item: PendingVisit) {
        PendingSubmissionManager.remove(userId, item, this)
    }

    private fun addToStackWithFailureTimestamp(userId: String, item: PendingVisit) {
        // The failure time is recorded on the item itself before it is stored again.
        item.lastTried = Date()
        PendingSubmissionManager.add(userId, item, this)
    }

    // endregion Pending Submissions

    // region Broadcasts

    private fun broadcastVisitAlreadyVerifiedOrCanceled(message: String, title: String) {
        val intent = Intent("com.renvator.evv.v2.action.visitAlreadyVerified")
        intent.putExtra("message", message)
        intent.putExtra("title", title)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    private fun broadcastVisitsSynchronized() {
        // This broadcast is sent only when a pass ends with nothing left in storage.
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent("com.renvator.evv.v2.action.visitsSynchronized"))
    }

    // endregion Broadcasts

    // region Binding

    override fun onBind(intent: Intent): IBinder? {
        // Returning null makes the service start-only, so clients cannot bind to it.
        return null
    }

    // endregion Binding
}
