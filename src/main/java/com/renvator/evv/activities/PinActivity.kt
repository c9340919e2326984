/*
 * Locks the app behind a four-digit passcode, with an optional biometric unlock. Digit taps build
 * the entry in the view model's `pin` buffer, and `dotLayout` mirrors its length. When the fourth
 * digit arrives, `checkPin` runs after a short delay and compares the entry's `getMD5` hash
 * against `Settings.pin`. Repeated failures are counted in `Settings.pinAttempts` and set a
 * lockout end time in `newAttemptTime`, which `setStatus` reads on every resume. A passcode or
 * biometric success records `lastPin`, clears `pinScreenIsVisible` and finishes the activity.
 */
package com.renvator.evv.activities

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.biometric.BiometricPrompt
import androidx.lifecycle.ViewModelProvider
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.pin.BiometricUiHelper
import com.renvator.evv.utils.pin.BiometricUtil
import com.renvator.evv.utils.pin.DotLayout
import com.renvator.evv.utils.pin.NumericLayout
import com.renvator.evv.viewmodels.PinViewModel
import java.util.Calendar
import java.util.Date
import java.util.Timer
import java.util.TimerTask

class PinActivity : BaseActivity() {

    private lateinit var model: PinViewModel

    private lateinit var dotLayout: DotLayout
    private lateinit var numericLayout: NumericLayout
    private lateinit var textStatus: TextView
    private lateinit var buttonLoginAsNewUser: Button

    private lateinit var textBiometricDescription: TextView

    private var biometricUiHelper: BiometricUiHelper? = null

    private var changePinMode = false

    private var enableBiometric = false

    /**
     * True during the 300 ms delay between the fourth digit and `checkPin`, so taps in that window
     * cannot change the entry being checked.
     */
    private var checkPending = false

    private val callback = object : BiometricUiHelper.Callback {
        override fun onStatusTextChanged(message: CharSequence) {
            textStatus.text = message
            textBiometricDescription.text = message
        }

        override fun onAuthenticated(result: BiometricPrompt.AuthenticationResult) {
            // The result is true only when the prompt returned a cipher, an access token exists
            // and `encryptData` returns true. If either the cipher or the token is missing, the
            // elvis falls to false and the error box is shown.
            val encrypted = result.cryptoObject?.cipher?.let { cipher ->
                AccountManager.shared(this@PinActivity).accessToken?.let { token ->
                    BiometricUtil.encryptData(token, cipher, applicationContext)
                }
            } ?: false
            if (encrypted) {
                Settings.shared(this@PinActivity).sessionExpiredForBiometric = false
                authenticated()
            } else {
                MessageBox.showError(this@PinActivity, getString(R.string.biometric_error_use_passcode))
            }
        }

        override fun onError(message: CharSequence) {
            // Tell the user to unlock with the passcode instead.
            Toast.makeText(this@PinActivity, R.string.message_use_passcode_unlock, Toast.LENGTH_SHORT).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_pin)

        model = ViewModelProvider(this).get(PinViewModel::class.java)

        // In change-PIN mode the back button works, and a correct passcode returns `RESULT_OK` to
        // the caller.
        changePinMode = (intent.getBooleanExtra(REQUEST_CHANGE_PIN, false))

        dotLayout = findViewById(R.id.dotLayout)
        textBiometricDescription = findViewById(R.id.textBiometricDescription)
        textStatus = findViewById(R.id.textStatus)
        numericLayout = findViewById(R.id.numericLayout)
        buttonLoginAsNewUser = findViewById(R.id.buttonLoginAsNewUser)

        dotLayout.setLength(PIN_LENGTH)
        // The buffer lives in the view model, so this restores the filled dots after the activity
        // is recreated.
        dotLayout.setActiveLength(model.pin.length)

        // Writes the `changingUser` flag with `commit`, which is synchronous, before logging out.
        // It then restarts at the splash screen, and `finishAffinity` clears the rest of the task.
        buttonLoginAsNewUser.setOnClickListener {
            val sharedPref = getSharedPreferences(getString(R.string.preference_file_key), Activity.MODE_PRIVATE)
            val editor = sharedPref?.edit()
            editor?.putBoolean("changingUser", true)
            editor?.commit()

            AccountManager.shared(this).logout()
            finish()

            val splashScreenActivity = Intent(this, SplashScreenActivity::class.java)
            startActivity(splashScreenActivity)
            finishAffinity()
        }

        // Biometric unlock needs three things: the user setting, a biometric service and API 23 or
        // higher.
        enableBiometric =
            Settings.shared(this).useBiometric && BiometricUtil.hasBiometricService(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
        val cryptoObject = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) model.cryptoObject else null
        // Without a crypto object the helper stays null, so the `authenticate` call in `onResume`
        // does nothing.
        if (enableBiometric && cryptoObject != null) {
            biometricUiHelper = BiometricUiHelper(this, this, cryptoObject, callback)
        }
    }

