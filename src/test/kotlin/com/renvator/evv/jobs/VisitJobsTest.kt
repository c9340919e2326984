package com.renvator.evv.jobs

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.SchedulePeriod
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // a tall screen: the lists show all of their rows
class VisitJobsTest {
    /**
     * createEmptyComposeRule launches no activity of its own. It only gives Compose finders and
     * actions access to whatever activity is running.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /** Signed in, with the help-center invitation that greets a new user put off. */
    private fun signedIn(): AppDriver = AppDriver(compose).useStandIns().signIn().waitForText("Maybe later").clickText("Maybe later")

    /**
     * Clicks the bottom-navigation item view found by its menu id, then returns the driver from
     * settle(1500), so chained waits start on the new tab.
     */
    private fun AppDriver.tab(id: Int): AppDriver {
        view<BottomNavigationView>(R.id.bottom_navigation).findViewById<View>(id).performClick()
        return settle(1500)
    }

    /**
     * Both drawer checks below use the start edge.
     */
    private val drawer get() = GravityCompat.START

    @Test fun `job 16 - dashboard tabs and drawer`() {
        val d = signedIn()
        val menu = d.view<BottomNavigationView>(R.id.bottom_navigation).menu
        // The bottom-navigation titles must appear in exactly this menu order.
        assertEquals(listOf("Home", "Visits", "Recipients", "Messages"), (0 until menu.size()).map { menu.getItem(it).title.toString() })
        d.tab(R.id.action_tab_patient).waitForText("Evelyn Brooks")
        d.tab(R.id.action_tab_messages).waitForText("asked to add a shopping trip")
        d.tab(R.id.action_tab_home).waitForText("S5125 Attendant Care")
        d.tab(R.id.action_tab_main).waitForText("Weekly stats")
        val layout = d.view<DrawerLayout>(R.id.drawer_layout)
        // the device's display runs the drawer's slide (DrawerLayout.computeScroll, called when a frame is drawn)
        d.click(R.id.visits_menu).waitUntil("the drawer open") { layout.computeScroll(); layout.isDrawerOpen(drawer) }
        // The account's name and email are read from the drawer while it is open.
        d.waitForText("Rivera, Casey").waitForText("casey.rivera@example.com").waitForText("Log out")
        // computeScroll is pumped here too, because the slide does not advance without it.
        // isDrawerVisible is used rather than isDrawerOpen, so the wait ends only when no part of
        // the drawer is still on screen.
        d.click(R.id.menu_exit).waitUntil("the drawer closed") { layout.computeScroll(); !layout.isDrawerVisible(drawer) }
        // This relies on screenText leaving out the header of the closed drawer.
        assertFalse(d.screenText().contains("Rivera, Casey"))
    }

    /** GET /__stub/state: what the stand-in server holds. */
    private fun serverState(): JSONObject =
        JSONObject(URL("http://127.0.0.1:8089/__stub/state").readText()).getJSONObject("state")

    /**
     * Kotlin's first throws NoSuchElementException when the server has no visit with that id, so a
     * wrong id fails the test at once.
     */
    private fun JSONObject.visit(id: String): JSONObject {
        val visits = getJSONArray("visits")
        return (0 until visits.length()).map { visits.getJSONObject(it) }.first { it.getString("id") == id }
    }

