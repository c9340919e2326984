/*
 * Collects a new user's registration details, checks them locally and passes them to
 * RegistrationViewModel, then finishes the host activity with RESULT_OK once registration
 * succeeds. onCreateView binds the inputs and wires the caregiver-type spinner and the
 * date-of-birth picker to state held in the view model. It also observes the model's
 * caregiverTypes, dateOfBirth and registeredAction. The spinner starts with one placeholder entry
 * and is replaced by the loaded list when that list is non-empty. The submit button builds a
 * RegistrationParameter from trimmed input and calls register only after verifyParameter accepts
 * it.
 */
package com.renvator.evv.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.SpinnerAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer

import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentWrapperActivity
import com.renvator.evv.models.CaregiverType
import com.renvator.evv.models.RegistrationParameter
import com.renvator.evv.utils.EvvDateUtils
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.UserUtils
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.RegistrationViewModel

import java.util.Calendar
import java.util.Date

import kotlin.collections.listOf

class RegistrationFragment : BaseFragment() {

    /**
     * Holds the selected caregiver type and the date of birth, so the spinner listener, the date
     * picker, the observers and the submit button all read the same values.
     */
    private lateinit var model: RegistrationViewModel
    private lateinit var titleDateOfBirth: TextView
    private lateinit var textDateOfBirth: TextView

    /**
     * Built anew on each access with an empty id, so a form left on the placeholder fails the
     * caregiver-type check in verifyParameter. getString requires the fragment to be attached.
     */
    private val noCaregiverType: CaregiverType
        get() = CaregiverType("", getString(R.string.placeholder_caregivertype))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        model = getViewModel(this, RegistrationViewModel::class.java)

        val view = inflater.inflate(R.layout.fragment_registration, container, false)

        requireActivity().title = getString(R.string.title_new_user)

