/*
 * Drives the app's dialog helpers on a Robolectric activity and checks the fragment manager
 * afterwards: which dialogs outlive a recreation, that a two-option dialog reports its dismissal,
 * and how often a repeated message appears.
 */
package com.renvator.evv.utils

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/** The app's dialogs: the message throttle, their callbacks, and what is left of them when the screen is made again. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class DialogRulesTest {
    private val screen: ActivityController<AppCompatActivity> = Robolectric.buildActivity(AppCompatActivity::class.java).setup()

    /**
     * Idles the main looper first, so committed dialog transactions and dismiss callbacks have run
     * before the fragments are read.
     */
    private fun dialogs(): List<DialogFragment> {
        shadowOf(Looper.getMainLooper()).idle()
        return screen.get().supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
    }

    @Test
    fun aDialogMadeAgainWithoutItsActionsClosesItself() {
        MessageBox.show(screen.get(), "Saved")
        MessageBox.showConfirm(screen.get(), "Delete the note?", positiveOnClickListener = { _, _ -> })
        MessageBox.showWithOptions(screen.get(), "Keep the changes?", positiveOnClickListener = { _, _ -> })
        LocationVerifier.showErrorGettingCoordinatesDialog(screen.get(), {}, {})
        // Each helper adds its own dialog fragment, so four are present before the activity is
        // recreated.
        assertEquals(4, dialogs().size)
        screen.recreate()
        // only the message without an action is still shown
        val left = dialogs()
        assertEquals(listOf(MessageBox.MessageDialog::class.java), left.map { it.javaClass })
        assertTrue(left[0].dialog!!.isShowing)
    }

    @Test
    fun aTwoOptionDialogTellsItsCallerWhenItCloses() {
        var dismissed = 0
        MessageBox.showWithOptions(screen.get(), "Undo the start?", positiveOnClickListener = { _, _ -> }, onDismiss = { dismissed++ })
        (dialogs().single().dialog as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Runs the queued dismissal, so onDismiss has fired by the time the counter is checked.
        dialogs()
        assertEquals(1, dismissed)
    }

    @Test
    fun aRepeatedMessageIsShownAgainTwoSecondsAfterItWasLastShown() {
        MessageBox.show(screen.get(), "No connection")
        Thread.sleep(1500)
        MessageBox.show(screen.get(), "No connection")
        Thread.sleep(1500)
        MessageBox.show(screen.get(), "No connection")
        // The calls come at 0, 1.5 and 3 seconds. The second is within two seconds of the first
        // and is dropped. The third is 3 seconds after the last one shown, so two dialogs result.
        // Had the gap been measured from the dropped call (1.5 seconds), the third would have been
        // dropped too.
        assertEquals(2, dialogs().size)
    }
}
