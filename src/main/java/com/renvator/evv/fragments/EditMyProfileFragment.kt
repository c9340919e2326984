/*
 * Lets the signed-in caregiver edit and save their own profile. On a fresh start, onCreateView
 * fills the form from the stored user. It fills the caregiver-type and state spinners when the
 * view model's lists arrive. Save goes through buildParameter and verifyParameter before
 * model.updateUserInfo. The picked avatar and the date of birth live in the view model, and
 * loadAvatar and the date picker read them there. On success, onProfileUpdated closes the hosting
 * WrapperActivity, which decides whether back may leave the screen.
 */
package com.renvator.evv.fragments

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.bumptech.glide.Glide
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.load.model.LazyHeaders
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.activities.FragmentToolbarActivity
import com.renvator.evv.activities.LoginActivity
import com.renvator.evv.databinding.FragmentEditMyProfileBinding
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.CaregiverType
import com.renvator.evv.models.State
import com.renvator.evv.models.User
import com.renvator.evv.models.UserAddress
import com.renvator.evv.models.UserProfileParameter
import com.renvator.evv.utils.App
import com.renvator.evv.utils.EvvDateUtils
import com.renvator.evv.utils.ImageHelper
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.UserUtils
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.EditMyProfileViewModel
import java.util.Calendar

/**
 * The signed-in caregiver's profile: avatar, names, contact, date of birth, ids, caregiver type
 * and address. Saving answers RESULT_OK with [LoginActivity.KEY_SUCCESSFULLY_EDITED] and tells
 * the drawer header to reload.
 */
class EditMyProfileFragment : BaseFragment() {

    /**
     * Both are set in onCreateView, and the avatar callback and the listeners run only after that.
     */
    private lateinit var model: EditMyProfileViewModel
    private lateinit var binding: FragmentEditMyProfileBinding

    /** Picks a new avatar from the device's images. */
    private val pickAvatar = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val context = context ?: return@registerForActivityResult
        // GetContent yields null when the picker is cancelled, which leaves the current avatar as
        // it is.
        uri ?: return@registerForActivityResult
        // Null from openInputStream, or from decodeStream for data that is not an image, ends the
        // callback without changing anything.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: return@registerForActivityResult
        // Large photos are scaled down until their longer side fits AVATAR_MAX_SIDE.
        val longerSide = maxOf(bitmap.width, bitmap.height)
        // Example: a 4000 x 3000 photo gives a factor of 1024 / 4000 = 0.256, while an 800 x 600
        // one is kept as it is.
        val avatar = if (longerSide > AVATAR_MAX_SIDE)
            ImageHelper.scaleDownBitmapByPercentage(bitmap, AVATAR_MAX_SIDE.toDouble() / longerSide) else bitmap
        // Held in the view model, because loadAvatar checks pickedAvatar before loading and so
        // never replaces a picked photo.
        model.pickedAvatar = avatar
        binding.imageAvatar.setImageBitmap(avatar)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        model = getViewModel(this, EditMyProfileViewModel::class.java)
        binding = FragmentEditMyProfileBinding.inflate(inflater, container, false)
        // Null when no user is stored; the form then stays empty and no spinner entry is
        // preselected.
        val user = AccountManager.shared(requireContext()).currentUser

        setRequiredTo(binding.hintUsername)
        setRequiredTo(binding.hintFirstname)
        setRequiredTo(binding.hintLastname)
        setRequiredTo(binding.hintEmail)
        setRequiredTo(binding.hintPhonenumber)
        setRequiredTo(binding.textCaregiverType)

        binding.textSSN.filters = SSNFilter.filter
        binding.textVersion.text = Utils.getAppNameVersion(context)

        // The form is filled from the stored user on a fresh start; after recreation the views
        // keep what was typed.
        if (savedInstanceState == null && user != null) {
            fillForm(user)
        }