    /**
     * When a lockout end time lies in the future, this shows when input resumes and disables the
     * keypad. A `Timer` fires at that time on its own thread and reattaches the click listener.
     * Otherwise it shows the normal prompt and attaches the listener at once.
     */
    private fun setStatus() {
        val settings = Settings.shared(this)
        // A `newAttemptTime` of 0 means no lockout was set.
        if (settings.newAttemptTime != 0L && settings.newAttemptTime > Date().time) {
            val attemptDate = Date(settings.newAttemptTime)
            // The 14th failure and every later one set a 24-hour lock, so the date is shown along
            // with the time.
            if (settings.pinAttempts >= 14) {
                val time = Utils.formatDate("h:mm a", attemptDate)
                val date = Utils.formatDate("MM/dd/yyyy", attemptDate)
                val status = String.format(getString(R.string.passcode_locked_until_future), time, date)
                textStatus.text = status
            } else {
                val time = Utils.formatDate("h:mm a", attemptDate)
                val status = String.format(getString(R.string.passcode_locked_until), time)
                textStatus.text = status
            }
            numericLayout.disableClick()
            Timer("EnableClickAgain", false).schedule(object : TimerTask() {
                override fun run() {
                    this@PinActivity.numericLayout.setOnNumberClickListener(object : NumericLayout.OnNumberClickListener {
                        override fun onClick(number: Char) {
                            handleNumberClick(number)
                        }
                    })
                }
            }, attemptDate)
        } else {
            textStatus.text = getString(R.string.message_enter_passcode)
            numericLayout.setOnNumberClickListener(object : NumericLayout.OnNumberClickListener {
                override fun onClick(number: Char) {
                    handleNumberClick(number)
                }
            })
        }
    }

    private fun authenticated() {
        Settings.shared(this).lastPin = (System.currentTimeMillis())
        Settings.shared(this).pinScreenIsVisible = false

        finish()
    }

    override fun onStop() {
        super.onStop()
        Settings.shared(this).pinScreenIsVisible = false
    }

    override fun shouldLock(): Boolean {
        return false
    }

    /**
     * `setStatus` runs on every resume, so a lockout that has ended is cleared when the user
     * returns. The prompt is offered only when an access token exists, because `onAuthenticated`
     * encrypts that token.
     */
    override fun onResume() {
        super.onResume()

        setStatus()
        if (enableBiometric && AccountManager.shared(this).accessToken != null) {
            biometricUiHelper?.authenticate(getString(R.string.message_use_passcode))
        }
    }

    /**
     * The character `'b'` removes the last digit. Digits beyond `PIN_LENGTH` are ignored.
     */
    fun handleNumberClick(number: Char) {
        if (checkPending) return
        val text = model.pin
        if (number == 'b') {
            if (text.length > 0) {
                text.setLength(text.length - 1)
            }
        } else if (text.length < PIN_LENGTH) {
            text.append(number)
        }

        dotLayout.setActiveLength(text.length)

        if (text.length == PIN_LENGTH) {
            checkPending = true
            // The delay lets the fourth dot show before the check clears or accepts the entry.
            Handler(Looper.getMainLooper()).postDelayed({ checkPending = false; checkPin() }, 300)
        }
    }

