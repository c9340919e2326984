/*
 * Robolectric tests of the recipient screens. Each test reaches its screen through recipients() or
 * notes(), which sign in first, acts through AppDriver, and checks both the screen and the
 * server's state read over HTTP from TestHost.PORT. Long Compose lists are brought into view with
 * scrollTo, and note rows are found with row. Document tests call fulfilDownloads right after a
 * tap, because the app's DownloadManager requests finish only there; the PDF pages then come from
 * PdfRendererShadow.
 */
package com.renvator.evv.jobs

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import com.renvator.evv.TestHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Jobs 28 to 31: recipients, their details, notes and documents, on a phone-sized screen (the notes
 * form leaves no room for the list on Robolectric's default 320x470). The device's PDF engine is
 * [PdfRendererShadow].
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h760dp", shadows = [PdfRendererShadow::class, PdfRendererShadow.PageShadow::class])
class RecipientJobsTest {
    /**
     * The rule launches no activity itself; it is handed to every AppDriver and serves the
     * semantic queries in scrollTo and notes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun device() {
        // a device's shared storage is mounted; Robolectric's starts out removed
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
    }

    @Test fun `job 28 - recipient list searches by name`() {
        val d = recipients()
        assertTrue(d.screenText().contains("James Carter"))
        d.type(R.id.textSearch, "car")
        // the user stops typing: the device's clock passes the search's debounce (750 ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // Waiting for a non-matching name to leave the list proves the filter ran; checking only
        // the matching name would also pass on the unfiltered list.
        d.waitUntil("the search") { !d.screenText().contains("Maria Lopez") }
        assertTrue(d.screenText().contains("James Carter"))
        assertFalse(d.screenText().contains("Evelyn Brooks"))
    }

    @Test fun `job 29 - recipient details show phones, addresses, documents, authorisations and care team`() {
        val d = recipients().clickText("Maria Lopez").waitForText("Date of birth 02/03/1941")
        // Each text is scrolled to before it counts, so a row far down the details still passes,
        // and the assertion message names any text that no list reaches.
        listOf("120 Oak Street, Springfield, IL 62701", "(217) 555-0143", "Ana Lopez", "Authorizations (2)", "PA-0002",
            "Documents (2)", "Front door", "Care team", "Lee Chen", "Dr. Helen Park")
            .forEach { assertTrue("shows $it", scrollTo(d, it)) }
    }

    @Test fun `job 30 - a note is added, edited and deleted, too short a note refused`() {
        val d = notes()

        d.type(R.id.textMessage, "Hi")
        // A two-character note is too short, so the send button stays disabled.
        assertFalse(d.view<Button>(R.id.buttonSend).isEnabled)

        d.type(R.id.textMessage, "Brought groceries").click(R.id.buttonSend).waitForText("Brought groceries")
        // The server's raw state JSON must hold the note's content, which shows the note was saved
        // and not only displayed.
        assertTrue(serverState().contains("\"content\":\"Brought groceries\""))

        row(d, "Brought groceries").findViewById<View>(R.id.buttonEdit).performClick()
        // This gives the row's click time to switch the form into edit mode, which the button's
        // label then shows.
        d.settle(300)
        assertEquals("Save note", d.view<Button>(R.id.buttonSend).text.toString())
        d.type(R.id.textMessage, "Brought groceries and milk").click(R.id.buttonSend).waitForText("Brought groceries and milk")
        assertTrue(serverState().contains("\"content\":\"Brought groceries and milk\""))

        row(d, "Brought groceries and milk").findViewById<View>(R.id.buttonDelete).performClick()
        d.settle(300)
        d.clickInDialog("Delete note")
        d.waitUntil("the note to go") { !d.screenText().contains("Brought groceries") }
        assertFalse(serverState().contains("Brought groceries"))
    }

    @Test fun `job 30 - a note of another author stays when its delete is refused`() {
        val d = notes()
        row(d, "Allergic to penicillin.").findViewById<View>(R.id.buttonDelete).performClick()
        d.settle(300)
        d.clickInDialog("Delete note")
        // The refusal comes back as a dialog, and the note stays both on screen and in the
        // server's state.
        assertTrue(d.dialogText().contains("Only the author can change this note"))
        assertTrue(d.screenText().contains("Allergic to penicillin."))
        assertTrue(serverState().contains("Allergic to penicillin."))
    }

    @Test fun `job 31 - a PDF document opens and pages, an image document opens`() {
        val d = recipients().clickText("Maria Lopez").waitForText("Date of birth 02/03/1941")
        scrollTo(d, "Care plan")
        d.clickText("Care plan")
        fulfilDownloads(d)
        // The counter reads 1 / 2 only once the downloaded file has opened through
        // PdfRendererShadow with two pages.
        d.waitForText("1 / 2")
        d.click(R.id.button_next).waitForText("2 / 2")
        assertFalse(d.view<View>(R.id.button_next).isEnabled)

        d.current.onBackPressed()
        d.settle(1000)
        scrollTo(d, "Front door")
        d.clickText("Front door")
        fulfilDownloads(d)
        d.waitUntil("the image") { d.current.findViewById<ImageView>(R.id.documentImage)?.drawable != null }
        val image = d.view<ImageView>(R.id.documentImage)
        assertEquals("Front door", image.contentDescription)
        assertEquals(160, image.drawable.intrinsicWidth)
    }

    private fun recipients(): AppDriver {
        val d = AppDriver(compose).useStandIns().signIn()
        // Setting selectedItemId runs the navigation's selection listener, just as a tap would.
        d.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_tab_patient
        return d.waitForText("Maria Lopez")
    }

    /** From the app's start: the notes of today's visit that has not started (Maria Lopez's). */
    private fun notes(): AppDriver {
        val d = AppDriver(compose).useStandIns().signIn()
        d.clickText("Maybe later")
        scrollTo(d, "Not started")
        compose.onAllNodes(hasText("Not started"))[0].performClick()
        d.waitForText("Start visit")
        // The click goes to the menu item's action view, not to the item; the !! fails at once if
        // the layout has no such view.
        d.view<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_edit_note).actionView!!.performClick()
        return d.waitForText("Helped with laundry and shopping list.")
    }

    /** Scrolls the screen's Compose lists until one shows [text]; false when none does. */
    private fun scrollTo(d: AppDriver, text: String): Boolean {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        // The list count is taken once, and the lists are tried in order until one scrolls to a
        // node that contains the text as a substring.
        for (i in 0 until lists.fetchSemanticsNodes().size) {
            try {
                // performScrollToNode throws AssertionError when this list has no such node, so
                // the catch moves on to the next list.
                lists[i].performScrollToNode(hasText(text, substring = true)); d.settle(300); return true
            } catch (e: AssertionError) { }
        }
        return false
    }

    /** The note row (its swipe layout) that shows this text. */
    private fun row(d: AppDriver, text: String): View {
        val list = d.view<RecyclerView>(android.R.id.list)
        // Only rows attached to the RecyclerView are searched, so the note must be on screen;
        // first throws when no row's text matches exactly.
        return (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.textContent)?.text?.toString() == text }
    }

    private fun serverState(): String =
        URL("http://127.0.0.1:${TestHost.PORT}/__stub/state").openStream().use { it.readBytes().toString(Charsets.UTF_8) }

    /**
     * The host's part of a download (Robolectric's DownloadManager only records requests): fetches
     * each requested URI with its headers to its destination, marks it done and sends the
     * completion broadcast with its id, as the platform's download service does.
     */
    private fun fulfilDownloads(d: AppDriver) {
        val shadow = shadowOf(d.app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
        var id = -1L
        var seen = 0
        // Ids are tried from 0 upward until as many requests as the shadow holds have been seen,
        // with 1000 as a bound: requests 0 and 1 end the loop after id 1.
        while (seen < shadow.requestCount && id < 1000) {
            val request = shadow.getRequest(++id) ?: continue
            seen++
            val r = shadowOf(request)
            // Finished requests are skipped, so a second call handles only newly queued ones.
            if (r.status == DownloadManager.STATUS_SUCCESSFUL || r.status == DownloadManager.STATUS_FAILED) continue
            val conn = URL(r.uri.toString()).openConnection() as HttpURLConnection
            r.requestHeaders.forEach { conn.setRequestProperty(it.first, it.second) }
            // Any status other than 200 marks the download failed and writes no file.
            val ok = conn.responseCode == 200
            if (ok) {
                val dest = File(r.destination.path!!)
                dest.parentFile?.mkdirs()
                conn.inputStream.use { input -> dest.outputStream().use { input.copyTo(it) } }
                // Size and progress both equal the file's length, so the request reads as fully
                // downloaded.
                r.totalSize = dest.length(); r.bytesSoFar = dest.length()
            }
            r.status = if (ok) DownloadManager.STATUS_SUCCESSFUL else DownloadManager.STATUS_FAILED
            // Setting the package sends the broadcast only to this app, and the id tells its
            // receiver which request finished.
            d.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(d.app.packageName).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        d.settle(500)
    }
}