        binding.imageAvatarPicker.setOnClickListener { pickAvatar.launch("image/*") }
        binding.buttonSetDateOfBirth.setOnClickListener { pickDateOfBirth() }
        binding.buttonSave.setOnClickListener {
            closeKeyboard(it)
            val parameter = buildParameter()
            // Nothing is sent unless every local check passes, and verifyParameter has already
            // shown the first failing message.
            if (verifyParameter(parameter)) {
                model.updateUserInfo(applicationContext, parameter)
            }
        }

        observeViewModel(model)

        // indexOfFirst gives -1 when the user has no type or the type is not in the list, and
        // fillSpinner then leaves the selection alone.
        model.caregiverTypes.observe(viewLifecycleOwner) { types ->
            fillSpinner(binding.spinnerCaregiverType, types, types.indexOfFirst { it.id == user?.type })
        }
        // Same for the address state, matched by id against user.address.state.
        model.states.observe(viewLifecycleOwner) { states ->
            fillSpinner(binding.spinnerState, states, states.indexOfFirst { it.id == user?.address?.state })
        }
        model.dateOfBirth.observe(viewLifecycleOwner) {
            binding.textDate.text = UserUtils.formatDateOfBirth(it?.time)
        }
        model.profileUpdatedAction.observe(viewLifecycleOwner) { onProfileUpdated() }
        model.onUnauthorizedAction.observe(viewLifecycleOwner) { showInvalidTokenDialog() }

