/*
 * Lets the user enter an email address or phone number, checks it, and asks the view model to look
 * up the username. A text watcher keeps the retrieve button enabled only while the field has text.
 * A click closes the keyboard and runs validateInput, which shows a warning message box and stops
 * when the input fails. When the model's retrieveUsernameAction emits, a neutral dialog appears,
 * and its button finishes the hosting activity. The nested WrapperActivity is the activity that
 * hosts this screen.
 */
package com.renvator.evv.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentWrapperActivity
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.ForgotUsernameViewModel

class ForgotUsernameFragment : BaseFragment() {

    private lateinit var model: ForgotUsernameViewModel

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        // The model is lateinit, so it must be set here, before the observers below and the click
        // handler in onViewCreated use it.
        model = getViewModel(this, ForgotUsernameViewModel::class.java)
        observeViewModel(model)

        model.retrieveUsernameAction.observe(viewLifecycleOwner) {
            showDialogNeutral(
                message = R.string.retrieve_username_by_email_or_phone_message,
                title = R.string.forgot_username
            ) { activity?.finish() }
        }

        hideActionBar(requireActivity() as AppCompatActivity)
        return inflater.inflate(R.layout.fragment_forgot_username, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val textContact = view.findViewById<TextView>(R.id.forgotusername_ep_input)
        val buttonRetrieveUsername = view.findViewById<Button>(R.id.forgotusername_retrieveusername_button)

        textContact.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                // Nothing happem
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // The button is enabled for any length above zero, including whitespace only;
                // deleting the last character disables it again.
                buttonRetrieveUsername.isEnabled = !(s == null || s.length == 0)
            }

            override fun afterTextChanged(s: Editable?) {
                // Nothing happem
            }
        })

        buttonRetrieveUsername.setOnClickListener {
            it.closeKeyboard()
            val contact = textContact.text.toString()
            // validateInput has already shown a warning when it returns false, so nothing further
            // is needed on that path.
            if(validateInput(contact)) {
                model.retrieveUsername(applicationContext, contact)
            }
        }

        val buttonGoBack = view.findViewById<Button>(R.id.buttonReturnToLogin)
        buttonGoBack.setOnClickListener {
            activity?.finish()
        }
    }

    /**
     * Returns true only for an email match or a phone match of exactly 10 characters; for example
     * "5551234567" passes, while "555-123-4567" fails the length check.
     */
    private fun validateInput(contact: String) : Boolean {
        if (TextUtils.isEmpty(contact) && activity != null) {
            MessageBox.showWarning(requireActivity(), message = getString(R.string.resetpassword_empty_contact))
            return false
        }

        val isEmail = Patterns.EMAIL_ADDRESS.matcher(contact).matches()
        // The length counts every character, so separators such as dashes or spaces count toward
        // the 10.
        val isPhone = Patterns.PHONE.matcher(contact).matches() && contact.length == 10

        if(!isEmail && !isPhone) {
            MessageBox.showWarning(requireActivity(), message = getString(R.string.login_invalid_contact))
            return false
        }
        return true
    }

    /**
     * instanceFragment supplies a new ForgotUsernameFragment as the screen this activity hosts.
     */
    class WrapperActivity: FragmentWrapperActivity() {
        override fun instanceFragment(): ForgotUsernameFragment {
            return ForgotUsernameFragment()
        }

        override fun shouldLock(): Boolean {
            return false
        }
    }
}
