/*
 * Password reset screen: the email field enables the reset button only while it has text, and a
 * click sends the address to ForgotPasswordViewModel.resetPassword. The model's
 * passwordChangedAction then shows a confirmation dialog that finishes the activity. The view
 * model is obtained and observed in onCreateView, before onViewCreated wires up the views. The
 * nested WrapperActivity hosts a new instance of the fragment.
 */
package com.renvator.evv.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentWrapperActivity
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.ForgotPasswordViewModel

class ForgotPasswordFragment : BaseFragment() {

    private lateinit var model: ForgotPasswordViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        model = getViewModel(this, ForgotPasswordViewModel::class.java)
        observeViewModel(model)

        // Each emission shows the reset message and finishes the activity when the dialog is
        // dismissed.
        model.passwordChangedAction.observe(viewLifecycleOwner) {
            showDialogNeutral(R.string.simple_reset_message, R.string.forgot_password) {
                activity?.finish()
            }
        }

        // The action bar is hidden as soon as the view is created.
        hideActionBar(requireActivity() as AppCompatActivity)

        return inflater.inflate(R.layout.fragment_forgot_password, container, false)

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val inputEmail = view.findViewById<TextView>(R.id.passwordhelp_uep_input)
        val buttonResetPassword = view.findViewById<Button>(R.id.passwordhelp_resetpassword_button)

        inputEmail.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(text: CharSequence?, start: Int, before: Int, count: Int) {
                // A null or empty text disables the button, so the reset request cannot be sent
                // empty from the keyboard path.
                buttonResetPassword.isEnabled = !(text == null || text.isEmpty())
            }

            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(text: CharSequence?, start: Int, count: Int, after: Int) {}

        })

        buttonResetPassword.setOnClickListener { v ->
            closeKeyboard(v)
            val email = inputEmail.text.toString()
            // The warning is shown only when the field is empty and the fragment has an activity;
            // otherwise the request goes to the model.
            if (email.isEmpty() && activity != null) {
                MessageBox.showWarning(requireActivity(), getString(R.string.forgot_password_empty_contact))
            }
            else {
                // The context is cast to FragmentActivity for the model call, so the fragment must
                // be attached to one.
                model.resetPassword(context as FragmentActivity, email)
            }
        }

        // Returning to login finishes the hosting activity.
        view.findViewById<Button>(R.id.buttonReturnToLogin).setOnClickListener{ activity?.finish() }

    }

    class WrapperActivity: FragmentWrapperActivity() {
        override fun instanceFragment(): ForgotPasswordFragment {
            return ForgotPasswordFragment()
        }

        override fun shouldLock(): Boolean {
            return false
        }
    }

}