        // Lists load only on a fresh start. After recreation, the observers above receive whatever
        // caregiverTypes and states already hold, since LiveData hands its latest value to each
        // new observer.
        if (savedInstanceState == null) {
            model.loadCaregiverTypesAndStates(applicationContext)
        }
        return binding.root
    }

    private fun fillForm(user: User) {
        binding.textUserName.setText(user.userName)
        binding.textFirstName.setText(user.firstName)
        binding.textLastName.setText(user.lastName)
        binding.textEmail.setText(user.email)
        binding.textPhone.setText(user.phoneNumber)
        binding.medicaidId.setText(user.medicaidId)
        binding.ivrPin.setText(user.ivrPin)
        binding.textSSN.setText(user.ssn ?: "")
        binding.textAddressLine1.setText(user.address?.address1 ?: "")
        binding.textAddressLine2.setText(user.address?.address2 ?: "")
        binding.textCity.setText(user.address?.city ?: "")
        binding.textZip.setText(user.address?.zip ?: "")
        // The stored Date is wrapped in a Calendar, the type the picker and the date text read; a
        // user without a date keeps null.
        model.dateOfBirth.value = user.dateOfBirth?.let { Calendar.getInstance().apply { time = it } }
        loadAvatar(user)
    }

    private fun loadAvatar(user: User) {
        val context = requireContext()
        begin {
            val url = try {
                // Any exception from the avatar lookup is treated as the user having no avatar.
                Cloud2.getUserAvatar(context, user.id).url
            } catch (e: Exception) {
                // No avatar yet: the placeholder stays.
                return@begin
            }
            // The lookup can finish after the view is gone or after a new photo was picked. In
            // either case nothing is loaded, so a pick is never overwritten.
            if (url.isEmpty() || view == null || model.pickedAvatar != null) return@begin
            val accessToken = AccountManager.shared(context).accessToken
            // The image request sends the current access token as a bearer Authorization header.
            val glideUrl = GlideUrl(url, LazyHeaders.Builder()
                .addHeader("Authorization", "Bearer " + accessToken?.token)
                .build())
            Glide.with(this@EditMyProfileFragment).load(glideUrl).into(binding.imageAvatar)
        }.end()
    }

    private fun <T> fillSpinner(spinner: Spinner, items: List<T>, selected: Int) {
        // ArrayAdapter shows each item through toString, so CaregiverType and State supply their
        // own labels.
        val adapter = ArrayAdapter(requireContext(), R.layout.simple_spinner_item_with_padding, items)
        adapter.setDropDownViewResource(R.layout.simple_list_item_1_no_padding)
        spinner.adapter = adapter
        // A negative index means no match and leaves the spinner's default selection.
        if (selected >= 0) spinner.setSelection(selected)
    }

    private fun pickDateOfBirth() {
        // With no date yet the picker opens on today.
        val c = model.dateOfBirth.value ?: Calendar.getInstance()
        DatePickerDialog(requireContext(), { _, year, month, day ->
            val newDate = Calendar.getInstance()
            // Kotlin's indexed set calls Calendar.set(year, month, day, hour, minute, second),
            // giving midnight of the picked day. Months are zero-based on both sides, so picking 5
            // March passes 2.
            newDate[year, month, day, 0, 0] = 0
            newDate[Calendar.MILLISECOND] = 0
            model.dateOfBirth.value = newDate
        }, c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH]).show()
    }

    private fun buildParameter(): UserProfileParameter {
        // selectedItem is null while a spinner has no items. The state id is then null, and the
        // caregiver type becomes "", which verifyParameter rejects.
        val state = binding.spinnerState.selectedItem as State?
        val address = UserAddress(
            binding.textCity.text.toString().trim(),
            state?.id,
            binding.textZip.text.toString().trim(),
            binding.textAddressLine1.text.toString().trim(),
            binding.textAddressLine2.text.toString().trim())
        // The arguments are positional, so their order must follow UserProfileParameter's
        // constructor. Text fields are trimmed, so input of only spaces counts as empty.
        return UserProfileParameter(
            binding.textUserName.text.toString().trim(),
            binding.textFirstName.text.toString().trim(),
            binding.textLastName.text.toString().trim(),
            binding.textPhone.text.toString().trim(),
            binding.medicaidId.text.toString().trim(),
            binding.ivrPin.text.toString().trim(),
            (binding.spinnerCaregiverType.selectedItem as CaregiverType?)?.id ?: "",
            binding.textEmail.text.toString().trim(),
            model.dateOfBirth.value?.time,
            binding.textSSN.text.toString().trim(),
            address)
    }

    /**
     * The checks of the registration form, in its order; the first failure is shown and stops
     * the save.
     */
    private fun verifyParameter(parameter: UserProfileParameter): Boolean {
        // The when takes the first failing branch, and else returns true from the function itself,
        // skipping the message. Example: a nine-digit phone passes every earlier check and stops
        // at the length check, with the phone message.
        val message = when {
            parameter.userName.isEmpty() -> R.string.profile_username_empty
            parameter.firstName.isEmpty() -> R.string.profile_firstname_empty
            !Utils.isOnlyLettersAndSpaces(parameter.firstName) -> R.string.profile_firstname_invalid
            parameter.lastName.isEmpty() -> R.string.profile_lastname_empty
            !Utils.isOnlyLettersAndSpaces(parameter.lastName) -> R.string.profile_lastname_invalid
            parameter.email.isEmpty() -> R.string.profile_email_empty
            !Patterns.EMAIL_ADDRESS.matcher(parameter.email).matches() -> R.string.login_invalid_contact
            parameter.phone.length != PHONE_NUMBER_EXACT_LENGTH -> R.string.profile_phonenumber_empty
            // The Medicaid id is optional: empty passes, but any other value needs 14 to 16
            // letters or digits, so a 13-character id fails.
            !parameter.medicaidId.isNullOrEmpty() && (parameter.medicaidId!!.length !in MEDICAID_ID_MIN_LENGTH..MEDICAID_ID_MAX_LENGTH
                    || !Utils.isAlphanumeric(parameter.medicaidId!!)) -> R.string.profile_medicaid_empty
            // The IVR PIN is also optional, but when given it must be exactly seven characters.
            !parameter.ivrPin.isNullOrEmpty() && parameter.ivrPin!!.length != IVR_PIN_EXACT_LENGTH -> R.string.profile_ivr_invalid
            parameter.type.isEmpty() -> R.string.profile_caregivertype_empty
            // A missing date passes, since a null comparison is not true; only a date after today
            // fails.
            parameter.dateOfBirth?.after(EvvDateUtils.today()) == true -> R.string.profile_dob_empty
            else -> return true
        }
        MessageBox.show(requireActivity(), getString(message))
        return false
    }

    private fun onProfileUpdated() {
        val activity = requireActivity()
        // Cleared before finishing, so the pending-profile flag no longer reads true once the save
        // has gone through.
        Settings.shared(activity).pendingEditProfile = false
        // The drawer header reloads the name and email.
        LocalBroadcastManager.getInstance(activity)
            .sendBroadcast(Intent("com.renvator.evv.v2.action.profileUpdatedEvent"))
        activity.setResult(Activity.RESULT_OK,
            Intent().putExtra(LoginActivity.KEY_SUCCESSFULLY_EDITED, true))
        activity.finish()
    }

    override fun getTitle(context: Context): String {
        return context.getString(R.string.menu_my_profile)
    }

    /**
     * Opened from the menu (canGoBackPreviousScreen true) it can be left with back; opened to
     * complete the profile after sign-in it can only be left by saving.
     */
    class WrapperActivity : FragmentToolbarActivity() {
        /**
         * Stays true when the starting intent has no KEY_CAN_GO_BACK extra.
         */
        private var canGoBackPreviousScreen = true

        override fun onCreate(savedInstanceState: Bundle?) {
            // Read before super.onCreate, which builds the fragment.
            canGoBackPreviousScreen = intent.getBooleanExtra(KEY_CAN_GO_BACK, true)
            super.onCreate(savedInstanceState)
            toolbar?.setBackgroundColor(resources.getColor(R.color.white))
            toolbar?.setTitleTextColor(resources.getColor(R.color.text_color_dark_gray))
            toolbar?.navigationIcon?.setColorFilter(resources.getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP)
            // Runs after super.onCreate, once the toolbar exists, and uses canGoBackPreviousScreen
            // as read above.
            setBackNavigation()
            // The visible title comes from title_wrapper.
            title = ""
            setToolbarInMode(WHITE)
        }

        override fun instanceFragment(): Fragment = EditMyProfileFragment()

        /**
         * There is no super call, so back does nothing when leaving is not allowed, and only a
         * successful save finishes the activity.
         */
        override fun onBackPressed() {
            if (canGoBackPreviousScreen) {
                App.entryFromDifferentTask = false
                finish()
            }
        }

        private fun setBackNavigation() {
            // The stock navigation icon is removed, and wrapper_back_button inside the toolbar
            // takes its place.
            toolbar?.navigationIcon = null
            toolbar?.findViewById<TextView>(R.id.title_wrapper)?.text = getString(R.string.menu_my_profile)
            val backButton = toolbar?.findViewById<View>(R.id.wrapper_back_button)
            // Hidden entirely, not just disabled, when leaving is not allowed.
            backButton?.visibility = if (canGoBackPreviousScreen) View.VISIBLE else View.GONE
            // The button goes through onBackPressed, so it follows the same rule as system back.
            backButton?.setOnClickListener { onBackPressed() }
            backButton?.let {
                // The delegate adds a role description from voiceover_button, so screen readers
                // announce the view as a button.
                ViewCompat.setAccessibilityDelegate(it, object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfoCompat) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        info.roleDescription = applicationContext.getString(R.string.voiceover_button)
                    }
                })
            }
        }
    }

    companion object {
        const val KEY_CAN_GO_BACK = "canGoBackPreviousScreen"

        private const val AVATAR_MAX_SIDE = 1024
        private const val IVR_PIN_EXACT_LENGTH = 7
        private const val PHONE_NUMBER_EXACT_LENGTH = 10
        private const val MEDICAID_ID_MIN_LENGTH = 14
        private const val MEDICAID_ID_MAX_LENGTH = 16
    }
}
