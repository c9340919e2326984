package com.renvator.evv.jobs

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.widget.Spinner
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.getOrNull
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class VisitJobsTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** Signed in, with the help-center invitation that greets a new user put off. */
    private fun signedIn(): AppDriver = AppDriver(compose).useStandIns().signIn().waitForText("Maybe later").clickText("Maybe later")

    private fun AppDriver.tab(id: Int): AppDriver {
        view<BottomNavigationView>(R.id.bottom_navigation).findViewById<android.view.View>(id).performClick()
        return settle(1500)
    }

    private val drawer get() = androidx.core.view.GravityCompat.START

    @Test fun `job 16 - dashboard tabs and drawer`() {
        val d = signedIn()
        val menu = d.view<BottomNavigationView>(R.id.bottom_navigation).menu
        assertEquals(listOf("Home", "Visits", "Recipients", "Messages"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        d.tab(R.id.action_tab_patient).waitForText("Evelyn Brooks")
        d.tab(R.id.action_tab_messages).waitForText("asked to add a shopping trip")
        d.tab(R.id.action_tab_home).waitForText("S5125 Attendant Care")
        d.tab(R.id.action_tab_main).waitForText("Weekly stats")
        val layout = d.view<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
        // the device's display runs the drawer's slide (DrawerLayout.computeScroll, called when a frame is drawn)
        d.click(R.id.visits_menu).waitUntil("the drawer open") { layout.computeScroll(); layout.isDrawerOpen(drawer) }
        d.waitForText("Rivera, Casey").waitForText("casey.rivera@example.com").waitForText("Log out")
        d.click(R.id.menu_exit).waitUntil("the drawer closed") { layout.computeScroll(); !layout.isDrawerVisible(drawer) }
        assertFalse(d.screenText().contains("Rivera, Casey"))
    }

    /** GET /__stub/state: what the stand-in server holds. */
    private fun serverState(): org.json.JSONObject =
        org.json.JSONObject(java.net.URL("http://127.0.0.1:8089/__stub/state").readText()).getJSONObject("state")

    private fun org.json.JSONObject.visit(id: String): org.json.JSONObject {
        val visits = getJSONArray("visits")
        return (0 until visits.length()).map { visits.getJSONObject(it) }.first { it.getString("id") == id }
    }

    @Test fun `job 17 - home - today's visits and activities, weekly figures, offline switch`() {
        val d = signedIn().waitForText("Training")
        val text = d.screenText()
        // today's visits and activity in time order; the visits of other days are not on home
        assertTrue(text, Regex("(?s)Maria Lopez.*T1019 Personal Care.*Completed.*Maria Lopez.*S5130 Homemaker.*Not started.*James Carter.*Not started.*Training").containsMatchIn(text))
        assertFalse(text.contains("Missed"))
        // this week's figures: the server's visits scheduled this week, hours worked (completed) and scheduled
        val week = com.renvator.evv.models.SchedulePeriod.THIS_WEEK.toRange()
        val visits = serverState().getJSONArray("visits").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.getLong("start") in week.lower.time..week.upper.time && it.getString("status") != "UNABLE_TO_COMPLETE" }
        fun hours(ms: Long) = Math.round(ms / 36_000.0) / 100.0
        fun shown(x: Double) = if (x % 1.0 == 0.0) x.toInt().toString() else x.toString()
        val worked = hours(visits.filter { it.getString("status") == "COMPLETED" }.sumOf { it.getLong("actualEnd") - it.getLong("actualStart") })
        val scheduled = hours(visits.sumOf { it.getLong("end") - it.getLong("start") })
        assertTrue(text, text.contains("Scheduled visits\n${visits.size}\nTotal worked hours\n${shown(worked)}\nTotal scheduled hours\n${shown(scheduled)}"))
        // the offline switch: offline shows the banner, back online removes it
        val switch = androidx.compose.ui.test.hasContentDescription("Offline mode", substring = true)
        compose.onNode(switch, useUnmergedTree = true).performClick()
        d.waitForText("You are offline")
        compose.onNode(switch, useUnmergedTree = true).performClick()
        d.waitUntil("online again") { !d.screenText().contains("You are offline") }
    }

    @Test fun `job 18 - visits calendar by period and recipient`() {
        val d = signedIn().tab(R.id.action_tab_home).waitForText("S5125 Attendant Care")
        assertFalse(d.screenText().contains("Missed"))
        val spinner = d.view<Spinner>(R.id.spinnerPeriod)
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getView(it, null, spinner).let { v -> (v as android.widget.TextView).text == "Last 45 days" } })
        // yesterday's visit that was never started, and the visit of two days ago
        d.waitForText("Missed").waitForText("S5130 Homemaker")
        // one recipient's visits: from the recipient's details
        d.tab(R.id.action_tab_patient).clickText("James Carter").waitForText("Scheduled visits").clickText("Scheduled visits")
        d.waitForText("S5125 Attendant Care").waitForText("Missed")
        assertFalse(d.screenText().contains("Maria Lopez"))
    }

    /** The device's part: automatic time on, location allowed and on; [waitWithFix] delivers a fix at [lat],[lon]. */
    private fun AppDriver.deviceAt(lat: Double, lon: Double): AppDriver {
        android.provider.Settings.Global.putInt(app.contentResolver, android.provider.Settings.Global.AUTO_TIME, 1)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f }
        return this
    }
    private var fix: Location? = null

    /** Waits for [text], the device's location provider answering the app's requests with the fix. */
    private fun AppDriver.waitWithFix(text: String): AppDriver = waitUntil("\"$text\"") {
        fix?.let { f -> listOf<Context>(app, current).forEach { c ->
            val lm = shadowOf(c.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            lm.simulateLocation(Location(f).apply { time = System.currentTimeMillis() }) } }
        screenText().contains(text)
    }

    /** The views of the activity's window that are shown. */
    private inline fun <reified V : android.view.View> AppDriver.shown(): List<V> =
        all(current.window.decorView).filterIsInstance<V>().filter { it.isShown }

    private fun all(v: android.view.View): List<android.view.View> =
        if (v is android.view.ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    /** A view of a dialog shown over the activity. */
    private fun <V : android.view.View> AppDriver.dialogView(id: Int): V =
        org.robolectric.shadows.ShadowDialog.getShownDialogs().filter { it.isShowing }.reversed()
            .firstNotNullOf { it.findViewById<V>(id) }

    /** The finger draws a stroke across the signature pad [id]. */
    private fun AppDriver.sign(id: Int): AppDriver {
        val pad = dialogView<android.view.View>(id)
        val t = android.os.SystemClock.uptimeMillis()
        val w = pad.width.toFloat(); val h = pad.height.toFloat()
        listOf(android.view.MotionEvent.ACTION_DOWN to 0.2f, android.view.MotionEvent.ACTION_MOVE to 0.5f, android.view.MotionEvent.ACTION_MOVE to 0.7f, android.view.MotionEvent.ACTION_UP to 0.8f)
            .forEachIndexed { i, (action, f) -> pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20L, action, w * f, h * (1 - f), 0)) }
        return settle(300)
    }

    /** From home, opens the server's visit [id]: the row showing its scheduled times. */
    private fun AppDriver.openVisit(id: String): AppDriver {
        val v = serverState().visit(id)
        val time = java.text.SimpleDateFormat("h:mm a", java.util.Locale.US)
        val times = time.format(java.util.Date(v.getLong("start"))) + " - " + time.format(java.util.Date(v.getLong("end")))
        compose.onNode(androidx.compose.ui.test.hasAnyDescendant(androidx.compose.ui.test.hasText(times)) and
            androidx.compose.ui.test.SemanticsMatcher("a home row") { n -> n.config.getOrNull(androidx.compose.ui.semantics.SemanticsProperties.TestTag)?.startsWith("home_event") == true }, useUnmergedTree = true).performClick()
        return settle(1000)
    }

    private fun AppDriver.startVisit(): AppDriver {
        compose.onNodeWithTag("visit_details_start_visit").performClick()
        return settle(500)
    }

    @Test fun `job 22 - probe bitmap`() {
        println("BMP0 " + android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888))
        val d = AppDriver(compose).useStandIns()
        println("BMP1 " + android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888))
        d.start().settle(2000)
        println("BMP2 " + android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888))
        d.signIn()
        println("BMP3 " + android.graphics.Bitmap.createBitmap(10, 10, android.graphics.Bitmap.Config.ARGB_8888))
    }

    @Test fun `job 22 - probe in progress`() {
        val d = signedIn().deviceAt(39.6762, -89.7043).openVisit("v-11").waitForText("Visit in progress")
        println("=== STARTED\n" + d.screenText())
        compose.onNodeWithTag("visitstarted_service0_task0_checkbox").performClick(); d.settle(500)
        compose.onNodeWithTag("visitstarted_service0_task1_checkbox").performClick(); d.settle(500)
        compose.onNodeWithTag("visitstarted_service0_task1_checkbox").performClick(); d.settle(500)
        d.clickText("End visit").settle(2000)
        println("=== END\n" + d.screenText())
        d.clickText("Yes").settle(3000)
        println("=== SUMMARY\n" + d.screenText())
        d.clickText("Complete checkout").settle(3000)
        println("=== CHECKOUT\n" + d.screenText())
        d.shown<android.widget.TextView>().filter { it.text == "Yes" }[0].performClick(); d.settle(500)
        d.shown<android.widget.EditText>().first { it.id == R.id.etNote }.setText("Lower back")
        d.clickText("Gather signature").settle(3000)
        println("=== SIGN\n" + d.screenText())
        d.clickText("Capture signature").settle(1000)
        println("=== PAD\n" + d.screenText())
        d.sign(R.id.drawing_view_participant)
        d.dialogView<android.view.View>(R.id.buttonComplete).performClick(); d.settle(2000)
        println("=== SIGNED1\n" + d.screenText())
        d.clickText("Capture signature").settle(1000)
        println("=== PAD2\n" + d.screenText())
        d.sign(R.id.drawing_view_caregiver)
        d.dialogView<android.view.View>(R.id.buttonComplete).performClick(); d.settle(2000)
        println("=== SIGNED2\n" + d.screenText())
        d.clickText("Complete visit").settle(5000)
        println("=== DONE\n" + d.screenText())
        println("=== STATE " + serverState().visit("v-11"))
    }
}
