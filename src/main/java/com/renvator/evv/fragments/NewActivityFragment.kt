/*
 * Drives a form that creates, edits or deletes a user activity, with organization and
 * activity-type spinners, start and end date and time pickers, and a submit button. onCreateView
 * wires the views to a NewActivityViewModel, registers LiveData observers, then requests providers
 * and, when an id arrived in the arguments, fetches the stored activity. The view model holds the
 * form state (selected provider and activity, the four date and time values). Picker callbacks
 * write into it, and observers copy it into the text views and spinners. One-shot action values
 * are set back to null once handled, so an observer attached later does not replay them.
 * Submitting validates provider, activity type and times, builds a NewActivityParameter, and calls
 * either updateActivity or createActivity depending on whether an id is present.
 */
package com.renvator.evv.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.view.AccessibilityDelegateCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import com.renvator.core.kotlin.closeKeyboard
import com.renvator.evv.R
import com.renvator.evv.activities.DashboardActivity
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.NewActivityParameter
import com.renvator.evv.models.Provider
import com.renvator.evv.utils.AppSpinner
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.Utils
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.utils.getViewModelOfScope
import com.renvator.evv.utils.views.IntervalTimePickerDialogFactory
import com.renvator.evv.viewmodels.NewActivityViewModel
import com.renvator.evv.viewmodels.NewActivityViewModel.ActivityDate
import com.renvator.evv.viewmodels.NewActivityViewModel.ActivityTime
import com.renvator.evv.viewmodels.VisitEventsViewModel
import com.renvator.evv.viewmodels.VisitsViewModel
import java.util.ArrayList
import java.util.Calendar
import java.util.Date

/**
 * Create mode and edit mode differ only in whether activityId is non-null; that one value picks
 * the title, the delete menu visibility, the fetch and the save call.
 */
class NewActivityFragment : BaseFragment() {

    /**
     * Assigned at the start of onCreateView, so reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var newActivityModel: NewActivityViewModel
        private set
    /**
     * Read from the arguments in onCreate, which runs before onCreateView, so the title choice and
     * fetchActivity already see it.
     */
    private var activityId : String? = null

    private lateinit var spinnerProvider: AppSpinner
    private lateinit var spinnerActivity: AppSpinner

    private lateinit var textStartDate: TextView
    private lateinit var textStartTime: TextView
    private lateinit var textEndDate: TextView
    private lateinit var textEndTime: TextView

    /**
     * Passed through to the view model's create, update and delete calls.
     */
    private lateinit var visitEventsViewModel: VisitEventsViewModel
    private lateinit var homeViewModel: VisitsViewModel

    /**
     * Assigned only in onCreateOptionsMenu.
     */
    private lateinit var deleteActivityItem: MenuItem

