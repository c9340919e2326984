/*
 * Drives the new-visit form end to end through AppDriver. A test signs in and dismisses the
 * dashboard's first prompt. The shared helper then opens the form for a recipient from the
 * patients tab, sets a two-hour window starting now through the fragment's view model, and picks
 * the same address for start and end. Another helper sets up the device side and returns a
 * callback that pushes a location fix, which the tests call while they wait. Results are checked
 * on screen and in the local server's state, read over HTTP.
 */
package com.renvator.evv.jobs

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.provider.Settings as AndroidSettings
import android.widget.CheckedTextView
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performTextInput
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import com.renvator.evv.TestHost
import com.renvator.evv.fragments.NewVisitFragment
import com.renvator.evv.models.Address
import com.renvator.evv.utils.AppSpinner
import com.renvator.evv.utils.VisitValidationDialog
import com.renvator.evv.viewmodels.NewVisitViewModel.VisitDate
import com.renvator.evv.viewmodels.NewVisitViewModel.VisitTime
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
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The qualifiers give every test here a screen 400dp wide and 2000dp tall.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class NewVisitJobsTest {
    /**
     * The empty rule starts no activity of its own. Handed to AppDriver, it lets clickText and
     * screenText reach the Compose nodes of the activities the driver starts.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun `job 26 - create a visit with a new address by place search and start it`() {
        val d = AppDriver(compose).useStandIns().signIn().waitForText("Maybe later").clickText("Maybe later")
        // fix pushes one GPS location each time it is called; today and later are the visit's
        // start and end.
        val (fix, today, later) = newVisitForTheNextTwoHours(d)

        // no service: the server's validation is shown
        d.click(R.id.buttonSubmit).waitForText("Please review the visit").waitForText("Select at least one service").clickText("Make correction")

        // Ticks the first service row whose text contains the code, searching every view in the
        // activity's window.
        d.views(d.current.window.decorView).filterIsInstance<CheckedTextView>()
            .first { it.text.contains("T1019 Personal Care") }.performClick()
        // a new start address: the place search, from where the caregiver is
        choose(d, R.id.spinnerStartAddress) { it.isNew }
        // fix() runs on every poll, so a location is available whenever the app asks for one while
        // the address form opens.
        d.waitUntil("the new-address form") { fix(); d.screenText().contains("Primary phone number") }
        // The first editable Compose node is typed into as the place search, and the second,
        // below, as the phone field. This relies on their order in the tree.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Washington")
        d.waitForText("500 Washington Street, Springfield, IL, USA").clickText("500 Washington Street, Springfield, IL, USA")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("2175550199")
        d.clickText("Add").waitForText("500 Washington St, Springfield")

        // the seed's visits of this hour overlap it: a warning the user saves through
        d.click(R.id.buttonSubmitAndStart).waitForText("overlaps another visit").clickText("Save without correction")
        // This wait is longer, 60 s, and pushes a location on every poll while the visit is saved
        // and started.
        d.waitUntil("the visit to start", 60_000) { fix(); d.screenText().contains("Visit in progress") }
        assertTrue(d.screenText().contains("Maria Lopez"))
        // the calendar shows it in progress
        d.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_tab_home
        // The slot is built from the same Calendars as the form. At 15:05 it reads "3:05 PM - 5:05
        // PM".
        val slot = SimpleDateFormat("h:mm a", Locale.US).let { "${it.format(today.time)} - ${it.format(later.time)}" }
        // The calendar shows the slot and its status on consecutive lines, since screenText puts
        // one text per line.
        d.waitUntil("the visit in the calendar") { d.screenText().contains("$slot\nIn progress") }
        val visits = JSONObject(URL("http://127.0.0.1:${TestHost.PORT}/__stub/state").readText()).getJSONObject("state").getJSONArray("visits")
        // single() fails unless exactly one visit in the server state has a start address whose
        // first line contains the street name.
        val created = (0 until visits.length()).map { visits.getJSONObject(it) }.single { it.optJSONObject("startAddress")?.optString("address1")?.contains("Washington") == true }
        assertEquals("IN_PROGRESS", created.getString("status"))
        assertEquals("r-1", created.getJSONArray("recipientIds").getString(0))
    }

    @Test fun `job 26 - the review of a new visit closes when the screen is made again`() {
        val d = AppDriver(compose).useStandIns().signIn().waitForText("Maybe later").clickText("Maybe later")
        newVisitForTheNextTwoHours(d)
        d.click(R.id.buttonSubmit).waitForText("Select at least one service")
        // its visit and listener are not kept: it closes instead of failing to be made again
        d.recreate()
        // Searches the whole fragment tree, child managers included, after the activity is made
        // again.
        assertTrue(fragments((d.current as AppCompatActivity).supportFragmentManager).none { it is VisitValidationDialog })
        assertFalse(d.dialogText().contains("Select at least one service"))
    }

    /** Opens a new visit for Maria Lopez from now for two hours, at her address; returns the device's location fix and the times. */
    private fun newVisitForTheNextTwoHours(d: AppDriver): Triple<() -> Unit, Calendar, Calendar> {
        // This is set up while the dashboard is in front, so its LocationManager is among those
        // given GPS.
        val fix = deviceLocation(d)
        d.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_tab_patient
        d.waitForText("Maria Lopez").clickText("Maria Lopez").settle(2000)
        val newVisit = d.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.recipientdetails_addvisit_button)
        assertTrue(newVisit.isVisible)
        // The menu item carries an action view, so the click goes to that view. The !! fails if
        // there is none.
        newVisit.actionView!!.performClick()
        // the one provider and payer are chosen for the user; the payer's services are offered
        d.waitForText("T1019 Personal Care").waitUntil("the addresses") { addresses(d, R.id.spinnerEndAddress).any { it.id == "addr-1" } }
        val form = fragments((d.current as AppCompatActivity).supportFragmentManager).filterIsInstance<NewVisitFragment>().single()
        val today = Calendar.getInstance()
        // later is a clone, so adding two hours leaves today unchanged. The add rolls the date
        // over: at 23:30, later is 01:30 of the next day. That is why the end date is read from
        // later.
        val later = (today.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 2) }
        form.newVisitModel.apply {
            // Calendar.MONTH is zero-based (January is 0) and is passed on unchanged.
            startDate.value = VisitDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH))
            startTime.value = VisitTime(today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE))
            endDate.value = VisitDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH))
            endTime.value = VisitTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE))
        }
        choose(d, R.id.spinnerStartAddress) { it.id == "addr-1" }
        choose(d, R.id.spinnerEndAddress) { it.id == "addr-1" }
        return Triple(fix, today, later)
    }

    /** The device's part: automatic time on, the location permission granted, GPS on and a fix whenever asked. */
    private fun deviceLocation(d: AppDriver): () -> Unit {
        AndroidSettings.Global.putInt(d.app.contentResolver, AndroidSettings.Global.AUTO_TIME, 1)
        shadowOf(d.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Both the application's and the activity's LocationManager are taken, and distinct keeps
        // one if they are the same object. GPS is then on for whichever one the app uses.
        val managers = listOf(d.app, d.current).map { it.getSystemService(Context.LOCATION_SERVICE) as LocationManager }.distinct()
        managers.forEach { shadowOf(it).setProviderEnabled(LocationManager.GPS_PROVIDER, true) }
        // Each call gives every manager a GPS location stamped with the current time.
        return {
            managers.forEach {
                shadowOf(it).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                    latitude = 39.8005; longitude = -89.648; time = System.currentTimeMillis()
                })
            }
        }
    }

    private fun spinner(d: AppDriver, id: Int) = d.view<AppSpinner>(id).findViewById<Spinner>(R.id.spinner)

    /**
     * Returns an empty list while the spinner has no adapter; every item is cast to Address.
     */
    private fun addresses(d: AppDriver, id: Int) = spinner(d, id).adapter?.let { a -> (0 until a.count).map { a.getItem(it) as Address } } ?: emptyList()

    /** Picks the address the user would tap in the address drop-down. */
    private fun choose(d: AppDriver, id: Int, which: (Address) -> Boolean) {
        // setSelection fires the spinner's selection listener as a tap would, and settle lets the
        // form react.
        spinner(d, id).setSelection(addresses(d, id).indexOfFirst(which))
        d.settle(500)
    }

    /**
     * Depth first: each fragment, then the fragments of its child manager.
     */
    private fun fragments(fm: FragmentManager): List<Fragment> = fm.fragments.flatMap { listOf(it) + fragments(it.childFragmentManager) }
}
