package com.renvator.evv.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.renvator.core.kotlin.log
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.activities.SplashScreenActivity
import com.renvator.evv.models.NotificationChannelName
import java.util.Random

class MyFirebaseMessagingService: FirebaseMessagingService() {
    override fun onNewToken(token: String) {
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        log("Firebase", "Receive GCM Message")

        // Visit notifications reuse the fixed id NotificationIds.upcomingVisit, so each replaces the
        // previous one; other actions get a random id and stack.
        when (remoteMessage.data["action"]) {
            "openVisit" -> showNotification(remoteMessage, Configuration.NotificationChannels.upcomingVisit, Configuration.NotificationIds.upcomingVisit)
            "openMessage" -> {
                // The in-app broadcast is sent only when messageId is present; the notification is
                // shown either way.
                remoteMessage.data["messageId"]?.let { messageId ->
                    val intent = Intent("com.renvator.evv.v2.action.messageReceived").apply {
                        putExtra("messageId", messageId)
                    }
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
                }

                showNotification(remoteMessage, Configuration.NotificationChannels.message)
            }
            else -> showNotification(remoteMessage, Configuration.NotificationChannels.message)
        }
    }

    private fun showNotification(remoteMessage: RemoteMessage, channelName: NotificationChannelName, id: Int? = null) {
        // Create an explicit intent for an Activity in your app
        val intent = Intent(this, SplashScreenActivity::class.java)

        // Data-only messages carry no notification payload and show nothing.
        val notification = remoteMessage.notification ?: return
        val data = remoteMessage.data

        // Every data pair becomes a string extra, so the activity opened by the tap receives the
        // whole payload.
        data.forEach {
            log(tag, "${it.key}:${it.value}")
            intent.putExtra(it.key, it.value)
        }

        // The notification id is used as request code, so each shown notification keeps its own
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras with this message's data.
        // FLAG_IMMUTABLE only exists from API 23.
        val notificationId = id ?: Random().nextInt()
        val pendingIntent: PendingIntent = PendingIntent.getActivity(this, notificationId, intent,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT)

        val givenNotification = NotificationCompat.Builder(this, channelName.id)
            .setContentIntent(pendingIntent)
            .setContentTitle(notification.title ?: getString(R.string.app_name))
            .setContentText(notification.body)
            .setColor(ContextCompat.getColor(this, R.color.colorPrimary))
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.ic_notification_icon))
            .setAutoCancel(true)
            .build()

        // Channels exist only from API 26. Creating an existing channel id again keeps that
        // channel's current importance, so changes to channelName.important do not reach devices
        // that already have it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val givenChannel = NotificationChannel(channelName.id, channelName.id, channelName.important)
            val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(givenChannel)
        }

        with((getSystemService(NOTIFICATION_SERVICE) as NotificationManager)) {
            // notificationId is a unique int for each notification that you must define. Using random Int to allow multiple notifications
            notify(notificationId, givenNotification)
        }
    }


    companion object {
        const val tag = "Firebase"
    }
}
