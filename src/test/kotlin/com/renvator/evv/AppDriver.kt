package com.renvator.evv

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.junit4.ComposeTestRule
import com.renvator.evv.activities.SplashScreenActivity
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.TellusEnvironment
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.io.FileOutputStream

/**
 * Runs the app as a device would, from SplashScreenActivity, against the stand-in server: it starts
 * each activity the app starts, lets the main looper and the app's background work run, and reads
 * and presses what is on the screen.
 */
class AppDriver(private val compose: ComposeTestRule? = null) {
    val app get() = RuntimeEnvironment.getApplication()
    private val controllers = mutableListOf<ActivityController<out Activity>>()
    private var providersCreated = false

    /** The environment setting points the app at the stand-ins (the environment dialog's choice). */
    fun useStandIns(): AppDriver {
        freshProcess()
        TestHost.installUrlHandler()
        TestHost.startServer()
        Settings.shared(app).environment = TellusEnvironment.LOCAL.ordinal
        Configuration.updateEnvironment(app)
        return this
    }

    /**
     * A device runs each test's app in a fresh process; Robolectric keeps the app's classes from one
     * test to the next, so the singletons that hold the last test's account and settings are let go.
     */
    private fun freshProcess() {
        listOf("managers.AccountManager", "managers.Settings", "managers.LegacyEncryptManager").forEach {
            Class.forName("com.renvator.evv.$it").getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
        // the process lifecycle (lifecycle-process, set up once by androidx.startup) starts over with this test's application
        Class.forName("androidx.startup.AppInitializer").getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        (Class.forName("androidx.lifecycle.LifecycleDispatcher").getDeclaredField("initialized").apply { isAccessible = true }
            .get(null) as java.util.concurrent.atomic.AtomicBoolean).set(false)
        val process = androidx.lifecycle.ProcessLifecycleOwner.get()
        mapOf("startedCounter" to 0, "resumedCounter" to 0, "pauseSent" to true, "stopSent" to true).forEach { (field, value) ->
            process.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(process, value)
        }
        // the location check's last error, the queued submissions and the offline state of the last test
        fun field(cls: String, name: String) = Class.forName("com.renvator.evv.$cls").getDeclaredField(name).apply { isAccessible = true }
        field("utils.LocationVerifier", "currentException").set(null, null)
        listOf("PendingSubmissionManager", "PendingNoteSubmissionManager").forEach { field("managers.$it", "savedStates").set(null, null) }
        listOf("isOffline", "visitsServiceIsDown", "isOfflineByUser", "waitingForSync").forEach { field("managers.OfflineManager", it).set(null, false) }
        listOf("cachers", "cryptoCachers").forEach { (field("managers.OfflineManager", it).get(null) as MutableMap<*, *>).clear() }
    }

    fun start(intent: Intent = Intent(app, SplashScreenActivity::class.java)): AppDriver {
        if (!providersCreated) createProviders()
        launch(intent)
        return this
    }

    /** What the device does at process start and Robolectric does not: it creates the manifest's providers. */
    private fun createProviders() {
        providersCreated = true
        val info = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS)
        info.providers?.forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
    }

    /** Intents for other apps' screens (maps, dialer...): the device, not this app, opens them. */
    val otherApps = mutableListOf<Intent>()

    /** Who started each activity: it gets the result and comes back to the front when that one finishes. */
    private val startedBy = mutableMapOf<ActivityController<out Activity>, ActivityController<out Activity>>()