    companion object {
        private const val KEY_ACTIVITY_ID = "ACTIVITY_ID"

        /**
         * The id is stored even when null. onCreate reads it with requireArguments, which throws
         * when no arguments are set, so instances must carry arguments as this factory gives them.
         */
        fun newInstance(activityId: String? = null): NewActivityFragment {
            val fragment = NewActivityFragment()
            val args = Bundle()
            args.putString(KEY_ACTIVITY_ID, activityId)
            fragment.arguments = args
            return fragment
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_new_activity, container, false)

        // All three view models exist before any listener or observer below can touch them.
        newActivityModel = getViewModelOfScope(this, NewActivityViewModel::class.java)
        visitEventsViewModel = getViewModel(this, VisitEventsViewModel::class.java)
        homeViewModel = getViewModel(this, VisitsViewModel::class.java)

        spinnerProvider = root.findViewById(R.id.spinnerProvider)
        spinnerActivity = root.findViewById(R.id.spinnerActivityType)

        textStartDate = root.findViewById(R.id.textStartDate)
        textStartTime = root.findViewById(R.id.textStartTime)
        textEndDate = root.findViewById(R.id.textEndDate)
        textEndTime = root.findViewById(R.id.textEndTime)

        val buttonSubmit = root.findViewById<Button>(R.id.buttonSubmit)
        buttonSubmit.setOnClickListener{
            submitActivity()
        }

        // If the drawable cannot be resolved, both spinners keep their default background and get
        // no initial content description here.
        val dropdownBackground = AppCompatResources.getDrawable(applicationContext, R.drawable.background_spinner_new)
        if (null != dropdownBackground) {
            spinnerProvider.setDropdownBackgroundResource(dropdownBackground)
            // The initial description is just the placeholder label. The selection listener and
            // the load observers later append the chosen name after a period.
            val providerSelectedContentDescription = ("${context?.getString(R.string.placeholder_organization)}")
            spinnerProvider.contentDescription = providerSelectedContentDescription
            spinnerProvider.setDefaultContentDescription("${context?.getString(R.string.placeholder_organization)}")
            spinnerActivity.setDropdownBackgroundResource(dropdownBackground)
            val activitySelectedContentDescription = ("${context?.getString(R.string.placeholder_activity_type)}")
            spinnerActivity.contentDescription = activitySelectedContentDescription
            spinnerActivity.setDefaultContentDescription(("${context?.getString(R.string.placeholder_activity_type)}"))
        }
        spinnerProvider.setOnItemSelectedListener(onProviderSelectedListener)
        // This adapter is built from whatever providers the view model holds now; it is rebuilt
        // when loading ends.
        spinnerProvider.setAdapter(createHintAdapter(createProvidersWithHint()))

        spinnerActivity.setOnItemSelectedListener(onActivitySelectedListener)
        spinnerActivity.setAdapter(createHintAdapter(createActivitiesWithHint()))

        // Start and end share one click listener, which tells them apart by the clicked view's id;
        // the time buttons do the same.
        root.findViewById<View>(R.id.buttonSetStartDate).setOnClickListener(onDateSelectedListener)
        root.findViewById<View>(R.id.buttonSetStartTime).setOnClickListener(onTimeSelectedListener)
        root.findViewById<View>(R.id.buttonSetEndDate).setOnClickListener(onDateSelectedListener)
        root.findViewById<View>(R.id.buttonSetEndTime).setOnClickListener(onTimeSelectedListener)

        observeViewModel(newActivityModel)

        val activity = requireActivity()

        // The provider spinner starts unlocked, while the activity spinner stays locked until
        // activity types for a provider arrive. Locking also selects position 0.
        spinnerProvider.disableDropdown(false)
        disableTouchOnSpinner(spinnerProvider, false)
        spinnerActivity.disableDropdown(true)
        disableTouchOnSpinner(spinnerActivity, true)

        setRequiredTo(root.findViewById(R.id.hint1))
        setRequiredTo(root.findViewById(R.id.hint2))
        setRequiredTo(root.findViewById(R.id.hint6))
        setRequiredTo(root.findViewById(R.id.hint7))
        setRequiredTo(root.findViewById(R.id.hint8))
        setRequiredTo(root.findViewById(R.id.hint9))


        // Shows the spinner's loading indicator, then clears the action so it is handled once.
        newActivityModel.startLoadingProvidersAction.observe(viewLifecycleOwner) {
            if (it != null) {
                spinnerProvider.showLoadingIndicator()
                newActivityModel.startLoadingProvidersAction.value = null
            }
        }

        // With no providers, the skin is cleared and an error is shown. With exactly one provider,
        // say [A], the skin becomes A.skin, selectedProvider becomes A (which triggers the
        // activity load below) and the spinner is locked on position 0, which is A because the
        // hint item is appended last. With several providers, the skin is cleared and the user
        // must choose.
        newActivityModel.endLoadingProvidersAction.observe(viewLifecycleOwner) {
            if (it != null) {
                spinnerProvider.hideLoadingIndicator()
                if (newActivityModel.providers.isEmpty()) {
                    Settings.shared(activity).currentSkin = null
                    MessageBox.showError(activity,
                        getString(R.string.message_no_organizations_found))
                } else {
                    spinnerProvider.setAdapter(createHintAdapter(createProvidersWithHint()))
                    if (newActivityModel.providers.size == 1) {
                        Settings.shared(activity).currentSkin = newActivityModel.providers.get(0).skin
                        newActivityModel.selectedProvider.value = newActivityModel.providers.get(0)
                        disableTouchOnSpinner(spinnerProvider, true)
                        val providerSelectedContentDescription = ("${activity.getString(R.string.placeholder_organization)}. ${newActivityModel.providers.get(0).name}")
                        spinnerProvider.contentDescription = providerSelectedContentDescription
                    } else {
                        Settings.shared(activity).currentSkin = null
                        disableTouchOnSpinner(spinnerProvider, false)
                    }
                }
                newActivityModel.endLoadingProvidersAction.value = null
            }
        }

        // Activity types load only for a non-null provider with a non-empty id, so picking an item
        // without an id loads nothing.
        newActivityModel.selectedProvider.observe(viewLifecycleOwner) {
            if (it != null) {
                if (isSelectedProviderValid()) {
                    checkBy {
                        loadActivities()
                    }
                }
            }
         }
        // Each of the four observers shows the value's string form and empties the field on null,
        // so clearing a value in the pickers blanks its text.
        newActivityModel.startDate.observe(viewLifecycleOwner) {
            if (it != null) {
                textStartDate.text = "$it"
            } else {
                textStartDate.text = ""
            }
        }
        newActivityModel.startTime.observe(viewLifecycleOwner) {
            if (it != null) {
                textStartTime.text = "$it"
            } else {
                textStartTime.text = ""
            }
        }
        newActivityModel.endDate.observe(viewLifecycleOwner) {
            if (it != null) {
                textEndDate.text = "$it"
            } else {
                textEndDate.text = ""
            }
        }
        newActivityModel.endTime.observe(viewLifecycleOwner) {
            if (it != null) {
                textEndTime.text = "$it"
            } else {
                textEndTime.text = ""
            }
        }


        newActivityModel.startLoadingProvidersActivitiesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                spinnerActivity.showLoadingIndicator()

                // Cleared right away so this start signal is handled only once.
                newActivityModel.startLoadingProvidersActivitiesAction.setValue(null)
            }
        }
        // The error text in the second value wins first, then an empty type list, and only then is
        // the adapter rebuilt. After that, the code branches on how many types exist and on
        // whether an activity is being edited.
        newActivityModel.endLoadingProvidersActivitiesAction.observe(viewLifecycleOwner) {
            if (it != null) {
                spinnerActivity.hideLoadingIndicator()
                if (!it.second.isNullOrEmpty()) {
                    MessageBox.showError(activity, it.second)
                } else if (newActivityModel.providerActivitiesRetrieved.isEmpty()) {
                    MessageBox.showError(activity, getString(R.string.message_no_activity_types_found))
                } else {
                    spinnerActivity.setAdapter(createHintAdapter(createActivitiesWithHint()))
                    // With one type the spinner is always locked. Locking selects position 0,
                    // which is that single type.
                    if (newActivityModel.providerActivitiesRetrieved.size == 1) {
                        if (newActivityModel.userActivityRetrieved.value != null) {
                            val userActivity = newActivityModel.userActivityRetrieved.value
                            // indexOfFirst returns -1 when the edited activity's code is not
                            // offered by this provider.
                            val position = newActivityModel.providerActivitiesRetrieved.indexOfFirst { it.code == userActivity?.code }

                            if (position != -1) {
                                spinnerActivity.setSelection(position)
                                val activitySelectedContentDescription = ("${activity.getString(R.string.placeholder_activity_type)}. ${userActivity?.name}")
                                spinnerActivity.contentDescription = activitySelectedContentDescription
                                newActivityModel.selectedActivity = userActivity
                            } else {
                                // The user is warned, and the only available type is taken as the
                                // selection so that submission still has one.
                                val msg = getString(R.string.message_activity_doesnt_exist)
                                showWarningDialog(msg, action = NewActivityNoOpFirst)
                                newActivityModel.selectedActivity = newActivityModel.providerActivitiesRetrieved.get(0)
                                val activitySelectedContentDescription = ("${activity.getString(R.string.placeholder_activity_type)}. ${newActivityModel.providerActivitiesRetrieved.get(0).name}")
                                spinnerActivity.contentDescription = activitySelectedContentDescription
                            }
                            disableTouchOnSpinner(spinnerActivity, true)

                        } else {
                            newActivityModel.selectedActivity = newActivityModel.providerActivitiesRetrieved.get(0)
                            disableTouchOnSpinner(spinnerActivity, true)
                            val activitySelectedContentDescription = ("${activity.getString(R.string.placeholder_activity_type)}. ${newActivityModel.providerActivitiesRetrieved.get(0).name}")
                            spinnerActivity.contentDescription = activitySelectedContentDescription
                        }
                    } else {
                        // With several types in edit mode, the spinner stays usable and the stored
                        // type is preselected by its code.
                        if (newActivityModel.userActivityRetrieved.value != null) {
                            disableTouchOnSpinner(spinnerActivity, false)
                            val userActivity = newActivityModel.userActivityRetrieved.value
                            val position = newActivityModel.providerActivitiesRetrieved.indexOfFirst { it.code == userActivity?.code }
                            if (position != -1) {
                                spinnerActivity.setSelection(position)
                                newActivityModel.selectedActivity = userActivity
                            } else {
                                // If the stored code is missing, selectedActivity keeps whatever
                                // value it had, and the description below reflects that value.
                                val msg = getString(R.string.message_activity_doesnt_exist)
                                showWarningDialog(msg, action = NewActivityNoOpSecond)
                            }

                            val activitySelectedContentDescription = ("${activity.getString(R.string.placeholder_activity_type)}. ${newActivityModel.selectedActivity?.name}")
                            spinnerActivity.contentDescription = activitySelectedContentDescription
                            spinnerActivity.hideSpinnerDropDown()
                        } else {
                            // In create mode with several types, nothing is preselected and the
                            // user must pick.
                            disableTouchOnSpinner(spinnerActivity, false)
                        }
                    }
                }
                newActivityModel.endLoadingProvidersActivitiesAction.value = null
            }
        }

        // After a successful create, a non-cancelable neutral dialog carries the follow-up action.
        // The value is then reset so the dialog is not shown again.
        newActivityModel.userActivityCreated.observe(viewLifecycleOwner) {
            if (it != null) {
                showDialogNeutral(R.string.new_activity_created_message, R.string.new_activity_created_title, false,
                    action = PopAfterActivityCreated(this))

                newActivityModel.userActivityCreated.value = null
            }
        }

        // Same pattern for a saved update; the value is reset once the dialog is shown.
        newActivityModel.userActivityUpdated.observe(viewLifecycleOwner) { userActivity ->
            if (userActivity != null) {
                showDialogNeutral(R.string.update_activity_saved_message, R.string.update_activity_saved_title, false,
                    action = PopAfterActivityUpdated(this))
                newActivityModel.userActivityUpdated.value = null
            }
        }

        // Same pattern for a completed delete; the value is reset once the dialog is shown.
        newActivityModel.userActivityDeleted.observe(viewLifecycleOwner) { userActivityReference ->
            if (userActivityReference != null) {
                showDialogNeutral(R.string.update_activity_deleted_message, R.string.update_activity_deleted_title, false,
                    action = PopAfterActivityDeleted(this))
                newActivityModel.userActivityDeleted.value = null
            }
        }

        // Enabling of the submit button is handed to a NewActivityButtonEnabler bound to that
        // button.
        newActivityModel.disableSaveActivityButton.observe(viewLifecycleOwner,
            NewActivityButtonEnabler(buttonSubmit)::invoke)

        // This runs for every emission, null included. The view model's setupForEdit runs first
        // and the fragment's second, so the text views end up in the fragment's formatting.
        newActivityModel.userActivityRetrieved.observe(viewLifecycleOwner) {
            newActivityModel.setupForEdit()
            setupForEdit()
        }

        // Since activityId is already set by onCreate, the title matches the mode on first
        // display.
        val title = if (activityId != null) {
            activity.getString(R.string.title_edit_activity)
        } else {
            activity.getString(R.string.title_add_activity)
        }
        this.activity?.title = title

        // Providers are requested before the stored activity. setupForEdit can preselect the
        // provider only if the providers list is already filled.
        loadProviders()
        fetchActivity()

        return root
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activityId = requireArguments().getString(KEY_ACTIVITY_ID)
        setHasOptionsMenu(true)
    }

    /**
     * This runs on every resume so the toolbar shows this screen's back navigation again after
     * returning. Both helpers cast the host to DashboardActivity.
     */
    override fun onResume() {
        super.onResume()
        setBackNavigation()
        if (activity != null) {
            setupNavigationIcon()
        }
    }

    /**
     * Formats the stored start and end as month/day/year and as 12-hour clock time with an AM/PM
     * marker.
     */
    private fun setupForEdit() {
        textStartDate.text = Utils.formatDate("MM/dd/yyyy", newActivityModel.userActivityRetrieved.value?.startTime)
        textEndDate.text = Utils.formatDate("MM/dd/yyyy", newActivityModel.userActivityRetrieved.value?.endTime)
        textStartTime.text = Utils.formatDate("hh:mm a", newActivityModel.userActivityRetrieved.value?.startTime)
        textEndTime.text = Utils.formatDate("hh:mm a", newActivityModel.userActivityRetrieved.value?.endTime)

        val userActivity = newActivityModel.userActivityRetrieved.value

        // The provider is matched by id. Locking the spinner resets its selection to 0, so the
        // real position must be set after locking, not before.
        val positionProvider = newActivityModel.providers.indexOfFirst {
           it.id == userActivity?.provider?.id
        }
        if (positionProvider != -1) {
            disableTouchOnSpinner(spinnerProvider, true)
            spinnerProvider.setSelection(positionProvider)
        }
    }

    /**
     * Runs only in edit mode; the result arrives through userActivityRetrieved.
     */
    private fun fetchActivity() {
        activityId?.let { activityId ->
            newActivityModel.retrieveUserActivity(requireContext(), activityId)
        }
    }

    /**
     * Every adapter item, the trailing hint included, is a Provider. Selecting the hint therefore
     * stores a provider without an id, which the selectedProvider observer ignores and which does
     * not update the description.
     */
    private val onProviderSelectedListener = object : OnItemSelectedListener() {
        override fun onItemSelected(
            adapterView: AdapterView<*>?,
            view: View?,
            i: Int,
            l: Long
        ) {
            val provider = adapterView!!.adapter.getItem(i) as Provider
            newActivityModel.selectedProvider.value = provider

           if (isSelectedProviderValid()) {
                val providerSelectedContentDescription = ("${context?.getString(R.string.placeholder_organization)}. ${provider.name}.")
               spinnerProvider.contentDescription = providerSelectedContentDescription
            }
        }
    }

    /**
     * The rule is non-null and a non-empty id, shared by the load observer, the listener and
     * submission.
     */
    private fun isSelectedProviderValid(): Boolean {
        return newActivityModel.selectedProvider.value != null && newActivityModel.selectedProvider.value!!.id.isNotEmpty()
    }

    /**
     * Unlike the provider listener, this one stores any picked item. An item with an empty id is
     * caught only at submit time by isSelectedActivityValid.
     */
    private val onActivitySelectedListener = object : OnItemSelectedListener() {
        override fun onItemSelected(
            adapterView: AdapterView<*>?,
            view: View?,
            i: Int,
            l: Long
        ) {
            val activity = adapterView!!.adapter.getItem(i) as ActivityEvent
            newActivityModel.selectedActivity = activity
            val activitySelectedContentDescription = ("${context?.getString(R.string.placeholder_activity_type)}. ${activity.name}")
            spinnerActivity.contentDescription = activitySelectedContentDescription
        }
    }

    private fun isSelectedActivityValid(): Boolean {
        return newActivityModel.selectedActivity != null && newActivityModel.selectedActivity!!.id.isNotEmpty()
    }

    // showing a message box if validation fails
    private fun submitActivity() {

        // The checks run in order (organization, activity type, then date and time), and only the
        // first failure is reported.
        if (!isSelectedProviderValid()) {
            MessageBox.showWarning(requireActivity(),
                getString(R.string.new_activity_organization_required_message))
            return
        }

        if (!isSelectedActivityValid()) {
            MessageBox.showWarning(requireActivity(),
                getString(R.string.new_activity_activity_type_required_message))
            return
        }

        if (!isDateTimeValid()) {
            MessageBox.showWarning(requireActivity(),
                getString(R.string.message_schedule_visit_date_invalid))
            return
        }

        // The !! are covered by the checks above. The user id falls back to an empty string when
        // no user is signed in.
        val providerId = newActivityModel.selectedProvider.value!!.id
        val activityEventCode = newActivityModel.selectedActivity!!.code
        val activityName = newActivityModel.selectedActivity!!.name
        val activityNotes = newActivityModel.selectedActivity!!.notes
        val userId =
            AccountManager.shared(requireContext()).currentUser?.id ?: ""
        // Both instants come from the same picker values that isDateTimeValid just compared, with
        // seconds and milliseconds set to zero.
        val startDate = getStartDateAndTime()
        val endDate = getEndDateAndTime()

        val activityParam = NewActivityParameter(
            providerId,
            userId,
            activityEventCode,
            activityName,
            activityNotes,
            startDate,
            endDate
        )

        // The non-null id selects update and passes that id; otherwise a new activity is created.
        val id = activityId
        if (id != null) {
            newActivityModel.updateActivity(applicationContext, activityParam, visitEventsViewModel, activityId!!)
        } else {
            newActivityModel.createActivity(applicationContext, activityParam, visitEventsViewModel)
        }
    }

    /**
     * Replaces the drawer icon and label in the host toolbar with a back icon and the back text.
     */
    private fun setupNavigationIcon() {
        val dashboardActivity = activity as DashboardActivity
        dashboardActivity.toolbar?.findViewById<ImageView>(R.id.drawer_icon)
            ?.setImageResource(R.drawable.ic_back_navigation)
        val barText = dashboardActivity.toolbar?.findViewById<TextView>(R.id.drawer_text)
        barText?.text = getText(R.string.action_back)
    }

    /**
     * The standard navigation icon is removed, and both the toolbar navigation click and the
     * custom back button lead to onBackPressed. The visits menu is hidden while this screen shows.
     */
    private fun setBackNavigation() {
        val dashboardActivity = activity as DashboardActivity
        dashboardActivity.toolbar?.setNavigationOnClickListener {
            onBackPressed()
        }
        dashboardActivity.toolbar?.navigationIcon = null
        dashboardActivity.toolbar?.findViewById<View>(R.id.main_back_button)?.visibility = View.VISIBLE
        dashboardActivity.toolbar?.findViewById<View>(R.id.visits_menu)?.visibility = View.GONE
        dashboardActivity.toolbar?.findViewById<View>(R.id.main_back_button)
            ?.setOnClickListener { onBackPressed() }
    }

    /**
     * Asks whichever fragment currently sits in R.id.container to go back, which need not be this
     * one. Nothing happens if that fragment is not a BaseFragment.
     */
    fun onBackPressed() {
        val fragment = activity?.supportFragmentManager?.findFragmentById(R.id.container)
        if (fragment is BaseFragment) {
            fragment.goBack()
        }
    }

    /**
     * Only hides the soft keyboard; it returns false without doing any navigation itself.
     */
    override fun goBack(): Boolean {
        view?.closeKeyboard()
        return false
    }


    /**
     * The delete item is clicked through its action view, and a click on a custom action view does
     * not reach onOptionsItemSelected, so the click is forwarded by hand. The accessibility
     * delegate makes screen readers announce the view with a button role description.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_delete_message, menu)

        deleteActivityItem = menu.findItem(R.id.action_delete)
        // only shown when editing an existing activity
        deleteActivityItem.isVisible = activityId != null
        deleteActivityItem.actionView?.setOnClickListener { onOptionsItemSelectedFragment(deleteActivityItem) }
        deleteActivityItem.actionView?.let {
            ViewCompat.setAccessibilityDelegate(
                it,
                object : AccessibilityDelegateCompat() {
                    override fun onInitializeAccessibilityNodeInfo(
                        host: View,
                        info: AccessibilityNodeInfoCompat
                    ) {
                        super.onInitializeAccessibilityNodeInfo(host, info)
                        val customStringVoiceOver = applicationContext.getString(R.string.voiceover_button)
                        info.roleDescription = customStringVoiceOver
                    }
                })
        }
    }

    /**
     * The confirmation appears only once the stored activity has loaded. The delete item counts as
     * handled either way.
     */
    private fun onOptionsItemSelectedFragment(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.action_delete -> {
                if (newActivityModel.userActivityRetrieved.value != null) {
                    val msg = R.string.message_delete_activity_confirmation
                    showDialogWithOptions(msg, R.string.alert_title_confirm, R.string.action_delete,
                        R.string.action_cancel, actionPositive = { deleteUserActivity() })
                }

                true
            }
            else -> {
                false
            }
        }
    }

    private fun loadProviders() {
        newActivityModel.loadProviders(requireActivity())
    }

    /**
     * Runs only in edit mode, after the user confirms in the dialog.
     */
    private fun deleteUserActivity() {
        activityId?.let {
            newActivityModel.deleteUserActivity(requireContext(), visitEventsViewModel, it)
        }
    }

    /**
     * The view model reads the provider itself; a missing required value surfaces as the exception
     * that checkBy catches.
     */
    private fun loadActivities() {
        newActivityModel.loadActivitiesProvider(requireContext())
    }


    // Validation
    private fun thereAreDates(): Boolean {
        // Reads the view model values, not the text views, so fields that the pickers cleared
        // count as missing.
        val startDate = newActivityModel.startDate.value
        val startTime = newActivityModel.startTime.value
        val endDate = newActivityModel.endDate.value
        val endTime = newActivityModel.endTime.value

        return startDate != null && startTime != null && endDate != null && endTime != null
    }

    private fun isDateTimeValid(): Boolean {
        // All four values must be present, and an end not after the start is rejected. The
        // picker callbacks also clear a value that conflicts with its counterpart.
        if (!thereAreDates()) return false
        // Example: start 09:00 and end 09:00 on the same day gives end.after(start) false and is
        // rejected; an end of 09:05 passes.
        val start = createDateInMinutes(newActivityModel.startDate.value!!, newActivityModel.startTime.value!!)
        val end = createDateInMinutes(newActivityModel.endDate.value!!, newActivityModel.endTime.value!!)
        return end.after(start)
    }

    /**
     * Month stays 0-based, as Calendar expects and as DatePickerDialog supplies it. getInstance
     * carries the current seconds, so zeroing them makes two values in the same minute compare
     * equal.
     */
    private fun createDateInMinutes(date: ActivityDate, time: ActivityTime): Calendar {
        val calendar = Calendar.getInstance()
        calendar.set(date.year, date.month, date.dayOfMonth, time.hourOfDay, time.minute)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    // Utils
    abstract class OnItemSelectedListener : AdapterView.OnItemSelectedListener {

        /**
         * The base class supplies an empty onNothingSelected, so the two spinner listeners only
         * implement onItemSelected.
         */
        abstract override fun onItemSelected(adapterView: AdapterView<*>?, view: View?, i: Int, l: Long)

        override fun onNothingSelected(adapterView: AdapterView<*>?) {}
    }

    // Events
    private val onDateSelectedListener = View.OnClickListener { view ->
        val isStartDate = view.id == R.id.buttonSetStartDate

        // The picker opens on the stored date, or on today when none is set yet.
        var activityDate = if (isStartDate) {
            newActivityModel.startDate.value
        } else {
            newActivityModel.endDate.value
        }
        if (activityDate == null) {
            val calendar = Calendar.getInstance()
            activityDate = ActivityDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))
        }
        // The callback stores the date, clears that side's time when the date is today and the
        // time has passed, then checks the pair. Example: an existing end date earlier than a
        // newly picked start date is cleared, and the reverse case clears the start date.
        val dialog = DatePickerDialog(requireContext(), { _, year, monthOfYear, dayOfMonth ->
            updatePickDate(year, monthOfYear, dayOfMonth, isStartDate)
            resetPickTime(isStartDate)

            if (!isStartDate) {
                // check if there is an start date
                val startDate = newActivityModel.startDate.value
                if (startDate != null) {
                    // check if end is lower than start date
                    val endDate = newActivityModel.endDate.value
                    if (endDate != null
                        && endDate.date.time < startDate.date.time) {
                        newActivityModel.startDate.value = null
                    }
                }
            } else {
                // check if there is an end date
                val endDate = newActivityModel.endDate.value
                if (endDate != null) {
                    // check if start is later than end date
                    val startDate = newActivityModel.startDate.value
                    if (startDate != null &&
                        endDate.date.time < startDate.date.time
                    ) {
                        newActivityModel.endDate.value = null
                    }
                }
            }
        },
            activityDate.year, activityDate.month, activityDate.dayOfMonth
        )
        // Picking an end date needs a start date; without one the click opens nothing. minDate
        // keeps days before the start from being chosen.
        if (!isStartDate) {
            val startDate = newActivityModel.startDate.value

            if (startDate != null) {
                dialog.datePicker.minDate = startDate.date.time
                dialog.show() // needs to be always invoked after setting the minDate, no need the else
            }

            return@OnClickListener
        }
        dialog.show()
    }

    private val onTimeSelectedListener = View.OnClickListener { view ->
        val isStartTime = view.id == R.id.buttonSetStartTime
        // The picker opens on the stored time, or on the current time when none is set.
        var activityTime = if (isStartTime) {
            newActivityModel.startTime.value
        } else {
            newActivityModel.endTime.value
        }
        if (activityTime == null) {
            val calendar = Calendar.getInstance()
            activityTime = ActivityTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE))
        }

        var hourOfDay = activityTime.hourOfDay
        var minute = activityTime.minute
        val startDate = newActivityModel.startDate.value?.date
        val endDate = newActivityModel.endDate.value?.date

        var startTime : ActivityTime? = null
        // These stay -1 unless an end time is being picked on the same day as the start. They are
        // passed to the dialog factory as its lower-bound hour and minute.
        var sHourOfDay = -1
        var sMinute = -1

        // When picking the end time on the start's day, the bound is the start time plus 5
        // minutes, matching the picker's 5-minute interval.
        if (Utils.isSameDay(startDate, endDate) && !isStartTime) {
            startTime = newActivityModel.startTime.value
            startTime?.let {
                sHourOfDay = it.hourOfDay

                // If the previous time and now time are the same will setup the next minute for selection
                sMinute = it.minute + 5
            }
        }
        // Example: start 10:00 on the same day with end unset, or end 09:30 (not after start),
        // opens the picker at 10:05. An end of 11:00 keeps 11:00.
        if (startTime != null && newActivityModel.endTime.value != null && startTime.toDate() >= newActivityModel.endTime.value!!.toDate()) {
            hourOfDay = sHourOfDay
            minute = sMinute
        } else if (startTime != null && newActivityModel.endTime.value == null) {
            hourOfDay = sHourOfDay
            minute = sMinute
        }

        // Besides the opening time and the lower bound, the factory gets false and a 5-minute
        // interval.
        IntervalTimePickerDialogFactory.getIntervalTimePickerDialog(requireContext(), hourOfDay, minute, false, 5,
            sHourOfDay, sMinute)
        { _, hourOfDay, minute ->
            updatePickTime(hourOfDay, minute, isStartTime)

            // The dates are read again inside the callback, since they may have changed after the
            // dialog opened.
            val startDate = newActivityModel.startDate.value?.date
            val endDate = newActivityModel.endDate.value?.date

            // we are checking this here instead of when the dialog closes down, it's better
            // for end users
            if (Utils.isSameDay(startDate, endDate)) {
                // Example: setting start to 15:00 while a same-day end is 14:00 clears the end.
                // Equal times are not cleared here but are rejected at submit time.
                val startTime = newActivityModel.startTime.value?.toDate()
                val endTime = newActivityModel.endTime.value?.toDate()
                if (startTime != null && endTime != null
                    && (startTime).after(endTime)) {
                    newActivityModel.endTime.value = null
                }
            }
        }.show()
    }

    // Set the selected value
    private fun updatePickDate(year: Int, monthOfYear: Int, dayOfMonth: Int, isStartDate: Boolean) {
        // The values are stored as the picker gives them, month 0-based, which Calendar.set later
        // expects.
        if (isStartDate) {
            newActivityModel.startDate.value = ActivityDate(year, monthOfYear, dayOfMonth)
        } else {
            newActivityModel.endDate.value = ActivityDate(year, monthOfYear, dayOfMonth)
        }
    }

    /**
     * Stores the chosen time on the side named by isStartTime and does no checking of its own; the
     * callbacks that call it do the checks.
     */
    private fun updatePickTime(hourOfDay: Int, minute: Int, isStartTime: Boolean) {
        if (isStartTime) {
            newActivityModel.startTime.value = ActivityTime(hourOfDay, minute)
        } else {
            newActivityModel.endTime.value = ActivityTime(hourOfDay, minute)
        }
    }

    // allows us to reset the time if after changing the date return a time that is not valid
    private fun resetPickTime(isStartTime: Boolean) {
        // This acts only when the chosen date is today. Example: with the time now 10:00, a stored
        // start time of 08:00 is cleared, and the user must pick it again.
        if (isStartTime) {
            val startDate = newActivityModel.startDate.value
            if (Utils.isToday(startDate?.date)) {
                val now = Calendar.getInstance()
                val startTime = newActivityModel.startTime.value
                if (startTime != null && startTime.toDate().compareTo(now.time)< 0) {
                    newActivityModel.startTime.value = null
                }
            }
        } else {
            // The end side follows the same rule, clearing a past end time once the end date is
            // today.
            val endDate = newActivityModel.endDate.value
            if (Utils.isToday(endDate?.date)) {
                val now = Calendar.getInstance()
                val endTime = newActivityModel.endTime.value
                if (endTime != null && endTime.toDate().compareTo(now.time)< 0) {
                    newActivityModel.endTime.value = null
                }
            }
        }
    }

    // Accessors
    private fun getStartDateAndTime(): Date {
        // The !! hold because submitActivity calls this only after isDateTimeValid has passed.
        val startDate = newActivityModel.startDate.value!!
        val startTime = newActivityModel.startTime.value!!
        val calendar = Calendar.getInstance()
        calendar.set(startDate.year, startDate.month, startDate.dayOfMonth, startTime.hourOfDay, startTime.minute, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * Mirrors getStartDateAndTime for the end values, with seconds and milliseconds zeroed the
     * same way.
     */
    private fun getEndDateAndTime(): Date {
        val endDate = newActivityModel.endDate.value!!
        val endTime = newActivityModel.endTime.value!!
        val calendar = Calendar.getInstance()
        calendar.set(endDate.year, endDate.month, endDate.dayOfMonth, endTime.hourOfDay, endTime.minute, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar.time
    }

    /**
     * The empty-named placeholder is appended after the real providers, so spinner positions 0 to
     * n-1 match indices in newActivityModel.providers, and index lookups such as setupForEdit's
     * can go straight to setSelection.
     */
    private fun createProvidersWithHint(): List<Provider> {
        val list = ArrayList<Provider>()
        list.addAll(newActivityModel.providers)
        list.add(Provider.EMPTY_PROVIDER.copy(name = ""))
        return list
    }

    /**
     * Same layout for activity types, which lets indexOfFirst on providerActivitiesRetrieved serve
     * as a spinner position.
     */
    private fun createActivitiesWithHint(): List<ActivityEvent> {
        val list: ArrayList<ActivityEvent> = ArrayList<ActivityEvent>()
        list.addAll(newActivityModel.providerActivitiesRetrieved)
        list.add(ActivityEvent.EMPTY_ACTIVITY.copy(name = ""))
        return list
    }

    /**
     * Uses a padded layout for the closed spinner and an unpadded one for dropdown rows.
     */
    private fun createHintAdapter(list: List<Any>) : AppSpinner.HintAdapter {
        val adapter = AppSpinner.HintAdapter(requireActivity(), R.layout.simple_spinner_item_with_padding, list)
        adapter.setDropDownViewResource(R.layout.simple_list_item_1_no_padding)
        return adapter
    }

    /**
     * Locking also resets the selection to position 0, the first real item and not the trailing
     * hint. Either way, an open dropdown is closed before the lock state changes.
     */
    private fun disableTouchOnSpinner(appSpinner: AppSpinner, disable: Boolean) {
        if (disable) {
            appSpinner.setSelection(0)
            appSpinner.hideSpinnerDropDown()
            appSpinner.disableDropdown(true)
        } else {
            appSpinner.hideSpinnerDropDown()
            appSpinner.disableDropdown(false)
        }


    }

    // Utils
    private fun checkBy(block: () -> Unit) {
        // Only NewVisitFragment.RequiredParamException is turned into an error message; any other
        // exception propagates to the caller.
        try {
            block.invoke()
        } catch (exception: NewVisitFragment.RequiredParamException) {
            MessageBox.showError(requireActivity(), exception.message)
        }
    }

}