    @Test fun `job 17 - home - today's visits and activities, weekly figures, offline switch`() {
        val d = signedIn().waitForText("Training")
        val text = d.screenText()
        // today's visits and activity in time order; the visits of other days are not on home
        assertTrue(text, Regex("(?s)Maria Lopez.*T1019 Personal Care.*Completed.*Maria Lopez.*S5130 Homemaker.*Not started.*James Carter.*Not started.*Training").containsMatchIn(text))
        // Past visits are kept off home, so no visit there can show as missed.
        assertFalse(text.contains("Missed"))
        // this week's figures: the server's visits scheduled this week, hours worked (completed) and scheduled
        val week = SchedulePeriod.THIS_WEEK.toRange()
        // Counts the visits whose scheduled start falls inside this week, leaving out those with
        // status UNABLE_TO_COMPLETE, which is a cancelled visit.
        val visits = serverState().getJSONArray("visits").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
            .filter { it.getLong("start") in week.lower.time..week.upper.time && it.getString("status") != "UNABLE_TO_COMPLETE" }
        // Dividing by 36,000 gives hundredths of an hour, which are rounded and then divided by
        // 100. For example, 5,000,000 ms becomes 138.89, rounds to 139, and gives 1.39; 5,400,000
        // ms gives exactly 1.5.
        fun hours(ms: Long) = Math.round(ms / 36_000.0) / 100.0
        // Drops a trailing ".0", so 3.0 is shown as "3" and 1.5 stays "1.5".
        fun shown(x: Double) = if (x % 1.0 == 0.0) x.toInt().toString() else x.toString()
        // Worked hours come only from completed visits, using their actual end minus actual start.
        val worked = hours(visits.filter { it.getString("status") == "COMPLETED" }.sumOf { it.getLong("actualEnd") - it.getLong("actualStart") })
        // Scheduled hours cover every visit that was counted, completed or not.
        val scheduled = hours(visits.sumOf { it.getLong("end") - it.getLong("start") })
        // The labels and values must appear as consecutive lines of screenText, in this order.
        assertTrue(text, text.contains("Scheduled visits\n${visits.size}\nTotal worked hours\n${shown(worked)}\nTotal scheduled hours\n${shown(scheduled)}"))
        // the offline switch: offline shows the banner, back online removes it
        val switch = hasContentDescription("Offline mode", substring = true)
        // The unmerged tree is searched, so the switch's own node is found even when its semantics
        // are merged into a parent.
        compose.onNode(switch, useUnmergedTree = true).performClick()
        d.waitForText("You are offline")
        compose.onNode(switch, useUnmergedTree = true).performClick()
        // This waits rather than asserts at once, because the banner's removal is not immediate.
        d.waitUntil("online again") { !d.screenText().contains("You are offline") }
    }

    @Test fun `job 18 - visits calendar by period and recipient`() {
        // This tab holds the visits list with its period spinner.
        val d = signedIn().tab(R.id.action_tab_home).waitForText("S5125 Attendant Care")
        assertFalse(d.screenText().contains("Missed"))
        val spinner = d.view<Spinner>(R.id.spinnerPeriod)
        // Finds the "Last 45 days" entry by building each position's row view and comparing its
        // text. The cast assumes each row is a TextView, and first throws if no row matches.
        spinner.setSelection((0 until spinner.count).first { spinner.adapter.getView(it, null, spinner).let { v -> (v as TextView).text == "Last 45 days" } })
        // yesterday's visit that was never started, and the visit of two days ago
        d.waitForText("Missed").waitForText("S5130 Homemaker")
        // one recipient's visits: from the recipient's details
        d.tab(R.id.action_tab_patient).clickText("James Carter").waitForText("Scheduled visits").clickText("Scheduled visits")
        // Opening the list from James Carter's details shows only that recipient's visits.
        d.waitForText("S5125 Attendant Care").waitForText("Missed")
        // Maria Lopez's visits must be absent from this filtered list.
        assertFalse(d.screenText().contains("Maria Lopez"))
    }

