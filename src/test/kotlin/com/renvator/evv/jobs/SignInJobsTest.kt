/*
 * Runs the sign-in jobs end to end through AppDriver against the local server. Each test starts
 * from the fresh app state set up by useStandIns. It drives the screens with the driver's typing,
 * clicking and waiting, then checks both what the screen shows and what the server stored.
 * Expected texts come from the app's string resources through str. Server state is read and
 * changed with plain HttpURLConnection calls to TestHost.PORT. Helpers at the end play the
 * device's part of biometrics and the drawer.
 */
package com.renvator.evv.jobs

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvator.evv.AppDriver
import com.renvator.evv.R
import com.renvator.evv.TestHost
import com.renvator.evv.activities.CreatePinActivity
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.activities.LoginActivity
import com.renvator.evv.activities.PinActivity
import com.renvator.evv.activities.ReloginActivity
import com.renvator.evv.activities.SplashScreenActivity
import com.renvator.evv.fragments.ChangePasswordFragment
import com.renvator.evv.fragments.EditMyProfileFragment
import com.renvator.evv.fragments.ForgotPasswordFragment
import com.renvator.evv.fragments.ForgotUsernameFragment
import com.renvator.evv.fragments.RegistrationFragment
import com.renvator.evv.fragments.TermsOfUseFragment
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.TellusEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import android.hardware.biometrics.BiometricPrompt as SystemPrompt

/** Jobs 1 to 15 of JOBS.md: start and sign-in. */
@RunWith(RobolectricTestRunner::class)
class SignInJobsTest {
    /**
     * Handed to each driver so that screenText and clickText also see Compose content; it starts
     * no activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * A throwaway AppDriver supplies the application. The format arguments fill the string's
     * placeholders, such as the attempts-left count.
     */
    private fun str(id: Int, vararg args: Any): String = AppDriver().app.getString(id, *args)

    @Test fun `job 1 - start goes to login without a token, to the dashboard with one, handing on a notification's action`() {
        // signIn leaves the process signed in with PIN 1234, so the next start goes through the
        // PIN lock.
        val d = AppDriver(compose).useStandIns().signIn()
        // the notification's tap opens the app on the message, behind the PIN lock
        d.start(Intent(d.app, SplashScreenActivity::class.java).putExtra("action", "openMessage").putExtra("messageId", "502"))
        d.waitFor<PinActivity>()
        d.pressKeys("1234")
        val dashboard = d.waitFor<DashboardActivity>()
        // The messages tab being selected shows that the action was handed on through the splash
        // and the PIN screen.
        assertEquals(R.id.action_tab_messages, dashboard.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        d.waitForText("Reminder: the training session is later today at the office.")
    }

    @Test fun `job 1 - the invitation link links the agency it names`() {
        val d = AppDriver(compose).useStandIns().signIn()
        // The four-argument Intent sets both the deep link and SplashScreenActivity as its
        // component. AppDriver therefore launches it as one of the app's activities rather than
        // treating it as another app's intent.
        d.start(Intent(Intent.ACTION_VIEW, Uri.parse("com.renvator.evv://invitation?linkId=link-2002&providerName=Riverside%20Care%20Partners"),
            d.app, SplashScreenActivity::class.java))
        d.waitFor<PinActivity>()
        d.pressKeys("1234").waitFor<DashboardActivity>()
        d.waitForDialog(str(R.string.message_provider_invitation_success_format, "Riverside Care Partners"))
        // optBoolean gives false for a missing field, so this holds only once the server has
        // marked the link active.
        assertEquals(true, link("u-1001", "link-2002").optBoolean("active"))
    }

    @Test fun `job 2 - log in with username and password, errors first`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        // type only sets the text and does not wait. Each check after a click waits for its dialog
        // and dismisses it, so the next step starts with no dialog over the form.
        d.type(R.id.login_username_input, "").type(R.id.login_password_input, "x").click(R.id.login_button)
        d.waitForDialog(str(R.string.resetpassword_empty_contact)).dismissDialogs()
        d.type(R.id.login_username_input, "caregiver").type(R.id.login_password_input, "").click(R.id.login_button)
        d.waitForDialog(str(R.string.login_empty_password)).dismissDialogs()
        d.type(R.id.login_password_input, "wrong-one").click(R.id.login_button)
        // After the first wrong password, the message reports 4 attempts left.
        d.waitForDialog(str(R.string.message_username_or_password_incorrect_attempts, 4)).dismissDialogs()
        d.type(R.id.login_password_input, "Care#2024").click(R.id.login_button)
        d.waitFor<CreatePinActivity>()
    }

