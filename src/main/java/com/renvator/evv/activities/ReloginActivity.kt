/*
 * Reuses the login screen, and after the base setup shows the forgot-password and forgot-username
 * buttons and makes the environment button clickable.
 */
package com.renvator.evv.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.renvator.evv.R

class ReloginActivity : LoginActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        buttonForgotPassword.visibility = View.VISIBLE
        buttonForgotUsername.visibility = View.VISIBLE
        (findViewById<TextView>(R.id.login_environment_button)).isClickable = true
    }
}