    private fun launch(intent: Intent) {
        if (intent.component == null) { otherApps += intent; return }
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        // as the system does: the activity in front pauses, the new one starts, the covered one stops
        val below = controllers.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }
        below?.let { moveTo(it, Lifecycle.State.STARTED) }
        val started = Robolectric.buildActivity(cls, intent).setup()
        controllers += started
        below?.let { startedBy[started] = it; moveTo(it, Lifecycle.State.CREATED) }
    }

    /**
     * What the system does when activities finish: they are destroyed, their result goes back to the
     * activity that started them, and the activity then in front comes back (restarts and resumes).
     */
    private fun finishActivities() {
        controllers.filter { it.get().isFinishing && !it.get().isDestroyed }.forEach { finished ->
            moveTo(finished, Lifecycle.State.STARTED)
            startedBy[finished]?.takeIf { !it.get().isDestroyed }?.let { caller ->
                val shadow = shadowOf(finished.get())
                try {
                    shadowOf(caller.get()).receiveResult(finished.get().intent, shadow.resultCode, shadow.resultIntent)
                } catch (e: NullPointerException) {
                    // not started for a result
                }
            }
            controllers.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }?.let { moveTo(it, Lifecycle.State.RESUMED) }
            moveTo(finished, Lifecycle.State.DESTROYED)
        }
    }

    /** The user leaves the app (home button): the activity in front pauses and stops. */
    fun pressHome(): AppDriver {
        controllers.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }?.let { it.userLeaving(); moveTo(it, Lifecycle.State.CREATED) }
        // the process lifecycle tells of the app in the background 700 ms after its last activity stopped
        return settle(1000)
    }

    /** The device turns: the activity in front is made again from the state it saved. */
    fun recreate(): AppDriver {
        controllers.last { !it.get().isFinishing && !it.get().isDestroyed }.recreate()
        return settle(500)
    }

    /** The user comes back to the app (recent apps): the activity in front restarts and resumes. */
    fun returnToApp(): AppDriver {
        controllers.lastOrNull { !it.get().isFinishing && !it.get().isDestroyed }?.let { moveTo(it, Lifecycle.State.RESUMED) }
        return settle(500)
    }

    private fun moveTo(c: ActivityController<out Activity>, state: Lifecycle.State) {
        fun now() = (c.get() as LifecycleOwner).lifecycle.currentState
        while (now() != state) when {
            now() == Lifecycle.State.RESUMED -> c.pause()
            now() == Lifecycle.State.STARTED && state == Lifecycle.State.RESUMED -> c.resume().topActivityResumed(true)
            now() == Lifecycle.State.STARTED -> c.stop()
            now() == Lifecycle.State.CREATED && state > Lifecycle.State.CREATED -> c.restart()
            now() == Lifecycle.State.CREATED -> c.destroy()
            else -> return
        }
    }

    /** The activity in front: the last started that has not finished. */
    val current: Activity
        get() = controllers.map { it.get() }.last { !it.isFinishing && !it.isDestroyed }

    /** Runs the app's work, starting the activities it starts, until [done] holds. */
    fun waitUntil(what: String = "the screen", timeoutMs: Long = 15_000, done: () -> Boolean = { false }): AppDriver {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val next = shadowOf(app).nextStartedActivity
            if (next != null) {
                launch(next); continue
            }
            finishActivities()
            if (done()) return this
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; on screen:\n${runCatching { screenText() }.getOrElse { "(no activity between screens)" }}")
            Thread.sleep(30)
            // the device's clock goes on as the host's does, so delayed work comes due
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(30))
        }
    }

    /** Lets the app settle for a while: what it loads and the screens it opens. */
    fun settle(ms: Long = 1500): AppDriver = try {
        waitUntil(timeoutMs = ms)
    } catch (e: IllegalStateException) {
        this
    }

    inline fun <reified T : Activity> waitFor(timeoutMs: Long = 15_000): T {
        waitUntil(T::class.java.simpleName, timeoutMs) { current is T }
        return current as T
    }

    fun waitForText(text: String, timeoutMs: Long = 15_000): AppDriver =
        waitUntil("\"$text\"", timeoutMs) { screenText().contains(text) }

    /** Presses the keypad keys (PIN screens) that carry these characters. */
    fun pressKeys(keys: String): AppDriver {
        keys.forEach { k -> views().first { it.tag == k.toString() && it.isShown }.performClick(); settle(100) }
        return settle(500)
    }

    /**
     * From the app's start: logs in on the login screen and creates the PIN [pin] when asked, which
     * leaves the dashboard in front.
     */
    fun signIn(user: String = "caregiver", password: String = "Care#2024", pin: String = "1234"): AppDriver {
        start().waitFor<com.renvator.evv.activities.LoginActivity>()
        type(R.id.login_username_input, user).type(R.id.login_password_input, password).click(R.id.login_button)
        waitUntil("the PIN or the dashboard") { current is com.renvator.evv.activities.CreatePinActivity || current is com.renvator.evv.activities.DashboardActivity }
        if (current is com.renvator.evv.activities.CreatePinActivity) {
            pressKeys(pin).pressKeys(pin)
        }
        waitFor<com.renvator.evv.activities.DashboardActivity>()
        return settle(1000)
    }

    fun <V : View> view(id: Int): V = current.findViewById<V>(id) ?: error("no view ${app.resources.getResourceEntryName(id)} on ${current.javaClass.simpleName}")

    fun click(id: Int): AppDriver {
        view<View>(id).performClick(); return settle(300)
    }

    fun type(id: Int, text: String): AppDriver {
        view<EditText>(id).setText(text); return this
    }

    /** Presses the view, or the Compose node, that shows [text]. */
    fun clickText(text: String): AppDriver {
        val v = views().firstOrNull { it is TextView && it.isShown && it.text.toString() == text }
        if (v != null) {
            var target: View? = v
            while (target != null && !target.isClickable) target = target.parent as? View
            (target ?: v).performClick()
        } else {
            compose ?: error("no \"$text\" on screen:\n${screenText()}")
            compose.onAllNodes(hasText(text), useUnmergedTree = true)[0].performClick()
        }
        return settle(300)
    }

    /** The views on screen: the activity's window and the dialogs shown over it (their own windows). */
    private fun views(): List<View> = (listOf(current.window.decorView) + shownDialogs().mapNotNull { it.window?.decorView }).flatMap { views(it) }

    /** [root] and all the views below it. */
    fun views(root: View): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

    /** The dialogs shown over the front activity (a dialog shown again counts once). */
    fun shownDialogs(): List<Dialog> =
        org.robolectric.shadows.ShadowDialog.getShownDialogs().distinct().filter { it.isShowing && it.ownerActivity === current }

    /** The texts the dialogs show, one a line. */
    fun dialogText(): String = shownDialogs().flatMap { views(it.window!!.decorView) }
        .filter { it is TextView && it.isShown }.joinToString("\n") { (it as TextView).text.toString() }

    fun waitForDialog(text: String): AppDriver =
        waitUntil("dialog \"$text\"; dialogs:\n${dialogText()}") { dialogText().contains(text) }

    /** Presses the view of a dialog that shows [text] (in any case, as buttons show it). */
    fun clickInDialog(text: String): AppDriver {
        val v = shownDialogs().flatMap { views(it.window!!.decorView) }
            .firstOrNull { it is TextView && it.isShown && it.text.toString().equals(text, ignoreCase = true) }
            ?: error("no \"$text\" in dialogs:\n${dialogText()}")
        v.performClick()
        return settle(300)
    }

    fun dismissDialogs(): AppDriver {
        shownDialogs().forEach { it.dismiss() }
        return settle(200)
    }

    /** The texts the screen shows, its views' and its Compose nodes', one a line. */
    fun screenText(): String {
        val texts = views().filter { it is TextView && it.isShown && it.text.isNotBlank() }
            .map { (it as TextView).let { t -> if (t is EditText) "[${t.text}]" else t.text.toString() } }
        val composed = compose?.let { rule ->
            try {
                rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { nodeTexts(it) }
            } catch (e: Throwable) {
                emptyList()
            }
        } ?: emptyList()
        return (texts + composed).joinToString("\n")
    }

    private fun nodeTexts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text)?.map { it.text } ?: emptyList()) +
            node.children.flatMap { nodeTexts(it) }

    fun screenshot(file: File): File {
        val root = current.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file
    }
}
