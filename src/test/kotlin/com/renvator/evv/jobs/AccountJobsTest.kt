/*
 * End-to-end scenarios for the account area. Each test starts a new app against a newly seeded
 * server through signedIn or inbox, drives the UI through AppDriver, and then reads the server's
 * state endpoint to check what the app sent. The helpers at the end find menu rows, list rows and
 * fragments on the current activity, and read users and messages out of the state JSON. The tests
 * rely on seed content: a fixed user id, message ids, passwords and texts.
 */
package com.renvator.evv.jobs

import android.content.DialogInterface
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import com.renvator.evv.TestHost
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.activities.LoginActivity
import com.renvator.evv.activities.PinActivity
import com.renvator.evv.fragments.ChangePasswordFragment
import com.renvator.evv.fragments.EditMyProfileFragment
import com.renvator.evv.fragments.ManageAccountsFragment
import com.renvator.evv.fragments.MenuFragment
import com.renvator.evv.fragments.PrivacyPolicyFragment
import com.renvator.evv.fragments.SupportCenterFragment
import com.renvator.evv.fragments.SystemMessageFragment
import com.renvator.evv.fragments.TermsOfUseFragment
import com.renvator.evv.managers.Settings
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    /**
     * An empty rule, because the activities come from AppDriver, not from the rule; it only gives
     * access to their Compose nodes.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A throwaway driver is built only for its app getter; building one starts nothing.
     */
    private fun str(id: Int, vararg args: Any): String = AppDriver().app.getString(id, *args)

    /** Signed in, with the first-run help dialog put off ("Maybe later"). */
    private fun signedIn(): AppDriver {
        val d = AppDriver(compose).useStandIns().signIn()
        // The dialog has to be put off first, or later searches and clicks would meet it over the
        // dashboard.
        d.waitForDialog(str(R.string.label_maybe_later)).clickInDialog(str(R.string.label_maybe_later))
        return d
    }

    private fun inbox(): AppDriver {
        val d = signedIn()
        // Selecting the item in code runs the same listener as a tap, which switches the tab.
        d.view<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.action_tab_messages
        return d.waitForText("Maria Lopez asked")
    }

    @Test fun `job 32 - messages inbox filters, opens, selects and deletes`() {
        val d = inbox()
        // unread first: the read welcome message is not listed
        assertTrue(d.screenText().contains("Reminder: the training session"))
        assertFalse(d.screenText().contains("Welcome to Sunrise"))
        d.view<Spinner>(R.id.spinnerFilter).setSelection(1) // Read
        d.waitForText("Welcome to Sunrise")
        assertFalse(d.screenText().contains("Maria Lopez asked"))
        d.view<Spinner>(R.id.spinnerFilter).setSelection(2) // All
        // With All selected, both the unread and the read messages show.
        d.waitForText("Maria Lopez asked").waitForText("Welcome to Sunrise")

        // open one and come back
        d.clickText("Welcome to Sunrise Home Care! Your schedule is now available in the app.")
        // The condition tolerates a missing view by comparing the nullable isShown with true.
        d.waitUntil("the message details") { d.current.findViewById<View>(R.id.root_message_detail)?.isShown == true }
        d.current.onBackPressed()
        d.settle(1000).waitForText("Maria Lopez asked")

        // a long press starts delete mode; a tap selects another row; the bar deletes both
        row(d, "Maria Lopez asked").performLongClick()
        d.settle(500)
        // The select-all label appears only in delete mode, which shows the long press took
        // effect.
        assertTrue(d.screenText().contains(str(R.string.label_select_all)))
        row(d, "Reminder: the training session").performClick()
        d.click(R.id.button_delete).waitForDialog(str(R.string.alert_delete_message_confirmation))
        pressDialog(d, DialogInterface.BUTTON_POSITIVE)
        d.waitUntil("the deleted rows to go") { !d.screenText().contains("Maria Lopez asked") && !d.screenText().contains("Reminder: the training") }
        assertTrue(d.screenText().contains("Welcome to Sunrise"))
        // messageIds sorts its result, so the order on screen has no bearing; only one message for
        // this user is left on the server.
        assertEquals(listOf("503"), messageIds())
    }

    @Test fun `job 33 - message details mark it read and delete it`() {
        val d = inbox()
        d.clickText("Maria Lopez asked to add a shopping trip to tomorrow's visit.")
        d.waitUntil("the message details") { d.current.findViewById<View>(R.id.root_message_detail)?.isShown == true }
        assertEquals("Maria Lopez asked to add a shopping trip to tomorrow's visit.", d.view<TextView>(R.id.textContent).text.toString())
        // isNull is false only once readAt holds a value. A missing message gives null, and null
        // == false is false, so the wait goes on.
        d.waitUntil("the message read on the server") { message("501")?.isNull("readAt") == false }

        (d.current as DashboardActivity).toolbar!!.menu.findItem(R.id.action_delete).actionView!!.performClick()
        d.settle(300).waitForDialog(str(R.string.alert_delete_message_confirmation))
        pressDialog(d, DialogInterface.BUTTON_POSITIVE)
        d.waitUntil("the inbox again") { d.current.findViewById<View>(R.id.spinnerFilter)?.isShown == true }
        // message gives null when the id is no longer in the server's list, so this checks that
        // the deletion reached the server.
        assertEquals(null, message("501"))
        d.settle(1000)
        assertFalse(d.screenText().contains("Maria Lopez asked"))
    }

    /** The seed's caregiver has not read system messages 4 and 9: the dashboard shows them at the app's start. */
    @Test fun `job 34 - system messages show in turn from the app's start and record the last one read`() {
        val d = signedIn()
        val host = "http://127.0.0.1:${TestHost.PORT}"
        // Waits until the fragment is attached under its tag, since it is added after the
        // dashboard appears.
        d.waitUntil("the system messages") { systemMessages(d) != null }
        val dialog = systemMessages(d)!!
        // The WebView and the button are looked up once; the same views serve as the dialog moves
        // on to the second message.
        val web = dialog.dialog!!.findViewById<WebView>(R.id.webView)
        val next = dialog.dialog!!.findViewById<TextView>(R.id.buttonNext)
        assertEquals("$host/public/system-messages/4", shadowOf(web).lastLoadedUrl)
        assertEquals(str(R.string.next), next.text.toString())
        d.waitUntil("id 4 recorded") { user().optString("lastMessageRead") == "4" }
        next.performClick()
        d.settle(300)
        assertEquals("$host/public/system-messages/9", shadowOf(web).lastLoadedUrl)
        // On the last message the button's label changes from next to close.
        assertEquals(str(R.string.close), next.text.toString())
        d.waitUntil("id 9 recorded") { user().optString("lastMessageRead") == "9" }
        next.performClick()
        d.settle(300)
        assertFalse(dialog.isAdded)

        // opened again: the messages read do not show
        d.start().waitFor<PinActivity>()
        d.pressKeys("1234").waitFor<DashboardActivity>()
        d.settle(2000)
        // With both messages recorded as read, no message fragment is added this time.
        assertEquals(null, systemMessages(d))
    }

    @Test fun `job 35 - every side menu item opens its screen`() {
        val d = signedIn()
        d.openDrawer()
        // menuRow asserts that each row exists, so this first pass fails on any missing row before
        // any of them is pressed.
        listOf(R.string.menu_my_profile, R.string.menu_notifications, R.string.title_change_password, R.string.title_help_center,
            R.string.menu_linked_agencies, R.string.menu_my_language, R.string.title_privacy_policy, R.string.title_tou, R.string.text_logout
        ).forEach { menuRow(d, it) }

        // Each screen opens as its own wrapper activity; back returns to the dashboard before the
        // next row is tried.
        fun opens(title: Int, screen: Class<*>) {
            menuRow(d, title).performClick()
            d.waitUntil(screen.simpleName) { screen.isInstance(d.current) }
            d.current.onBackPressed()
            d.waitFor<DashboardActivity>()
        }
        opens(R.string.menu_my_profile, EditMyProfileFragment.WrapperActivity::class.java)
        opens(R.string.title_change_password, ChangePasswordFragment.WrapperActivity::class.java)
        opens(R.string.title_help_center, SupportCenterFragment.WrapperActivity::class.java)
        opens(R.string.menu_linked_agencies, ManageAccountsFragment.WrapperActivity::class.java)
        opens(R.string.title_privacy_policy, PrivacyPolicyFragment.WrapperActivity::class.java)
        opens(R.string.title_tou, TermsOfUseFragment.WrapperActivity::class.java)

        // the device's notification settings for the app (a screen of the system, not the app's)
        menuRow(d, R.string.menu_notifications).performClick()
        // No waitUntil has run since the click, so the recorded intent is still pending and is
        // taken here instead of by the driver's loop.
        val settings = shadowOf(d.app).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.action)
        assertEquals(d.app.packageName, settings.getStringExtra(android.provider.Settings.EXTRA_APP_PACKAGE))

        // language: the choices pop up; Spanish asks to restart
        menuRow(d, R.string.menu_my_language).performClick()
        d.settle(300)
        val popup = shadowOf(d.app).latestPopupWindow
        assertTrue(popup.isShowing)
        popup.contentView.findViewById<View>(R.id.layoutSpanish).performClick()
        d.settle(300).waitForDialog(str(R.string.message_change_language))
        // The negative button turns down the restart, so the app stays in its language for the
        // steps that follow.
        pressDialog(d, DialogInterface.BUTTON_NEGATIVE)

        // log out asks first, then goes to the login screen
        menuRow(d, R.string.text_logout).performClick()
        d.settle(300).waitForDialog(str(R.string.message_logout))
        pressDialog(d, DialogInterface.BUTTON_POSITIVE)
        d.waitFor<LoginActivity>()
    }

    @Test fun `job 35 - the biometric switch of the side menu turns biometric sign-in off and on`() {
        // the device has a fingerprint sensor with a finger enrolled
        Shadow.extract<ShadowBiometricManager>(AppDriver().app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        val d = signedIn()
        d.openDrawer()
        val before = Settings.shared(d.app).useBiometric
        menuRow(d, R.string.text_use_biometric).performClick()
        // The setting is read right after the click with no settle, so the row's click handler
        // must store it at once.
        assertEquals(!before, Settings.shared(d.app).useBiometric)
        assertEquals(!before, menuRow(d, R.string.text_use_biometric).findViewById<android.widget.Switch>(R.id.toggle).isChecked)
        // A second press must toggle the setting back.
        menuRow(d, R.string.text_use_biometric).performClick()
        assertEquals(before, Settings.shared(d.app).useBiometric)
    }

    @Test fun `job 36 - linked agencies list the providers and accept an invitation`() {
        val d = signedIn().openDrawer()
        menuRow(d, R.string.menu_linked_agencies).performClick()
        d.waitFor<ManageAccountsFragment.WrapperActivity>()
        d.waitForText("Sunrise Home Care")
        // Every row of the list is read, so the count below checks that exactly two providers are
        // shown.
        val names = (0 until list(d).childCount).map { list(d).getChildAt(it).findViewById<TextView>(R.id.textName).text.toString() }
        assertEquals(2, names.size)
        // The invited provider is the one whose accept button is shown.
        val invited = names.first { provider(d, it).findViewById<View>(R.id.button_accept).isShown }
        provider(d, invited).findViewById<View>(R.id.button_accept).performClick()
        // The success dialog's text is built from the provider's name through the format string.
        d.settle(500).waitForDialog(str(R.string.message_provider_invitation_success_format, invited))
        assertFalse(provider(d, invited).findViewById<View>(R.id.button_accept).isShown)
        // Accepting must reach the server and mark the matching link active.
        val link = userLinks().first { it.getString("linkId") == "link-2002" }
        assertTrue(link.getBoolean("active"))
    }

    @Test fun `job 37 - change the password from the menu`() {
        val d = signedIn().openDrawer()
        menuRow(d, R.string.title_change_password).performClick()
        d.waitFor<ChangePasswordFragment.WrapperActivity>()
        // a password missing the policy keeps the button off
        d.type(R.id.textOldPassword, "Care#2024").type(R.id.textNewPassword, "weakpass").type(R.id.textConfirmPassword, "weakpass").settle(300)
        assertFalse(d.view<Button>(R.id.buttonChangePassword).isEnabled)
        // a wrong old password is refused by the server
        d.type(R.id.textOldPassword, "Wrong#2024").type(R.id.textNewPassword, "Brand#2025").type(R.id.textConfirmPassword, "Brand#2025").settle(300)
        d.click(R.id.buttonChangePassword).waitForDialog("Invalid credentials")
        // The refused change leaves the stored password as it was.
        assertEquals("Care#2024", user().getString("password"))
        d.dismissDialogs()
        // Only the old password is typed again; the new ones typed earlier stay in their fields.
        d.type(R.id.textOldPassword, "Care#2024").click(R.id.buttonChangePassword)
        // After a successful change the app signs out and returns to login.
        d.waitFor<LoginActivity>()
        assertEquals("Brand#2025", user().getString("password"))
    }

    @Test fun `job 38 - edit my profile and the drawer header follows`() {
        val d = signedIn().openDrawer()
        assertTrue(d.screenText().contains("Rivera, Casey"))
        menuRow(d, R.string.menu_my_profile).performClick()
        d.waitFor<EditMyProfileFragment.WrapperActivity>()
        d.waitUntil("the form") { d.view<TextView>(R.id.textFirstName).text.toString() == "Casey" }
        // The elvis operator binds more tightly than >, so a missing adapter reads as 0 and the
        // wait goes on.
        d.waitUntil("the caregiver types") { d.view<Spinner>(R.id.spinnerCaregiverType).adapter?.count ?: 0 > 0 }
        d.type(R.id.textFirstName, "Cassidy").type(R.id.textPhone, "2175550199")
        d.click(R.id.buttonSave)
        d.waitFor<DashboardActivity>()
        assertEquals("Cassidy", user().getString("firstName"))
        assertEquals("2175550199", user().getString("phoneNumber"))
        // The drawer header shows the last name, a comma and then the first name, so the new first
        // name must show there once the save is done.
        d.waitForText("Rivera, Cassidy")
    }

    @Test fun `job 39 - the first-run help dialog opens the help centre and its sections`() {
        // signIn is called directly instead of signedIn, because this test needs the help dialog
        // that signedIn puts off.
        val d = AppDriver(compose).useStandIns().signIn()
        d.waitForDialog(str(R.string.label_help_and_support_message))
        // The help-centre button is searched for in every shown dialog; firstNotNullOf throws if
        // none of them has it.
        d.shownDialogs().firstNotNullOf { it.findViewById<View>(R.id.buttonHelpCenter) }.performClick()
        d.waitFor<SupportCenterFragment.WrapperActivity>()
        d.waitForText(str(R.string.hpt_location_services)).waitForText(str(R.string.hpt_offline_mode))
        // Opening the help centre from the dialog records the dismissal for this user.
        assertTrue(Settings.shared(d.app).getDismissedSupportModalForUser("caregiver") != null)
        // a section opens in its own screen with its items
        d.clickText(str(R.string.hpt_messages))
        // The section opens as a new wrapper activity that carries the chosen section in its
        // intent.
        d.waitUntil("the messages section") { (d.current as? SupportCenterFragment.WrapperActivity)?.intent?.getIntExtra("section", 0) == SupportCenterFragment.SECTION_MESSAGES }
        d.waitForText(str(R.string.hps_viewing_messages)).waitForText(str(R.string.hps_deleting_messages))
        // The section's screen shows only its own items, not the other sections' titles.
        assertFalse(d.screenText().contains(str(R.string.hpt_offline_mode)))
    }

    @Test fun `job 40 - privacy policy from the menu`() {
        val d = signedIn().openDrawer()
        menuRow(d, R.string.title_privacy_policy).performClick()
        d.waitFor<PrivacyPolicyFragment.WrapperActivity>()
        d.waitForText(str(R.string.title_privacy_policy))
        // The policy page is loaded from a fixed remote address, so only the requested URL is
        // checked, not what the page shows.
        assertEquals("https://vendor.example/privacy-policy-mobile/", shadowOf(d.view<WebView>(R.id.webViewPrivacy)).lastLoadedUrl)
    }

    @Test fun `job 41 - terms of use read from the menu`() {
        val d = signedIn().openDrawer()
        menuRow(d, R.string.title_tou).performClick()
        d.waitFor<TermsOfUseFragment.WrapperActivity>()
        // The extra settle lets the WebView's load be requested before the URL is read.
        d.waitForText(str(R.string.title_tou)).settle(500)
        assertEquals("https://terms-provider.example/terms-of-use-mobile/", shadowOf(d.view<WebView>(R.id.web_view_terms_of_use)).lastLoadedUrl)
        // read only: nothing to accept
        assertFalse(d.view<View>(R.id.accept_terms_required).isShown)
    }

    // ---------------------------------------------------------------- helpers

    private fun AppDriver.openDrawer(): AppDriver {
        // The drawer is opened through the app's own menu button on the current screen.
        current.findViewById<View>(R.id.visits_menu).performClick()
        val drawer = current.findViewById<androidx.drawerlayout.widget.DrawerLayout>(R.id.drawer_layout)
        // the device draws frames, which run the drawer's slide (computeScroll); Robolectric draws none
        return waitUntil("the side menu") { drawer.computeScroll(); drawer.isDrawerOpen(androidx.core.view.GravityCompat.START) }.settle(500)
    }

    /** The side menu's row with this title, scrolled into view. */
    private fun menuRow(d: AppDriver, title: Int): View {
        // The first MenuFragment found anywhere in the fragment tree is used; first throws if the
        // drawer has none.
        val menu = fragments(d).filterIsInstance<MenuFragment>().first()
        val pos = menu.adapter.indexOfFirst { it.title == title }
        assertTrue("no menu row ${str(title)}", pos >= 0)
        // Rows out of view have no view holder, so the list is scrolled and settled before the
        // holder is read; a holder that is still missing throws at the !!.
        menu.listView.scrollToPosition(pos)
        d.settle(200)
        return menu.listView.findViewHolderForAdapterPosition(pos)!!.itemView
    }

    private fun fragments(d: AppDriver): List<Fragment> {
        // Walks each fragment and its child fragments, depth first, so fragments nested inside the
        // drawer are found too.
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
        return (d.current as FragmentActivity).supportFragmentManager.fragments.flatMap { all(it) }
    }

    private fun list(d: AppDriver): RecyclerView = d.view(android.R.id.list)

    /** The message row (its clickable root) that shows this text. */
    private fun row(d: AppDriver, text: String): View {
        val l = list(d)
        val item = (0 until l.childCount).map { l.getChildAt(it) }
            .first { d.views(it).any { v -> v is TextView && v.text.toString().startsWith(text) } }
        // The row's root_view is returned, because that view takes the taps and long presses.
        return item.findViewById(R.id.root_view)
    }

    private fun provider(d: AppDriver, name: String): View {
        val l = list(d)
        // Matches the provider's name exactly, and throws when no row shows it.
        return (0 until l.childCount).map { l.getChildAt(it) }.first { it.findViewById<TextView>(R.id.textName).text.toString() == name }
    }

    /**
     * Returns null while no fragment with that tag is attached, so it also serves as a wait
     * condition.
     */
    private fun systemMessages(d: AppDriver): SystemMessageFragment? =
        (d.current as FragmentActivity).supportFragmentManager.findFragmentByTag("SystemMessageFragment") as SystemMessageFragment?

    private fun pressDialog(d: AppDriver, which: Int) {
        (d.shownDialogs().last() as AlertDialog).getButton(which).performClick()
        // The newest shown dialog is the one pressed; the 500 ms settle lets the button's action
        // and any server call run first.
        d.settle(500)
    }

    private fun state(): JSONObject {
        // The server's state endpoint returns its whole store, and the store itself sits under the
        // state key.
        val c = URL("http://127.0.0.1:${TestHost.PORT}/__stub/state").openConnection() as HttpURLConnection
        return JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("state")
    }

    /**
     * first throws when the seed lacks this user, which fails the test with a clear cause.
     */
    private fun user(): JSONObject = objects(state().getJSONArray("users")).first { it.getString("id") == "u-1001" }

    private fun userLinks(): List<JSONObject> = objects(user().getJSONArray("providers"))

    /**
     * Only messages sent to this user count, sorted by id so the comparison does not depend on the
     * server's order.
     */
    private fun messageIds(): List<String> = objects(state().getJSONArray("messages")).filter { it.getString("toUserId") == "u-1001" }.map { it.getString("id") }.sorted()

    /**
     * Gives null once the message is gone, which the deletion checks rely on.
     */
    private fun message(id: String): JSONObject? = objects(state().getJSONArray("messages")).firstOrNull { it.getString("id") == id }

    private fun objects(a: JSONArray): List<JSONObject> = (0 until a.length()).map { a.getJSONObject(it) }
}
