/*
 * Holds one loaded message for a details screen and exposes it through LiveData plus one-shot
 * SingleLiveEvent signals. loadMessage fills message and emits messageReadAction, and
 * deleteMessage and readMessage do nothing until message holds a value, so a load must succeed
 * first. Each server call runs inside a begin { }.end() block, and failures are turned into
 * display text by ErrorResult.makeCommonError.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.UserMessage

class MessageDetailsViewModel : ViewModel() {
    // Data loading
    val message = MutableLiveData<UserMessage>()
    val deleting = MutableLiveData<Boolean>()

    // Events
    val messageDeletedAction = SingleLiveEvent<UserMessage>()
    val messageReadAction = SingleLiveEvent<UserMessage>()
    val messageDeleteErrorAction = SingleLiveEvent<String>()
    val messageLoadErrorAction = SingleLiveEvent<String>()

    fun loadMessage(context: Context, messageId: String) {
        // Calling again with the id already shown does no server work; a null message or a
        // different id starts a fetch.
        if (message.value?.id == messageId) {
            // The message is already loaded, do nothing
        } else {
            begin {
                try {
                    val loadedMessage = Cloud2.readMessage(context, messageId)
                    // Loading goes through readMessage, so observers get the read event before
                    // message itself changes.
                    messageReadAction.value = loadedMessage
                    message.value = loadedMessage
                } catch (e: Exception) {
                    val result = ErrorResult.makeCommonError(context, e)
                    messageLoadErrorAction.value = result.message
                }
            }.end()
        }
    }

    fun deleteMessage(context: Context) {
        if (message.value == null) return

        // The local copy keeps the block working on the message as it was when delete was
        // requested.
        val message = this.message.value!!

        begin {
            deleting.value = true
            try {
                Cloud2.deleteMessages(context, listOf(message.id))
                // deleting is cleared on both the success and error paths before the matching
                // event fires.
                deleting.value = false
                messageDeletedAction.value = message
            } catch (e: Exception) {
                deleting.value = false
                val result = ErrorResult.makeCommonError(context, e)
                messageDeleteErrorAction.value = result.message
            }
        }.end()
    }

    fun readMessage(context: Context) {
        if (message.value == null) {
            return
        }
        val message = this.message.value!!

        // Only an unread message triggers the server read and the badge refresh.
        if (!message.hasRead()) {
            begin {
                val readMessage = Cloud2.readMessage(context, message.id)
                messageReadAction.value = readMessage

                refreshBadgeMessageCount(context, AccountManager.shared(context).itsEnterprise())
            }.end()
        }
    }

    private fun refreshBadgeMessageCount(context: Context, enterprise: Boolean) {
        begin {
            val countResult = Cloud2.getUnreadMessageCount(context)

            // Position is 3 for enterprise accounts and 2 otherwise; for example, a count of 0
            // sends isShowBadgeRequested false with count 0.
            val countIntent = Intent("com.renvator.evv.v2.action.badgeChangedEvent").apply {
                if (enterprise) {
                    putExtra("position", 3)
                } else {
                    putExtra("position", 2)
                }
                putExtra("isShowBadgeRequested", countResult.count > 0)
                putExtra("count", countResult.count)
            }

            LocalBroadcastManager.getInstance(context).sendBroadcast(countIntent)
        }.end()
    }
}