    @Test fun `job 2 - five wrong passwords lock the account`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        // Four wrong passwords produce the messages for 4, 3, 2 and 1 attempts left; the fifth
        // one, below, disables the account.
        for (left in 4 downTo 1) {
            d.type(R.id.login_username_input, "caregiver").type(R.id.login_password_input, "wrong-$left").click(R.id.login_button)
            d.waitForDialog(str(R.string.message_username_or_password_incorrect_attempts, left)).dismissDialogs()
        }
        d.type(R.id.login_password_input, "wrong-0").click(R.id.login_button)
        d.waitForDialog(str(R.string.message_account_disabled)).dismissDialogs()
        // locked: the right password is refused too
        d.type(R.id.login_password_input, "Care#2024").click(R.id.login_button).settle(2000)
        assertTrue(d.current is LoginActivity)
    }

    @Test fun `job 3 - log in with biometrics and the saved token`() {
        // the device has a fingerprint sensor with a finger enrolled
        Shadow.extract<ShadowBiometricManager>(AppDriver().app.getSystemService(android.hardware.biometrics.BiometricManager::class.java)).setCanAuthenticate(true)
        val d = AppDriver(compose).useStandIns().signIn()
        // biometrics are on unless switched off in the menu: the next unlock asks for the finger,
        // which saves the token encrypted
        d.pressHome().returnToApp().waitFor<PinActivity>()
        d.hostAuthenticatesFinger().waitFor<DashboardActivity>()
        // after a password change the login screen offers the finger
        d.clickMenu(str(R.string.title_change_password)).waitFor<ChangePasswordFragment.WrapperActivity>()
        // The password change ends at the login screen, where the biometric button is checked
        // next.
        d.type(R.id.textOldPassword, "Care#2024").type(R.id.textNewPassword, "Care#2025!").type(R.id.textConfirmPassword, "Care#2025!")
            .click(R.id.buttonChangePassword).waitFor<LoginActivity>()
        assertTrue(d.view<View>(R.id.buttonLoginWithBiometric).isShown)
        d.click(R.id.buttonLoginWithBiometric).hostAuthenticatesFinger().waitFor<DashboardActivity>()
        // The dashboard's greeting confirms that the finger brought back the same account.
        d.waitForText("Welcome, Casey")
    }

    @Test fun `job 4 - forgot password sends a temporary one`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        d.click(R.id.login_passwordhelp_button).waitFor<ForgotPasswordFragment.WrapperActivity>()
        d.type(R.id.passwordhelp_uep_input, "casey.rivera@example.com").click(R.id.passwordhelp_resetpassword_button)
        d.waitForDialog(str(R.string.simple_reset_message))
        // The server state records the reset as the user's first required action, EVV_ACTION.
        assertEquals("EVV_ACTION", user("u-1001").getJSONArray("requiredActions").getString(0))
        // clickInDialog ignores case, so the OK string matches however the button styles its text.
        d.clickInDialog(str(R.string.action_ok)).waitFor<LoginActivity>()
    }

    @Test fun `job 5 - forgot username sends it to the contact`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        d.click(R.id.login_forgotusername_button).waitFor<ForgotUsernameFragment.WrapperActivity>()
        d.type(R.id.forgotusername_ep_input, "2175550101").click(R.id.forgotusername_retrieveusername_button)
        d.waitForDialog(str(R.string.retrieve_username_by_email_or_phone_message))
        // The outbox holds each mail the local server sent, with its recipient and text.
        assertTrue(outbox().any { it.getString("to") == "casey.rivera@example.com" && it.getString("text") == "username reminder: caregiver" })
        d.clickInDialog(str(R.string.action_ok)).waitFor<LoginActivity>()
    }

    @Test fun `job 6 - a temporary password must be changed after login`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        changeTemporaryPassword(d)
        // Back on the login screen, the password field has been cleared.
        assertEquals("", d.view<EditText>(R.id.login_password_input).text.toString())
        // the change is asked for once: not again when the screen is made again
        assertTrue(d.recreate().current is LoginActivity)
        // After the change, the server lists no required action for this user.
        assertEquals(0, user("u-1002").getJSONArray("requiredActions").length())
        // the new password signs in: on to the terms of use
        d.type(R.id.login_password_input, "Hired#2025").click(R.id.login_button)
        // Signing in with the new password leads to the terms of use before the PIN.
        d.waitFor<TermsOfUseFragment.WrapperActivity>()
    }

    @Test fun `job 7 - a profile without a phone number is completed after login`() {
        val d = AppDriver(compose).useStandIns()
        // Clears the phone number on the server before the app starts, so the account signs in
        // without one.
        patchUser("caregiver", "Care#2024", "u-1001", JSONObject().put("phoneNumber", ""))
        d.start().waitFor<LoginActivity>()
        d.type(R.id.login_username_input, "caregiver").type(R.id.login_password_input, "Care#2024").click(R.id.login_button)
        d.waitFor<EditMyProfileFragment.WrapperActivity>()
        // The job title text shows the profile form has loaded its data before the phone is typed.
        d.waitForText("Personal Care Aide")
        d.type(R.id.textPhone, "2175550199").click(R.id.buttonSave)
        d.waitFor<CreatePinActivity>()
        assertEquals("2175550199", user("u-1001").getString("phoneNumber"))
        // The app's pending flag for the profile step is cleared once the save has gone through.
        assertTrue(!Settings.shared(d.app).pendingEditProfile)
    }

    @Test fun `job 8 - accept the terms of use after login`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        changeTemporaryPassword(d)
        d.type(R.id.login_password_input, "Hired#2025").click(R.id.login_button)
        d.waitFor<TermsOfUseFragment.WrapperActivity>()
        val web = d.view<WebView>(R.id.web_view_terms_of_use)
        // The shadow WebView records the last loadDataWithBaseURL call; a non-null value means the
        // terms' content was handed to the view.
        d.waitUntil("the terms") { shadowOf(web).lastLoadDataWithBaseURL != null }
        // the device's web view tells the page has loaded
        shadowOf(web).webViewClient.onPageFinished(web, null)
        d.settle(500)
        // The checkbox is ticked before accept. On success, PIN creation follows and the server
        // records the acceptance.
        d.click(R.id.checkbox_terms).click(R.id.button_accept)
        d.waitFor<CreatePinActivity>()
        assertTrue(user("u-1002").getBoolean("acceptedTerms"))
    }

    @Test fun `job 9 - seven taps on the version pick the environment`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        // Seven clicks in a row, with no looper run between them, before the dialog is looked for.
        repeat(7) { d.view<View>(R.id.login_environment_button).performClick() }
        d.settle(300)
        // The environment dialog is the shown AlertDialog that has a list view.
        val list = d.shownDialogs().filterIsInstance<AlertDialog>().first { it.listView != null }.listView
        val dev = (0 until list.adapter.count).first { list.adapter.getItem(it) == "DEV" }
        // performItemClick with the adapter's own view of the row runs the list's item listener as
        // a tap would.
        list.performItemClick(list.adapter.getView(dev, null, list), dev, dev.toLong())
        d.settle(300)
        // The restart button sits in a dialog shown after the choice; firstNotNullOf takes the
        // dialog that contains it.
        d.shownDialogs().firstNotNullOf { it.findViewById<View>(R.id.environment_restart_button) }.performClick()
        // the app restarts (exits its process) 100 ms later: the test ends before
        shadowOf(Looper.getMainLooper().queue).reset()
        assertEquals(TellusEnvironment.DEV.ordinal, Settings.shared(d.app).environment)
        // The version label now carries the chosen environment's suffix.
        assertTrue(d.view<TextView>(R.id.login_environment_button).text.contains("(dev)"))
    }

    @Test fun `job 10 - create the app PIN, entered twice`() {
        val d = AppDriver(compose).useStandIns().start()
        d.waitFor<LoginActivity>()
        d.type(R.id.login_username_input, "caregiver").type(R.id.login_password_input, "Care#2024").click(R.id.login_button)
        d.waitFor<CreatePinActivity>()
        d.waitForText(str(R.string.message_create_passcode))
        // After the first entry the screen asks for confirmation. A different second entry sends
        // it back to creating the PIN.
        d.pressKeys("1234").waitForText(str(R.string.message_confirm_passcode))
        d.pressKeys("4321").waitForText(str(R.string.message_create_passcode))
        assertEquals(str(R.string.message_confirm_passcode_mismatch), ShadowToast.getTextOfLatestToast())
        d.pressKeys("2580").pressKeys("2580").waitFor<DashboardActivity>()
        // The stored pin equals what Settings.getMD5 returns for the chosen PIN.
        assertEquals(Settings.shared(d.app).getMD5("2580"), Settings.shared(d.app).pin)
    }

    @Test fun `job 11 - unlock with the PIN after the app was in the background`() {
        val d = AppDriver(compose).useStandIns().signIn()
        d.pressHome().returnToApp().waitFor<PinActivity>()
        // a fifth tap while the PIN is checked counts no second attempt
        d.pressKeys("99999")
        assertEquals(str(R.string.message_confirm_passcode_mismatch), ShadowToast.getTextOfLatestToast())
        // The five taps count as only one failed attempt.
        assertEquals(1, Settings.shared(d.app).pinAttempts)
        assertTrue(d.current is PinActivity)
        d.pressKeys("1234").waitFor<DashboardActivity>()
    }

    @Test fun `job 11 - five wrong PINs lock the keypad, also when the app is opened again`() {
        val d = AppDriver(compose).useStandIns().signIn()
        // start() on a signed-in process opens at the PIN lock.
        d.start().waitFor<PinActivity>()
        // Five wrong PINs in a row reach the lockout; each pressKeys call settles after its keys.
        repeat(5) { d.pressKeys("9999") }
        d.waitForText("Too many attempts. Try again at")
        // The right PIN is now ignored, and the PIN screen stays in front.
        d.pressKeys("1234")
        assertTrue(d.current is PinActivity)
        // Starting the app again shows the lockout still in force, so it outlives the activity.
        d.start().waitFor<PinActivity>()
        d.waitForText("Too many attempts. Try again at")
    }

    @Test fun `job 12 - an expired session asks to sign in again`() {
        val d = AppDriver(compose).useStandIns().signIn()
        // Asks the local server to expire the tokens it issued, with refresh=true in the query.
        stub("POST", "__stub/expire-tokens?refresh=true")
        // the next request meets the expired session
        d.click(R.id.action_tab_patient)
        d.waitForDialog(str(R.string.session_expired_message))
        // OK leads to the relogin screen, where the same credentials bring back the dashboard with
        // no PIN step.
        d.clickInDialog(str(R.string.action_ok)).waitFor<ReloginActivity>()
        d.type(R.id.login_username_input, "caregiver").type(R.id.login_password_input, "Care#2024").click(R.id.login_button)
        d.waitFor<DashboardActivity>()
        d.waitForText("Welcome, Casey")
    }

    /** Nothing in the login screen names the registration: its screen is opened by its own intent. */
    @Test fun `job 13 - register a new user`() {
        // The intent uses a separate AppDriver's app because d is not yet assigned inside its own
        // initializer.
        val d = AppDriver(compose).useStandIns().start(Intent(AppDriver().app, RegistrationFragment.WrapperActivity::class.java))
        d.waitFor<RegistrationFragment.WrapperActivity>()
        // The job title text appears once the form has loaded the user types.
        d.waitForText("Personal Care Aide")
        d.type(R.id.registration_username_input, "jamie").type(R.id.registration_firstname_input, "Jamie")
            .type(R.id.registration_lastname_input, "Smith").type(R.id.registration_email_input, "jamie.smith@example.com")
            .type(R.id.registration_phonenumber_input, "2175550177").click(R.id.registration_submit_button)
        d.waitForDialog(str(R.string.alert_registration_success))
        // The users are listed under state in the server's state response.
        val users = JSONObject(stub("GET", "__stub/state")).getJSONObject("state").getJSONArray("users")
        val jamie = (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("username") == "jamie" }
        assertEquals("jamie.smith@example.com", jamie.getString("email"))
        // The new user is stored with the type code PCA.
        assertEquals("PCA", jamie.getString("type"))
    }

    @Test fun `job 14 - log out`() {
        val d = AppDriver(compose).useStandIns().signIn()
        d.clickMenu(str(R.string.text_logout))
        // Logout asks for confirmation. After yes, the login screen is in front and AccountManager
        // reports no login.
        d.clickInDialog(str(R.string.action_yes)).waitFor<LoginActivity>()
        assertTrue(!AccountManager.shared(d.app).hasLoggedIn())
        // the app opened again starts at the login
        d.start().waitFor<LoginActivity>()
    }

    @Test fun `job 15 - switch the language`() {
        val d = AppDriver(compose).useStandIns().signIn()
        // Kept so the old dashboard can be told apart from the one the restart makes.
        val before = d.current
        d.clickMenu(str(R.string.menu_my_language))
        // The language menu opens a PopupWindow, reached through the application's shadow as the
        // latest one shown.
        shadowOf(d.app).latestPopupWindow.contentView.findViewById<View>(R.id.layoutSpanish).performClick()
        d.settle(300).clickInDialog(str(R.string.action_restart))
        // !== compares instances, so the wait ends only on a new DashboardActivity made by the
        // restart.
        d.waitUntil("the dashboard in Spanish") { d.current is DashboardActivity && d.current !== before }
        assertEquals("es", d.current.resources.configuration.locales[0].language)
        assertEquals("Mensajes", d.view<BottomNavigationView>(R.id.bottom_navigation).menu.findItem(R.id.action_tab_messages).title.toString())
        assertEquals("es", Settings.shared(d.app).locale?.language)
        // The choice is also stored on the server as the user's LANGUAGE configuration.
        val language = user("u-1001").getJSONArray("configurations").let { c -> (0 until c.length()).map { c.getJSONObject(it) } }
            .first { it.getString("name") == "LANGUAGE" }
        assertEquals("es", language.getString("value"))
    }

    // ---------------------------------------------------------------- helpers

    private fun AppDriver.openDrawer(): AppDriver {
        // Presses the visits_menu view of the activity in front.
        current.findViewById<View>(R.id.visits_menu).performClick()
        // the drawer slides in over frames the device draws and Robolectric does not: it ends open
        val drawer = current.findViewById<DrawerLayout>(R.id.drawer_layout)
        // openDrawer with animate false opens the drawer at once, and only if the click left it
        // closed.
        if (!drawer.isDrawerOpen(GravityCompat.START)) drawer.openDrawer(GravityCompat.START, false)
        return settle(500)
    }

    /** Opens the side menu, scrolls it to the row that shows [text] and presses it. */
    private fun AppDriver.clickMenu(text: String): AppDriver {
        openDrawer()
        val list = views(current.findViewById(R.id.menuContainer)).filterIsInstance<RecyclerView>().first()
        // Scrolls one row at a time, at most once per item, and stops as soon as a screen line
        // equals the text exactly. If no row ever shows it, clickText's own search decides.
        for (position in 0 until list.adapter!!.itemCount) {
            if (screenText().lines().contains(text)) break
            list.scrollToPosition(position)
            settle(200)
        }
        return clickText(text)
    }

    /**
     * The device's part of a biometric prompt: the finger is recognised, and the system hands the
     * prompt's crypto object back, its cipher unlocked (Robolectric's ShadowBiometricPrompt hands
     * back none).
     */
    private fun AppDriver.hostAuthenticatesFinger(): AppDriver {
        // Waits until the app has shown a prompt to the shadow.
        waitUntil("the biometric prompt") { ShadowBiometricPrompt.getCurrentPrompt() != null }
        // The androidx prompt keeps its CryptoObject in BiometricViewModel, so getCryptoObject is
        // called by reflection on the activity's instance.
        val crypto = ReflectionHelpers.callInstanceMethod<BiometricPrompt.CryptoObject>(
            ViewModelProvider(current as FragmentActivity)[BiometricViewModel::class.java], "getCryptoObject")
        val session = ReflectionHelpers.getStaticField<Any>(ShadowBiometricPrompt::class.java, "currentAuthenticateSession")
        val callback = ReflectionHelpers.getField<SystemPrompt.AuthenticationCallback>(session, "callback")
        // AuthenticationResult has no public constructor. It is built by reflection from the same
        // cipher, wrapped in a framework CryptoObject, plus the biometric result type. The !!
        // requires the prompt to have used a cipher.
        val result = ReflectionHelpers.callConstructor(SystemPrompt.AuthenticationResult::class.java,
            ClassParameter.from(SystemPrompt.CryptoObject::class.java, SystemPrompt.CryptoObject(crypto.cipher!!)),
            ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC))
        ReflectionHelpers.setStaticField(ShadowBiometricPrompt::class.java, "currentAuthenticateSession", null)
        // Calling success on the framework callback plays the recognised finger.
        callback.onAuthenticationSucceeded(result)
        return settle(1000)
    }

    /** newhire signs in with the temporary password and is made to change it. */
    private fun changeTemporaryPassword(d: AppDriver) {
        // The temporary password leads to the change-password screen; only the new and confirm
        // fields are filled here.
        d.type(R.id.login_username_input, "newhire").type(R.id.login_password_input, "Temp#1234").click(R.id.login_button)
        d.waitFor<ChangePasswordFragment.WrapperActivity>()
        d.type(R.id.textNewPassword, "Hired#2025").type(R.id.textConfirmPassword, "Hired#2025").click(R.id.buttonChangePassword)
        d.waitFor<LoginActivity>()
    }

    /** The mails the stand-in sent. */
    private fun outbox(): List<JSONObject> =
        JSONObject(stub("GET", "__stub/state")).getJSONArray("outbox").let { o -> (0 until o.length()).map { o.getJSONObject(it) } }

    /** Changes a user on the stand-in through its own API, as another device of the user would. */
    private fun patchUser(username: String, password: String, id: String, body: JSONObject) {
        // The password grant asks the OpenID Connect token endpoint for an access token. Only the
        // password is URL-encoded, so the username must be form-safe.
        val form = "grant_type=password&client_id=mobile-local&username=$username&password=" + URLEncoder.encode(password, "UTF-8")
        val token = JSONObject(http("POST", "auth/realms/evv-local/protocol/openid-connect/token", form, "application/x-www-form-urlencoded"))
            .getString("access_token")
        // The token from that grant authorizes the PATCH as a bearer token.
        http("PATCH", "users/$id", body.toString(), "application/json", token)
    }

    /**
     * POST sends an empty body, so the connection opens output and writes zero bytes; other
     * methods send no body.
     */
    private fun stub(method: String, path: String): String = http(method, path, if (method == "POST") "" else null)

    private fun http(method: String, path: String, body: String?, type: String? = null, token: String? = null): String {
        val c = URL("http://127.0.0.1:${TestHost.PORT}/$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        type?.let { c.setRequestProperty("Content-Type", it) }
        token?.let { c.setRequestProperty("Authorization", "Bearer $it") }
        if (body != null) {
            c.doOutput = true
            c.outputStream.use { it.write(body.toByteArray()) }
        }
        // For an answer of 400 or above, getInputStream throws, so these helpers fail the test on
        // an error status.
        return c.inputStream.bufferedReader().readText()
    }

    private fun user(id: String): JSONObject {
        val users = JSONObject(stub("GET", "__stub/state")).getJSONObject("state").getJSONArray("users")
        // first throws when no user has this id.
        return (0 until users.length()).map { users.getJSONObject(it) }.first { it.getString("id") == id }
    }

    private fun link(userId: String, linkId: String): JSONObject {
        val links = user(userId).getJSONArray("providers")
        // Each entry in the user's providers array is matched by its linkId.
        return (0 until links.length()).map { links.getJSONObject(it) }.first { it.getString("linkId") == linkId }
    }
}
