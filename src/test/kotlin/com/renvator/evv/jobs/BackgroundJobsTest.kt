package com.renvator.evv.jobs

import android.Manifest
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings as AndroidSettings
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.google.firebase.messaging.RemoteMessage
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import com.renvator.evv.TestHost
import com.renvator.evv.activities.PinActivity
import com.renvator.evv.models.SchedulePeriod
import com.renvator.evv.services.MyFirebaseMessagingService
import com.renvator.evv.services.PendingNoteSubmissionService
import com.renvator.evv.services.PendingSubmissionService
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class BackgroundJobsTest {
    /**
     * The empty rule launches no activity of its own; AppDriver starts the activities, and the
     * rule only gives access to whatever Compose content they show.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun `job 42 - a message or visit notification, and its tap opening it`() {
        val d = AppDriver(compose).useStandIns().signIn()
        // Both notification reads use single(), which fails unless exactly one notification is
        // listed at that moment, so the second half relies on the first notification no longer
        // being there.
        val notifications = shadowOf(d.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

        push(d, "New message", "Maria Lopez asked about tomorrow", "action" to "openMessage", "messageId" to "501")
        val message = notifications.allNotifications.single()
        // android.title and android.text are the standard Notification extras keys for the title
        // and the body text.
        assertEquals("New message", message.extras.getString("android.title"))
        assertEquals("Maria Lopez asked about tomorrow", message.extras.getString("android.text"))
        // the message's own screen (its title), not the inbox
        tap(d, message).waitUntil("the message") {
            d.screenText().lines().let { it.contains("Message") && it.contains("Maria Lopez asked to add a shopping trip to tomorrow's visit.") }
        }

        push(d, "Upcoming visit", "Your visit with Maria Lopez starts soon", "action" to "openVisit", "visitId" to "v-2")
        tap(d, notifications.allNotifications.single()).waitForText("Visit details").waitForText("120 Oak Street, Springfield, IL 62701")
    }

    @Test fun `job 43 - offline - cached visits, and a visit start and its note sent when back online`() {
        val d = AppDriver(compose).useStandIns().signIn()
        // fix is polled inside waitUntil: it returns false until the app registers a location
        // listener, then delivers the point and returns true.
        val fix = device(d)
        // the visit seen while online is kept
        d.view<View>(R.id.action_tab_home).performClick()
        openVisit(d, "v-2")
        (d.current as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
        // The POST to this control path turns the visits endpoint off; the same path with false
        // turns it back on later.
        stub("visits-down?down=true")
        openVisit(d, "v-2")
        compose.onNodeWithTag("visit_details_start_visit", useUnmergedTree = true).performClick()
        // The point given is away from the visit's address, which is what brings up the variance
        // dialog that is filled in next.
        d.waitUntil("the location request") { fix(39.8290, -89.6440) }
        d.waitForText("Reason for the location difference")
        dialogView<EditText>(R.id.editTextVisitVariance).setText("Client is at her daughter's home")
        dialogView<View>(R.id.buttonStartVisit).performClick()
        d.waitForText("Visit in progress").waitForText("You are offline. Changes will be sent when you are back online.")
        // An empty status on the server shows the start stayed on the device.
        assertEquals("", visit("v-2").getString("status"))

        stub("visits-down?down=false")
        // the app looks again a minute later, and sends what waits half a minute after that
        later(d, 61).let { later(d, 31) }
        // Robolectric only queues services that the app starts, so they run here or the pending
        // start and note would never be sent.
        val started = runStartedServices(d)
        assertTrue(started.contains(PendingSubmissionService::class.java.name))
        assertTrue(started.contains(PendingNoteSubmissionService::class.java.name))
        d.waitUntil("the visit start sent") { visit("v-2").getString("status") == "IN_PROGRESS" }
        d.waitUntil("the note sent") { notes().any { it.getString("visitId") == "v-2" && it.getString("content") == "Visit Starting Variation Filed: Client is at her daughter's home" } }
        // the start as it was made offline: where the device was
        assertEquals(39.8290, visit("v-2").getDouble("actualStartLatitude"), 1e-6)
        d.waitUntil("the offline notice gone") { !d.screenText().contains("You are offline") }
    }

    @Test fun `job 44 - the update check ends without a store and the app carries on`() {
        // Clearing the logs drops entries from earlier tests, so the PlayCore search below sees
        // only this run.
        ShadowLog.clear()
        val d = AppDriver(compose).useStandIns().signIn()
        d.view<View>(R.id.action_tab_home).performClick()
        d.waitForText(visitTime("v-2"))
        // the check runs when a list with no visit in progress is loaded; with no store to answer it
        // ends in its failure
        period(d, SchedulePeriod.LAST_WEEK)
        // The wait ends on the error the update check logs under the PlayCore tag.
        d.waitUntil("the update check") { ShadowLog.getLogsForTag("PlayCore").any { it.msg.contains("onError(-9)") } }
        d.settle()
        // The check failed quietly: no force-update message is shown.
        assertFalse(d.screenText().contains(d.app.getString(R.string.message_force_user_update_from_store)))
        // Going back to today and opening a visit shows the app still works after the failed
        // check.
        period(d, SchedulePeriod.TODAY)
        openVisit(d, "v-2")
    }

    @Test fun `job 45 - starting a visit away from its address asks why, and cancelling leaves it not started`() {
        val d = AppDriver(compose).useStandIns().signIn()
        val fix = device(d)
        d.view<View>(R.id.action_tab_home).performClick()
        openVisit(d, "v-2")
        compose.onNodeWithTag("visit_details_start_visit", useUnmergedTree = true).performClick()
        d.waitForText("Getting your location...")
        d.waitUntil("the location request") { fix(39.8290, -89.6440) }
        d.waitForText("You are not at the scheduled start address. Please explain why the visit starts here.")
        dialogView<View>(R.id.buttonCancel).performClick()
        d.settle()
        // Cancelling the reason dialog must leave the server's status empty and keep the screen
        // out of the in-progress state.
        assertEquals("", visit("v-2").getString("status"))
        assertFalse(d.screenText().contains("Visit in progress"))
    }

    @Test fun `job 45 - location off, no permission, no fix`() {
        val d = AppDriver(compose).useStandIns().signIn()
        device(d)
        d.view<View>(R.id.action_tab_home).performClick()
        openVisit(d, "v-2")
        // Each attempt taps the start button and then settles for 700 ms; the lambda is reused for
        // all three cases below.
        val start = { compose.onNodeWithTag("visit_details_start_visit", useUnmergedTree = true).performClick(); d.settle(700) }

        // no fix within the wait: the error is filed as a visit note and the user may retry or go on
        start()
        d.waitForText("Getting your location...")
        // 31 seconds pass and fix is never called, so no location ever arrives and the app's wait
        // runs out.
        later(d, 31)
        d.waitForText("Your location could not be determined. Try again or continue without it.")
        d.waitUntil("the note") { notes().any { it.getString("visitId") == "v-2" && it.getString("content").contains("No location from the gps provider") } }
        d.dismissDialogs().settle(300)

        // GPS and network location off
        locationManagers(d).forEach { shadowOf(it).setProviderEnabled(LocationManager.GPS_PROVIDER, false) }
        start()
        d.waitForText("Please turn on location services.")
        d.dismissDialogs().settle(300)

        // the permission taken back: the app asks for it in the settings
        shadowOf(d.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start()
        d.waitForText("This app needs access to your location to verify visits. Please allow location access in Settings.")
        // None of the three attempts may have started the visit.
        assertEquals("", visit("v-2").getString("status"))
    }

    @Test fun `job 46 - open the map to the visit's address and dial its phone number`() {
        val d = AppDriver(compose).useStandIns().signIn()
        d.view<View>(R.id.action_tab_home).performClick()
        openVisit(d, "v-2")
        compose.onNodeWithTag("visitdetails_address_link", useUnmergedTree = true).performClick()
        compose.onNodeWithTag("visitdetails_phone_link", useUnmergedTree = true).performClick()
        d.settle(500)
        // otherApps holds the intents sent out of the app; the last intent with each action is the
        // one these taps produced.
        val map = d.otherApps.last { it.action == Intent.ACTION_VIEW }
        val dial = d.otherApps.last { it.action == Intent.ACTION_DIAL }
        // The map link is a navigation URI built from the visit's coordinates with six decimals,
        // not from its street text.
        assertEquals(Uri.parse("google.navigation:q=39.799000,-89.644000"), map.data)
        assertEquals("com.google.android.apps.maps", map.`package`)
        assertEquals(Uri.parse("tel:2175550142"), dial.data)
    }

    /** What FCM hands the app's service while the app runs: a notification payload with the app's data. */
    private fun push(d: AppDriver, title: String, body: String, vararg data: Pair<String, String>) {
        // Title and body go under notification keys, and each data pair is added as a plain key,
        // which RemoteMessage exposes as the message's data.
        val bundle = Bundle().apply {
            putString("gcm.n.e", "1")
            putString("gcm.n.title", title)
            putString("gcm.n.body", body)
            data.forEach { putString(it.first, it.second) }
        }
        // A new service instance is built and fed the message directly for each push, so no
        // message is ever sent through FCM.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        d.settle(300)
    }

    /** The user taps the notification: the system sends its intent; the app asks for the PIN on the way in. */
    private fun tap(d: AppDriver, notification: android.app.Notification): AppDriver {
        // The shadow keeps the intent the notification's PendingIntent wraps; starting it stands
        // in for the system handling the tap.
        d.start(shadowOf(notification.contentIntent).savedIntent)
        d.waitUntil("the PIN or the dashboard") { d.current is PinActivity || d.current is com.renvator.evv.activities.DashboardActivity }
        // Only the PIN screen needs keys; landing straight on the dashboard is accepted as it is.
        if (d.current is PinActivity) d.pressKeys("1234")
        return d
    }

    /** The device's part: automatic time on, location allowed and on; the returned function gives a fix there when asked. */
    private fun device(d: AppDriver): (Double, Double) -> Boolean {
        // Automatic time is switched on as well as location, since the visit start may check it
        // before asking for a fix.
        AndroidSettings.Global.putInt(d.app.contentResolver, AndroidSettings.Global.AUTO_TIME, 1)
        shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        locationManagers(d).forEach { shadowOf(it).setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
        return { lat, lon ->
            val asking = locationManagers(d).filter { shadowOf(it).locationUpdateListeners.isNotEmpty() }
            asking.forEach {
                shadowOf(it).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() })
            }
            // Returning false while nothing is listening keeps waitUntil calling this until the
            // app's request appears.
            asking.isNotEmpty()
        }
    }

    /**
     * The application and the current activity may hand back different LocationManager instances;
     * distinct drops the duplicate when they are the same one.
     */
    private fun locationManagers(d: AppDriver) =
        listOf(d.app, d.current).map { it.getSystemService(Context.LOCATION_SERVICE) as LocationManager }.distinct()

    /** The device's clock goes on by [seconds] (the app's delayed work comes due). */
    private fun later(d: AppDriver, seconds: Long): AppDriver {
        // idleFor moves the shadow clock forward and runs every main-looper task that comes due
        // within that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        return d.settle(1500)
    }

    /**
     * What the system does with the services the app started: creates each once and hands it every
     * start; returns the services started.
     */
    private fun runStartedServices(d: AppDriver): List<String> {
        // Instances are kept by class name, so several starts of one service reach the same
        // object, as they would on a device.
        val running = mutableMapOf<String, Service>()
        val started = mutableListOf<String>()
        var startId = 0
        while (true) {
            // Each started intent is taken off the shadow's queue once; the loop ends when the
            // queue is empty, including intents started during the loop.
            val intent = shadowOf(d.app).nextStartedService ?: break
            val name = intent.component!!.className
            started += name
            @Suppress("UNCHECKED_CAST")
            val service = running[name]?.takeIf { !shadowOf(it).isStoppedBySelf }
                ?: Robolectric.buildService(Class.forName(name) as Class<Service>, intent).create().get().also { running[name] = it }
            service.onStartCommand(intent, 0, ++startId)
        }
        d.settle(1500)
        return started
    }

    /** Opens the visit from the visits list, by its row's time. */
    private fun openVisit(d: AppDriver, id: String) {
        // The row is found by the visit's start time, formatted the way the list shows it.
        val time = visitTime(id)
        d.waitForText(time)
        // The substring match may hit more than one node; the first one is taken as the visit's
        // row.
        compose.onAllNodes(hasText(time, substring = true), useUnmergedTree = true)[0].performClick()
        d.waitForText("Visit details").waitForText("Start visit")
    }

    /** Picks the period in the visits list's period drop-down. */
    private fun period(d: AppDriver, period: SchedulePeriod) {
        val spinner = d.view<Spinner>(R.id.spinnerPeriod)
        // The position is the adapter index whose item equals the period; first throws if the
        // period is not offered.
        spinner.setSelection((0 until spinner.adapter.count).first { spinner.adapter.getItem(it) == period })
        d.settle(500)
    }

    /**
     * The start comes from the server as epoch milliseconds and is formatted in the device's
     * default time zone in the US h:mm a format, for example 2:05 PM.
     */
    private fun visitTime(id: String) = SimpleDateFormat("h:mm a", Locale.US).format(Date(visit(id).getLong("start")))

    /**
     * Among the dialogs still showing, the last one that contains a view with this id gives the
     * view.
     */
    private inline fun <reified V : View> dialogView(id: Int): V =
        ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.findViewById<V>(id) }.last()

    /**
     * Reading state is a GET that returns JSON wrapping the server's data under a state key.
     */
    private fun state() = JSONObject(stub("state")).getJSONObject("state")

    /**
     * single throws when no visit, or more than one, has this id.
     */
    private fun visit(id: String): JSONObject = state().getJSONArray("visits").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.single { it.getString("id") == id }

    private fun notes(): List<JSONObject> = state().getJSONArray("notes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The stand-in server's test controls. */
    private fun stub(path: String): String {
        val c = URL("http://127.0.0.1:${TestHost.PORT}/__stub/$path").openConnection() as HttpURLConnection
        // Every control path other than state is sent as a POST with an empty body.
        if (path != "state") { c.requestMethod = "POST"; c.doOutput = true; c.outputStream.close() }
        return c.inputStream.bufferedReader().readText()
    }
}