        val textUserName = view.findViewById(R.id.registration_username_input) as TextView
        val textFirstName = view.findViewById(R.id.registration_firstname_input) as TextView
        val textLastName = view.findViewById(R.id.registration_lastname_input) as TextView
        val textEmail = view.findViewById(R.id.registration_email_input) as TextView
        val textPhone = view.findViewById(R.id.registration_phonenumber_input) as TextView
        val textMedicaidId = view.findViewById(R.id.registration_medicaidtreatingpartyid_input) as TextView
        val textIvrPin = view.findViewById(R.id.registration_ivrpin_input) as TextView
        val textCaregiverType = view.findViewById(R.id.textCaregiverType) as TextView
        val spinnerCaregiverType = view.findViewById(R.id.registration_caregiver) as Spinner
        spinnerCaregiverType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>) {
            }

            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // The cast relies on every item of both adapters being a CaregiverType: the
                // placeholder list and the loaded list.
                model.selectedCaregiverType = parent.selectedItem as CaregiverType
            }

        }
        titleDateOfBirth = view.findViewById(R.id.textDateOfBirth)
        textDateOfBirth = view.findViewById(R.id.textDate)

        // Shows the placeholder, using the hint layout, until caregiverTypes delivers a real list.
        spinnerCaregiverType.adapter = createSpinnerAdapter(listOf(noCaregiverType), R.layout.spinner_item_hint_caregiver_type)

        // Loads only on first creation. After recreation, the observer below receives whatever
        // list the model already holds.
        if (savedInstanceState == null) {
            model.loadCaregiverTypes(applicationContext)
        }

        view.findViewById<View>(R.id.registration_submit_button).setOnClickListener {
            // Arguments are positional. A missing caregiver selection becomes "", which
            // verifyParameter rejects. A null date of birth is passed through and accepted.
            val parameter = RegistrationParameter(
                textUserName.text.toString().trim(),
                textEmail.text.toString().trim(),
                textFirstName.text.toString().trim(),
                textLastName.text.toString().trim(),
                textPhone.text.toString().trim(),
                "",
                textMedicaidId.text.toString().trim(),
                textIvrPin.text.toString().trim(),
                model.selectedCaregiverType?.id ?: "",
                model.dateOfBirth.value?.time
            )

            // Hides the keyboard before any validation message box appears.
            closeKeyboard(view)

            if (verifyParameter(parameter)) {
                model.register(applicationContext, parameter)
            }
        }

        // fix height of spinner
        textIvrPin.viewTreeObserver.addOnGlobalLayoutListener(object: ViewTreeObserver.OnGlobalLayoutListener {
            // Runs once after the first layout pass. It sets the spinner's height to the IVR PIN
            // field's height and then removes itself, so later layouts do not repeat it. The cast
            // assumes the spinner sits in a LinearLayout.
            override fun onGlobalLayout() {
                val params = spinnerCaregiverType.layoutParams as LinearLayout.LayoutParams
                params.height = textIvrPin.height
                spinnerCaregiverType.layoutParams = params

                textIvrPin.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }
        })

        observeViewModel(model)

        // A null or empty list is ignored, which leaves the placeholder adapter in place.
        // setSelection(0) selects the first loaded type, and the item-selected listener then
        // stores it in the model.
        model.caregiverTypes.observe(viewLifecycleOwner, Observer {
            if (!it.isNullOrEmpty()) {
                spinnerCaregiverType.adapter = createSpinnerAdapter(it, R.layout.spinner_item_caregiver_type)
                spinnerCaregiverType.setSelection(0)
                textCaregiverType.setText(R.string.placeholder_caregivertype)
            }
        })

        // The !! assumes the value is never set to null. The only writer shown is the picker
        // callback, and it always stores a Calendar.
        model.dateOfBirth.observe(viewLifecycleOwner, Observer {
            updateDateOfBirthText(it!!.time)
        })

        view.findViewById<ImageButton>(R.id.registration_calendar_icon).setOnClickListener {
            // With no date chosen yet, the dialog opens on today's date; only year, month and day
            // are read from the Calendar. Otherwise it opens on the stored date.
            val c = if (model.dateOfBirth.value == null) {
                val c = Calendar.getInstance()
                c.set(Calendar.SECOND, 0)
                c.set(Calendar.MILLISECOND, 0)
                c

            } else {
                model.dateOfBirth.value
            }
            val year = c!!.get(Calendar.YEAR)
            val month = c.get(Calendar.MONTH)
            val day = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(
                requireContext(),
                { _, newYear, newMonth, newDay ->
                    val newDate = Calendar.getInstance()
                    // Calls Calendar.set(year, month, day, hour, minute, second) with hour, minute
                    // and second set to zero. The month is zero-based, as the picker supplies it,
                    // so picking 5 March 1990 yields newMonth 2. Storing the value triggers the
                    // dateOfBirth observer, which updates the label.
                    newDate[newYear, newMonth, newDay, 0, 0] = 0
                    model.dateOfBirth.value = newDate
                },
                year,
                month,
                day
            )
            datePickerDialog.show()
        }

        // Fires when the model reports a successful registration. While attached, the fragment
        // shows a confirmation dialog, and its positive button finishes the host.
        model.registeredAction.observe(viewLifecycleOwner) {
            if (activity != null) {
                MessageBox.show(
                    requireActivity(), getString(R.string.alert_registration_success), null, positiveOnClickListener = { _, _ ->
                        openMainActivity()
                    }
                )
            } else {
                openMainActivity()
            }
        }

        return view
    }

    /**
     * ArrayAdapter fills that text view with each item's toString().
     */
    private fun createSpinnerAdapter(items: List<Any>, layout: Int): SpinnerAdapter {
        // The item layout is a composite view, so the text view to fill is picked by its id.
        return ArrayAdapter(
            requireActivity(),
            layout,
            R.id.registration_caregivertype_index,
            items
        )
    }

    /**
     * A null date leaves the placeholder untouched. A real date swaps in the title, normal text
     * colour and the formatted date.
     */
    private fun updateDateOfBirthText(value: Date?) {
        if (value != null) {
            titleDateOfBirth.text = getString(R.string.placeholder_dob)
            textDateOfBirth.setTextColor(ContextCompat.getColor(requireActivity(), R.color.textColor))
            textDateOfBirth.text = UserUtils.formatDateOfBirth(value)
        }
    }

    /**
     * Checks fields in a fixed order and stops at the first failure, so each tap shows at most one
     * message. Medicaid ID, IVR PIN and date of birth are optional. For example, a 9-digit phone
     * fails with the same message as an empty phone. A 13-character Medicaid ID fails, while a
     * 15-character alphanumeric one passes.
     */
    private fun verifyParameter(parameter: RegistrationParameter): Boolean {
        val parent = requireActivity()
        if (parameter.userName.isEmpty()) {
            MessageBox.show(parent, getString(R.string.profile_username_empty))
            return false
        }
        if (parameter.firstName.isEmpty()) {
            MessageBox.show(parent, getString(R.string.profile_firstname_empty))
            return false
        }
        if (!Utils.isOnlyLettersAndSpaces(parameter.firstName)) {
            MessageBox.show(parent, getString(R.string.profile_firstname_invalid))
            return false
        }
        if (parameter.lastName.isEmpty()) {
            MessageBox.show(parent, getString(R.string.profile_lastname_empty))
            return false
        }
        if (!Utils.isOnlyLettersAndSpaces(parameter.lastName)) {
            MessageBox.show(parent, getString(R.string.profile_lastname_invalid))
            return false
        }
        if (parameter.email.isEmpty()) {
            MessageBox.show(parent, getString(R.string.profile_email_empty))
            return false
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(parameter.email).matches()) {
            MessageBox.show(parent, getString(R.string.login_invalid_contact))
            return false
        }
        if (parameter.phone.isEmpty() || parameter.phone.length != PHONE_NUMBER_EXACT_LENGTH) {
            MessageBox.show(parent, getString(R.string.profile_phonenumber_empty))
            return false
        }
        if (parameter.medicaidId.isNullOrEmpty()) {
            // A null Medicaid ID is turned into "", so the parameter sent to register carries an
            // empty string.
            parameter.medicaidId = ""
        } else {
            if (parameter.medicaidId!!.length < MEDICAID_ID_MIN_LENGTH || parameter.medicaidId!!.length > MEDICAID_ID_MAX_LENGTH || !Utils.isAlphanumeric(parameter.medicaidId!!)) {
                MessageBox.show(parent, getString(R.string.profile_medicaid_empty))
                return false
            }
        }
        if (!parameter.ivrPin.isNullOrEmpty()) {
            if (parameter.ivrPin!!.length != IVR_PIN_EXACT_LENGTH) {
                MessageBox.show(parent, getString(R.string.profile_ivr_invalid))
                return false
            }
        }
        if (parameter.type.isEmpty()) {
            MessageBox.show(parent, getString(R.string.profile_caregivertype_empty))
            return false
        }
        // Only a date after EvvDateUtils.today() is rejected; a null date of birth passes.
        if (parameter.dateOfBirth?.after(EvvDateUtils.today()) == true) {
            MessageBox.show(parent, getString(R.string.profile_dob_empty))
            return false
        }
        return true
    }

    private fun openMainActivity() {
        // The result must be set before finish so the launching activity receives RESULT_OK.
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }

    /**
     * Lets the registration screen be started as its own activity. The launcher gets the result
     * set by openMainActivity.
     */
    class WrapperActivity : FragmentWrapperActivity() {

        override fun shouldLock(): Boolean = false

        override fun instanceFragment(): RegistrationFragment {
            return RegistrationFragment()
        }
    }

    companion object {

        /**
         * verifyParameter compares these against the trimmed input. The phone and IVR PIN checks
         * test length only, not the characters used.
         */
        private const val IVR_PIN_EXACT_LENGTH = 7
        private const val PHONE_NUMBER_EXACT_LENGTH = 10
        private const val MEDICAID_ID_MIN_LENGTH = 14
        private const val MEDICAID_ID_MAX_LENGTH = 16
    }
}
