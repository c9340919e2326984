/*
 * Collects a new PIN of PIN_LENGTH digits twice from the numeric keypad and shows progress as
 * filled dots. On a matching second entry it saves the PIN to Settings and finishes with
 * RESULT_OK. The digits typed so far, the first entry and the checking flag live in
 * CreatePinViewModel, so they outlast activity recreation. Each key goes to handleNumberClick; a
 * full PIN schedules checkPin, which then calls nextPin, saves, or calls clearPin.
 */
package com.renvator.evv.activities

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.renvator.core.kotlin.maxString
import com.renvator.evv.R
import com.renvator.evv.managers.Settings
import com.renvator.evv.utils.pin.DotLayout
import com.renvator.evv.utils.pin.NumericLayout
import com.renvator.evv.viewmodels.CreatePinViewModel
import java.util.Date

/**
 *  This exists to create the initial PIN for the app
 */
class CreatePinActivity: BaseActivity() {

    companion object {
        const val PIN_LENGTH = 4
    }

    override fun shouldLock(): Boolean {
        return false
    }

    private lateinit var model: CreatePinViewModel
    private lateinit var dotLayout: DotLayout
    private lateinit var numericLayout: NumericLayout
    private lateinit var textStatus: TextView

    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)

        model = ViewModelProvider(this).get(CreatePinViewModel::class.java)

        dotLayout = findViewById(R.id.dotLayout)
        numericLayout = findViewById(R.id.numericLayout)
        textStatus = findViewById(R.id.textStatus)

        dotLayout.setLength(PIN_LENGTH)
        // The view model may already hold digits after recreation, so the dots are restored from
        // it rather than starting at zero.
        dotLayout.setActiveLength(model.pin.length)
        numericLayout.setOnNumberClickListener { char ->
            handleNumberClick(char)
        }
        textStatus.setText(R.string.message_create_passcode)
    }

    private fun handleNumberClick(number: Char) {
        // Input is ignored while a check is pending, so keys pressed during the 300 ms delay
        // cannot change the completed PIN.
        if (model.pinIsChecking) {
            return
        } else if (number == 'b') {
            if (model.pin.length > 0) {
                model.pin.setLength(model.pin.length - 1)
            }
        } else {
            // Digits beyond PIN_LENGTH are dropped.
            if (model.pin.length < PIN_LENGTH) {
                model.pin.append(number)
            }
        }
        dotLayout.setActiveLength(model.pin.length)
        // Once the last digit lands, the check runs after 300 ms so the final dot is drawn before
        // the dots reset.
        if (model.pin.length == PIN_LENGTH) {
            model.pinIsChecking = true
            handler.postDelayed({
                checkPin()
            }, 300)
        }
    }

    private fun checkPin() {
        // The flag is cleared first, so input resumes whatever the outcome.
        model.pinIsChecking = false
        // An empty firstPin means this is the first entry; typing 1234 stores "1234" and asks the
        // user to confirm it.
        if (TextUtils.isEmpty(model.firstPin)) {
            model.firstPin = model.pin.toString().maxString(PIN_LENGTH)
            nextPin()
        } else if(model.pin.toString().maxString(PIN_LENGTH) == model.firstPin) {
            setResult(Activity.RESULT_OK)

            val settings = Settings.shared(this)
            settings.pin = model.firstPin
            // Stores the current time in epoch milliseconds.
            settings.lastPin = Date().time
            settings.hasPromptToCreatePin = true
            settings.pinRecentlyCreated = true

            finish()
        } else {
            // On a mismatch the first entry is discarded as well, so the user starts over from the
            // create step.
            model.firstPin = null
            Toast.makeText(this, R.string.message_confirm_passcode_mismatch, Toast.LENGTH_SHORT).show()
            clearPin()
        }
    }

    private fun nextPin() {
        model.pin.setLength(0)
        dotLayout.setActiveLength(0)
        textStatus.setText(R.string.message_confirm_passcode)
    }

    private fun clearPin() {
        model.pin.setLength(0)
        dotLayout.setActiveLength(0)
        textStatus.setText(R.string.message_create_passcode)
    }

}