    /** The device's part: automatic time on, location allowed and on; [waitWithFix] delivers a fix at [lat],[lon]. */
    private fun AppDriver.deviceAt(lat: Double, lon: Double): AppDriver {
        // AUTO_TIME = 1 turns on automatic time for the device.
        android.provider.Settings.Global.putInt(app.contentResolver, android.provider.Settings.Global.AUTO_TIME, 1)
        // Grants both fine and coarse location through Robolectric's shadow of the application.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // The fix is only stored here with a 5 m accuracy; waitWithFix is what delivers it.
        fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; accuracy = 5f }
        return this
    }
    /**
     * JUnit 4 makes a new test instance for each test, so this field starts as null in every test.
     * When it is null, waitWithFix only polls for the text.
     */
    private var fix: Location? = null

    /** Waits for [text], the device's location provider answering the app's requests with the fix. */
    private fun AppDriver.waitWithFix(text: String): AppDriver = waitUntil("\"$text\"") {
        // The fix is sent through the LocationManager shadows of both the application and the
        // current activity, so it arrives whichever context the app asked for location through. It
        // is sent again on every poll until the text shows.
        fix?.let { f -> listOf<Context>(app, current).forEach { c ->
            val lm = shadowOf(c.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
            // The GPS provider is enabled before each delivery, so the app's GPS requests see it
            // switched on.
            lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
            // Each delivery is a copy stamped with the current wall-clock time, which leaves the
            // stored fix unchanged.
            lm.simulateLocation(Location(f).apply { time = System.currentTimeMillis() }) } }
        screenText().contains(text)
    }

    /** The views of the activity's window that are shown. */
    private inline fun <reified V : View> AppDriver.shown(): List<V> =
        views(current.window.decorView).filterIsInstance<V>().filter { it.isShown }

    /** A view of a dialog shown over the activity. */
    private fun <V : View> AppDriver.dialogView(id: Int): V =
        shownDialogs().reversed()
            .firstNotNullOf { it.findViewById<V>(id) }

    /** The finger draws a stroke across the signature pad [id]. */
    private fun AppDriver.sign(id: Int): AppDriver {
        // dialogView searches the newest dialog first, so the pad is taken from the dialog in
        // front.
        val pad = dialogView<View>(id)
        // One uptime value serves as the down time of the whole gesture.
        val t = SystemClock.uptimeMillis()
        // The stroke is placed in proportion to the pad's laid-out size.
        val w = pad.width.toFloat(); val h = pad.height.toFloat()
        // Draws four points along the diagonal, from (0.2w, 0.8h) to (0.8w, 0.2h), with event
        // times t, t+20, t+40 and t+60.
        listOf(MotionEvent.ACTION_DOWN to 0.2f, MotionEvent.ACTION_MOVE to 0.5f, MotionEvent.ACTION_MOVE to 0.7f, MotionEvent.ACTION_UP to 0.8f)
            .forEachIndexed { i, (action, f) -> pad.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20L, action, w * f, h * (1 - f), 0)) }
        return settle(300)
    }

    /** The server's visit [id] scheduled times as the lists show them. */
    private fun scheduled(id: String): String {
        // Formats the start and end as "h:mm a" in the US locale, such as "9:00 AM - 10:00 AM",
        // matching the times in the home rows.
        val v = serverState().visit(id)
        val time = SimpleDateFormat("h:mm a", Locale.US)
        return time.format(Date(v.getLong("start"))) + " - " + time.format(Date(v.getLong("end")))
    }

    /** From home, opens the server's visit [id]: the row showing its scheduled times. */
    private fun AppDriver.openVisit(id: String): AppDriver {
        val times = scheduled(id)
        // Matches the node with the home_event test-tag prefix that has a descendant showing those
        // exact times. If two rows share the same times, more than one node matches and the click
        // fails.
        compose.onNode(hasAnyDescendant(hasText(times)) and
            SemanticsMatcher("a home row") { n -> n.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("home_event") == true }, useUnmergedTree = true).performClick()
        return settle(1000)
    }

    private fun AppDriver.startVisit(): AppDriver {
        // The click works only once the visit's details screen is showing.
        compose.onNodeWithTag("visit_details_start_visit").performClick()
        return settle(500)
    }

    // ---- job 19: a visit's details and its start, with the late, early, location and no-address checks

    @Test fun `job 19 - start a visit on time at its address`() {
        // The device position is set before the visit is opened, so a fix is ready when the start
        // asks for one.
        val d = signedIn().deviceAt(39.7990, -89.6440).openVisit("v-2")
        d.waitForText("120 Oak Street").waitForText("Bathing")
        d.startVisit().waitWithFix("Visit in progress").waitForText("Undo start")
        val v = serverState().visit("v-2")
        assertEquals("IN_PROGRESS", v.getString("status"))
        // The start is recorded as verified by GPS.
        assertEquals("GPS", v.getString("startVerificationType"))
        // The fix's latitude is expected to come back within 0.0001.
        assertEquals(39.799, v.getDouble("actualStartLatitude"), 0.0001)
    }

    @Test fun `job 19 - start checks - away from the address and early, no address`() {
        // James Carter's visit later today, from about 2 miles north: the location note, then the early warning
        val d = signedIn().deviceAt(39.7062, -89.7043).openVisit("v-3").startVisit()
        // A start far from the address first asks for the reason, a variance note.
        d.waitWithFix("You are not at the scheduled start address")
        d.dialogView<EditText>(R.id.editTextVisitVariance).setText("Client at day centre")
        d.dialogView<View>(R.id.buttonStartVisit).performClick()
        // The early warning comes after the location note. Once OK is pressed, the visit starts.
        d.waitForText("more than 60 minutes early").clickText("OK").waitWithFix("Visit in progress")
        assertEquals("IN_PROGRESS", serverState().visit("v-3").getString("status"))
        // The typed variance must be saved among the server's notes for this visit.
        assertTrue(notes("v-3").any { it.contains("Client at day centre") })
        // The start is undone, returning to the details screen so the second half can carry on
        // from the tabs.
        d.clickText("Undo start").clickText("Yes, undo start").waitForText("Visit details")

        // Evelyn Brooks' visit has no scheduled address: where the visit starts is asked for
        d.tab(R.id.action_tab_main).waitForText("Evelyn Brooks").openVisit("v-10").waitForText("No address available").startVisit()
        // A visit without a scheduled address asks where the visit is starting instead.
        d.waitWithFix("This visit has no scheduled start address")
        d.dialogView<EditText>(R.id.editTextVisitLocation).setText("Neighbour's flat, 302 Pine Street")
        d.dialogView<View>(R.id.buttonStartVisit).performClick()
        d.waitWithFix("Visit in progress")
        assertEquals("IN_PROGRESS", serverState().visit("v-10").getString("status"))
        // The location typed in is stored as a note on the visit.
        assertTrue(notes("v-10").any { it.contains("Neighbour's flat") })
    }

    @Test fun `job 20 - report a late visit`() {
        // Maria Lopez's visit that was due 40 minutes ago: its start asks why it is late
        val d = signedIn().deviceAt(39.7725, -89.6360).openVisit("v-9").startVisit()
        // Only the beginning of the minutes late is matched, since the exact count depends on when
        // the test runs.
        d.waitForText("Late visit").waitForText("started 4")
        // Each pick opens a drop-down by its title and taps the entry inside the popup.
        d.pick("Late visit reason", "Traffic delay").pick("Action taken", "Office notified")
        d.clickText("Save").waitWithFix("Visit in progress")
        val v = serverState().visit("v-9")
        assertEquals("IN_PROGRESS", v.getString("status"))
        // The chosen reason and action are stored as the server's codes for the entries picked.
        assertEquals("rc-1", v.getString("lateVisitReason"))
        assertEquals("rc-4", v.getString("lateVisitAction"))
    }

    @Test fun `job 21 - cancel a visit, reporting it missed`() {
        val d = signedIn().openVisit("v-2").waitForText("Cancel visit")
        // Cancelling opens the missed-visit report and does not remove the visit straight away.
        compose.onNodeWithTag("visit_details_cancel_visit").performClick()
        d.waitForText("Reason for the missed visit")
        d.pick("Reason for the missed visit", "Client hospitalized").pick("Action taken", "Visit rescheduled")
        // The server is polled until the visit is marked UNABLE_TO_COMPLETE.
        d.clickText("Save").waitUntil("the visit cancelled") { serverState().visit("v-2").getString("status") == "UNABLE_TO_COMPLETE" }
        assertEquals("CLHOSP", serverState().visit("v-2").getString("unableToCompleteReason"))
        // back on the list, the visit no longer waits to be started
        val times = scheduled("v-2")
        d.waitUntil("the list without the visit") { !d.screenText().contains(times) }
    }

    // ---- jobs 22 to 25: James Carter's visit, in progress since 50 minutes ago, to its completion

    private fun visitInProgress(): AppDriver =
        signedIn().deviceAt(39.6762, -89.7043).openVisit("v-11").waitForText("Visit in progress").waitForText("Dressing")

    /** Marks the tasks by tapping them: [taps] per task (1 completed, 2 refused). */
    private fun AppDriver.mark(vararg taps: Int): AppDriver {
        // The position of each argument is the task index, and only service 0 is tapped. For
        // example, mark(1, 2) taps task 0 once, leaving it completed, and task 1 twice, leaving it
        // refused. The screen settles after every tap.
        taps.forEachIndexed { task, n -> repeat(n) { compose.onNodeWithTag("visitstarted_service0_task${task}_checkbox").performClick(); settle(300) } }
        return this
    }

    private fun AppDriver.endVisit(): AppDriver = clickText("End visit").waitForText("Do you want to end this visit now?").clickText("Yes").waitForText("Visit summary")

    private fun AppDriver.checkout(): AppDriver = clickText("Complete checkout").waitForText("Was the client's condition the same")

    /**
     * Taps the first "Yes" shown and waits for the screen to settle, then fills the etNote field.
     * That field must be showing by then, or first throws.
     */
    private fun AppDriver.answer(): AppDriver {
        shown<TextView>().filter { it.text == "Yes" }[0].performClick(); settle(300)
        shown<EditText>().first { it.id == R.id.etNote }.setText("Lower back")
        // The questionnaire passes only when each answer that needs an explanation has one.
        return clickText("Gather signature").waitForText("Visit sign off")
    }

    @Test fun `job 22 - visit in progress - tasks, service note, end visit`() {
        val d = visitInProgress()
        // no task completed and no note: the visit cannot end
        d.clickText("End visit").waitForText("Please add a note for each task that was not completed.").clickText("OK")
        d.mark(1, 2)
        compose.onNode(hasContentDescription("Add service note")).performClick()
        d.waitForText("Service note")
        // The text field is found by its content description together with a set-text action.
        compose.onNode(hasContentDescription("Note") and hasSetTextAction()).performTextInput("Refused dressing, tired")
        d.clickText("Add note").waitUntil("the note dialog closed") { !d.screenText().contains("Service note") }
        // the marks and the note as the caregiver sees them
        fun task(i: Int, status: String) = compose.onNode(hasTestTag("visitstarted_service0_task${i}_checkbox") and
            hasAnyDescendant(hasContentDescription(status)), useUnmergedTree = true).assertExists()
        // The state of each task is read from the content description of a descendant of its
        // checkbox.
        task(0, "Completed"); task(1, "Refused")
        compose.onNode(hasContentDescription("Edit service note")).assertExists()
        // Ending the visit leads to the summary with its checkout button.
        d.endVisit().waitForText("Complete checkout")
    }

    @Test fun `job 22 - undo start`() {
        val d = visitInProgress()
        d.clickText("Undo start").waitForText("Do you want to undo the start of this visit?").clickText("Yes, undo start")
        d.waitForText("Visit details").waitForText("Start visit")
        d.waitUntil("the start undone on the server") { serverState().visit("v-11").getString("status") == "" }
    }

    @Test fun `job 23 - visit summary and checkout`() {
        val d = visitInProgress().mark(1, 1).endVisit()
        val time = SimpleDateFormat("h:mm:ss a", Locale.US)
        // The actual start time shown must equal the server's value, formatted to the second.
        d.waitForText("Actual start time - " + time.format(Date(serverState().visit("v-11").getLong("actualStart"))))
        // The visit began about 50 minutes ago, so its total time begins "00H : 5".
        d.waitForText("Actual end time - ").waitForText("Total visit time - 00H : 5")
        d.checkout()
        assertTrue(d.screenText().contains("Did the client report any pain today?"))
    }

    @Test fun `job 24 - questionnaire answers`() {
        val d = visitInProgress().mark(1, 1).endVisit().checkout()
        // a "yes" that asks for an explanation cannot go on without one
        d.shown<TextView>().filter { it.text == "Yes" }[0].performClick(); d.settle(300)
        d.clickText("Gather signature").waitForText("Please explain each answer that requires an explanation.").clickText("OK")
        d.answer()
        // The answers are read from the server state as a whole, not from its "state" object.
        val answers = JSONObject(URL("http://127.0.0.1:8089/__stub/state").readText()).getJSONObject("answers")
        // The key's suffix identifies the answer to that question.
        assertTrue(answers.toString(), answers.keys().asSequence().any { it.endsWith("|qc-1") })
        assertTrue(answers.toString(), answers.toString().contains("Lower back"))
    }

    @Test fun `job 25 - sign off - signatures drawn, visit completed`() {
        val d = visitInProgress().mark(1, 1).endVisit().checkout().answer()
        d.waitForText("Who is signing?").waitForText("Recipient")
        // The recipient signs first, each signature in its own dialog.
        d.clickText("Capture signature").waitForText("Clear")
        d.sign(R.id.drawing_view_participant)
        d.dialogView<View>(R.id.buttonComplete).performClick(); d.settle(1000)
        d.clickText("Capture signature").waitForText("Clear")
        d.sign(R.id.drawing_view_caregiver)
        d.dialogView<View>(R.id.buttonComplete).performClick(); d.settle(1000)
        // With both signatures captured, no capture button remains.
        assertFalse(d.screenText().contains("Capture signature"))
        // Completing the visit needs a fix, so the wait keeps sending it.
        d.clickText("Complete visit").waitWithFix("The visit was verified.")
        val v = serverState().visit("v-11")
        assertEquals("COMPLETED", v.getString("status"))
        assertEquals("RECIPIENT", v.getJSONArray("participantSignatures").getJSONObject(0).getString("signer"))
        assertTrue(v.getString("caregiverSignature").isNotEmpty())
        val tasks = v.getJSONArray("services").getJSONObject(0).getJSONArray("tasks")
        // Both tasks marked once must be stored as completed.
        assertEquals(listOf("COMPLETED", "COMPLETED"), (0 until tasks.length()).map { tasks.getJSONObject(it).getString("taskStatus") })
    }

    // ---- job 27: activities

    /** Presses OK on the picker dialog in front (date, time). */
    private fun AppDriver.okPicker(): AppDriver {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The pickers are accepted with their preset values.
        return settle(300)
    }

    @Test fun `job 27 - create, edit and delete an activity`() {
        val d = signedIn().tab(R.id.action_tab_home)
        // The add button is a toolbar menu item with an action view, so that view is clicked
        // directly.
        d.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.visits_addactivity_button).actionView!!.performClick()
        d.waitForText("Add activity").chooseActivity("Office work")
        // Accepts each date and time picker without changing its value.
        d.click(R.id.buttonSetStartDate).okPicker().click(R.id.buttonSetStartTime).okPicker()
        d.click(R.id.buttonSetEndDate).okPicker().click(R.id.buttonSetEndTime).okPicker()
        d.click(R.id.buttonSubmit).waitForText("The activity was created.").clickText("OK")
        // The new activity is the only one whose id is not among the two existing ones; single
        // fails if there is none or more than one.
        val created = activities().single { it.getString("id") !in setOf("ua-1", "ua-2") }
        // The type "Office work" is stored with the code ADMIN.
        assertEquals("ADMIN", created.getString("activityCode"))

        // edit: the Training activity of today becomes travel
        d.tab(R.id.action_tab_main).waitForText("Training")
        // The button's test tag carries the activity's code, so it is TRAIN now and TRAVEL once
        // the activity is edited.
        compose.onNodeWithTag("button_activity_TRAIN").performClick()
        // The screen settles for a while before the type is picked.
        d.waitForText("Edit activity").settle(1500).chooseActivity("Travel between clients")
        d.click(R.id.buttonSubmit).waitForText("The activity was saved.").clickText("OK")
        assertEquals("TRAVEL", activities().single { it.getString("id") == "ua-1" }.getString("activityCode"))

        // delete it
        d.waitForText("Travel between clients")
        compose.onNodeWithTag("button_activity_TRAVEL").performClick()
        d.waitForText("Edit activity").settle(1500)
        // Delete is also a menu item with an action view.
        d.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_delete).actionView!!.performClick()
        d.waitForText("Do you want to delete this activity?").clickText("Delete").waitForText("The activity was deleted.").clickText("OK")
        // Deleting removes the activity from the server.
        assertTrue(activities().none { it.getString("id") == "ua-1" })
    }

    /** Picks the activity type [name] in the type list, as a tap in its drop-down does. */
    private fun AppDriver.chooseActivity(name: String): AppDriver {
        // The Spinner is the only one among the descendants of the type view; single fails
        // otherwise.
        val types = views(view(R.id.spinnerActivityType)).filterIsInstance<Spinner>().single()
        // A count above one is taken as a sign that the types have loaded.
        waitUntil("the activity types") { types.adapter.count > 1 }
        // Each adapter item is an ActivityEvent and is matched by its name.
        types.setSelection((0 until types.adapter.count).first { (types.adapter.getItem(it) as ActivityEvent).name == name })
        return settle(300)
    }

    /**
     * The server's activities, read as a list of objects.
     */
    private fun activities() = serverState().getJSONArray("userActivities").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /** The contents of the server's notes on visit [id]. */
    private fun notes(id: String) = serverState().getJSONArray("notes").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .filter { it.optString("visitId") == id }.map { it.getString("content") }

    /** Opens the drop-down titled [title] and picks [item]. */
    private fun AppDriver.pick(title: String, item: String): AppDriver {
        // The drop-down is found by its title together with a click action.
        compose.onNode(hasContentDescription(title) and hasClickAction()).performClick()
        settle(300)
        // The search is limited to the popup, so the same text elsewhere on screen is not clicked.
        compose.onNode(hasText(item) and hasAnyAncestor(isPopup())).performClick()
        return settle(300)
    }
}
