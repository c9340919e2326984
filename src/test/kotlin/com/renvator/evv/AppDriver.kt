package com.renvator.evv

import android.app.Activity
import android.content.ContentProvider
import android.content.pm.PackageManager
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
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
        TestHost.installUrlHandler()
        TestHost.startServer()
        Settings.shared(app).environment = TellusEnvironment.LOCAL.ordinal
        Configuration.updateEnvironment(app)
        return this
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

    private fun launch(intent: Intent) {
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        controllers += Robolectric.buildActivity(cls, intent).setup()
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
            if (done()) return this
            if (System.currentTimeMillis() > end) error("timed out waiting for $what; on screen:\n${screenText()}")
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

    private fun views(root: View = current.window.decorView): List<View> =
        if (root is ViewGroup) listOf(root) + (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else listOf(root)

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