    private fun checkPin() {
        val settings = Settings.shared(this)

        // The counter goes up before the comparison. A match resets it to 0 below.
        settings.pinAttempts++
        val compareValue = settings.pin
        if (settings.getMD5(model.pin.toString()) != compareValue) {
            clearPin()

            if (settings.pinAttempts >= 5) {
                // Rounds the current time to the nearest whole minute, so the lockout end matches
                // the "h:mm a" display. For example, 10:15:42 becomes 10:16:00 and 10:15:20
                // becomes 10:15:00. A minute of 60 rolls into the next hour because `Calendar` is
                // lenient by default.
                val current = Calendar.getInstance()
                if (current.get(Calendar.SECOND) > 30) {
                    current.set(Calendar.MINUTE, current.get(Calendar.MINUTE) + 1)
                }
                current.set(Calendar.SECOND, 0)

                val currentTime = current.time.time
                // Failures five through thirteen lock for 1, 2, 5, 10, 15 and 30 minutes, then 1,
                // 3 and 12 hours. Any later failure locks for 24 hours. For example, a seventh
                // failure at 10:15:20 locks input until 10:20:00.
                when (settings.pinAttempts) {
                    5 -> {
                        settings.newAttemptTime = currentTime + 60 * 1000
                    }
                    6 -> {
                        settings.newAttemptTime = currentTime + 120 * 1000
                    }
                    7 -> {
                        settings.newAttemptTime = currentTime + 300 * 1000
                    }
                    8 -> {
                        settings.newAttemptTime = currentTime + 600 * 1000
                    }
                    9 -> {
                        settings.newAttemptTime = currentTime + 900 * 1000
                    }
                    10 -> {
                        settings.newAttemptTime = currentTime + 1800 * 1000
                    }
                    11 -> {
                        settings.newAttemptTime = currentTime + 3600 * 1000
                    }
                    12 -> {
                        settings.newAttemptTime = currentTime + 3 * 3600 * 1000
                    }
                    13 -> {
                        settings.newAttemptTime = currentTime + 12 * 3600 * 1000
                    }
                    else -> {
                        settings.newAttemptTime = currentTime + 24 * 3600 * 1000
                    }
                }

                // Shows the new lock message and disables the keypad right away.
                setStatus()
            }
        } else {
            // Reset security/timeout related settings
            settings.pinAttempts = 0
            settings.newAttemptTime = 0
            // A key that a new enrollment invalidated is replaced only after the passcode.
            if (enableBiometric && model.cryptoObject == null) BiometricUtil.deleteKey()

            // Only callers that opened the screen in change-PIN mode get a result.
            if (changePinMode) {
                // Set result to OK
                setResult(Activity.RESULT_OK)
            }

            authenticated()
        }
    }

    /**
     * Empties the shared buffer and the dots together, so the next entry starts from zero digits.
     */
    private fun clearPin() {
        model.pin.setLength(0)
        dotLayout.setActiveLength(0)

        Toast.makeText(this, R.string.message_confirm_passcode_mismatch, Toast.LENGTH_SHORT).show()
    }

    /**
     * Outside change-PIN mode, back presses are swallowed, so the lock screen cannot be dismissed
     * without unlocking.
     */
    override fun onBackPressed() {
        if (changePinMode) {
            super.onBackPressed()
        }
    }

    companion object {
        /**
         * Sets the dot count, the most digits accepted and the length that triggers `checkPin`.
         */
        private const val PIN_LENGTH = 4

        /**
         * Intent extra key that `onCreate` reads to turn on change-PIN mode.
         */
        const val REQUEST_CHANGE_PIN = "request-change-pin"
    }
}
