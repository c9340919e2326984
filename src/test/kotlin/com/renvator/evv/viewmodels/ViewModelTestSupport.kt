package com.renvator.evv.viewmodels

import android.app.Application
import android.os.Looper
import androidx.lifecycle.LiveData
import com.renvator.evv.Configuration
import com.renvator.evv.TestHost
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.TellusEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

/**
 * The view models talk to the stand-in server in stubs/ (TestHost) as the LOCAL environment, and
 * publish on the main looper, which [waitFor] runs.
 */
object ViewModelTestSupport {
    val context: Application get() = RuntimeEnvironment.getApplication()

    /** Points the app at the stand-in server, with its seed state loaded afresh. */
    fun useStubServer() {
        TestHost.installUrlHandler()
        val reset = URL("http://127.0.0.1:${TestHost.PORT}/__stub/reset").openConnection() as HttpURLConnection
        reset.requestMethod = "POST"
        reset.responseCode
        reset.disconnect()
        Settings.shared(context).environment = TellusEnvironment.LOCAL.ordinal
        Configuration.updateEnvironment(context)
        GATracker.create(context)
    }

    /** Signs the seed's caregiver in, as the login screen leaves the account. */
    fun signIn() = runBlocking {
        val token = Cloud2.login("caregiver", "Care#2024")
        val details = Cloud2.userInfo(token.credentials)
        details.user.providers = details.providers
        AccountManager.shared(context).setAccount(details.user, token.credentials)
    }

    fun visit(id: String): Visit = runBlocking { Cloud2.VisitRepository.getVisit(context, id) }

    /** Counts every value set on [data], so a one-off event can be seen even when it carries null. */
    fun <T> count(data: LiveData<T>): () -> Int {
        var n = 0
        data.observeForever { n++ }
        return { n }
    }

    /** Runs the main looper until [done] holds; [step] runs each round (for example to feed a location). */
    fun waitFor(what: String, seconds: Int = 30, step: () -> Unit = {}, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            step()
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out waiting for $what")
    }
}
