/*
 * Backs the screen for creating, editing, loading and deleting a visit activity, and hands every
 * result to the view through LiveData fields. Create, update, retrieve and delete all run in the
 * same order: disable the save button, set a progress text, call Cloud2.VisitRepository, publish
 * the result or an error message, then re-enable the button. Edit mode depends on state that
 * earlier calls fill in. loadProviders fills providers, loadActivitiesProvider fills
 * providerActivitiesRetrieved and retrieveUserActivity fills userActivityRetrieved, all before
 * setupForEdit copies them into the selection and date/time fields. Created, updated and deleted
 * activities are also passed on to a VisitEventsViewModel supplied by the caller.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.CreatedActivity
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.NewActivityParameter
import com.renvator.evv.models.Provider
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Progress and message fields come from BaseViewModel, and the nested ActivityDate and
 * ActivityTime keep picker values as plain ints and build a Date or display text only when asked.
 */
class NewActivityViewModel: BaseViewModel() {

    /**
     * In this class it is set only by setupForEdit, to the first loaded provider activity whose
     * code matches the retrieved one, or to null when none matches.
     */
    var selectedActivity: ActivityEvent? = null
    /**
     * Set to true while create, update, retrieve or delete runs, and reset to false after either
     * the success or the failure branch.
     */
    val disableSaveActivityButton = MutableLiveData<Boolean>()
    /**
     * Filled synchronously by loadProviders, and setupForEdit searches it by provider id.
     */
    var providers: List<Provider> = listOf()
    /**
     * This is a var holding a LiveData, so observers bind to whichever instance is current;
     * loadActivitiesProvider reads its id and setupForEdit writes it.
     */
    var selectedProvider = MutableLiveData<Provider>()

    /**
     * Fired just before providers is read, and the matching end event follows within the same
     * call.
     */
    val startLoadingProvidersAction = MutableLiveData<Unit>()

    val endLoadingProvidersAction = MutableLiveData<Unit>()

    /// Used to show loading spinner while the visit events of a provider are being retrieved.
    val startLoadingProvidersActivitiesAction = MutableLiveData<Unit>()

    /// Delivers the retrieved visit events of a provider together with an optional error message.
    val endLoadingProvidersActivitiesAction = MutableLiveData<Pair<List<ActivityEvent>, String?>>()

    /**
     * The month is the zero-based Calendar value, because setupForEdit fills it from
     * Calendar.MONTH.
     */
    val startDate = MutableLiveData<ActivityDate>()
    val startTime = MutableLiveData<ActivityTime>()

    val endDate = MutableLiveData<ActivityDate>()
    val endTime = MutableLiveData<ActivityTime>()

    /**
     * Published only after the VisitEventsViewModel has received the same created object.
     */
    val userActivityCreated = MutableLiveData<CreatedActivity>()
    val userActivityUpdated = MutableLiveData<CreatedActivity>()

    /**
     * Carries the id of the deleted activity and is set only after the repository delete returns
     * without throwing.
     */
    val userActivityDeleted = MutableLiveData<String>()

    /// Holds the retrieved user activity, or null when it could not be retrieved.
    val userActivityRetrieved = MutableLiveData<ActivityEvent?>()

    /**
     * Overwritten on every loadActivitiesProvider call, and set to an empty list when the call
     * fails.
     */
    var providerActivitiesRetrieved: List<ActivityEvent> = listOf()
    /**
     * Nothing in this class writes to it.
     */
    val openAction = SingleLiveEvent<ActivityEvent>()

    /// Loads the providers allowed for activities and stores them in `providers`.
    fun loadProviders(context: Context) {
        // LiveData values must be set on the main thread, and this applies to every assignment in
        // this class.
        startLoadingProvidersAction.value = Unit
        providers = AccountManager.shared(context).allowActivityProviders()
        endLoadingProvidersAction.value = Unit
    }

    /// Load visit events of the given provider stored in selectedProvider.value
    /// So that the user can select the activity performed during visit.
    fun loadActivitiesProvider(context: Context) {
        begin {
            startLoadingProvidersActivitiesAction.value = Unit
            var errorResult: ErrorResult? = null
            var activitiesResults: List<ActivityEvent> = listOf()

            try {
                // When no provider is selected, the request is still sent with an empty id.
                val providerId = selectedProvider.value?.id ?: ""
                activitiesResults = Cloud2.VisitRepository.getActivitiesOfProvider(context, providerId = providerId)
            } catch (error: Exception) {
                errorResult = ErrorResult.makeCommonError(context, error)
            }

            // Both outcomes reach this line: after an exception activitiesResults is still the
            // empty list, so observers get the empty list with a message, while on success the
            // message is null.
            providerActivitiesRetrieved = activitiesResults
            endLoadingProvidersActivitiesAction.value = Pair(providerActivitiesRetrieved, errorResult?.message)

        }.end()
    }

    fun createActivity(context: Context, parameter: NewActivityParameter, visitEventsViewModel: VisitEventsViewModel) {
        begin {
            // The button stays disabled until the repository call returns or throws.
            disableSaveActivityButton.value = true
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                val createdActivity = Cloud2.VisitRepository.createNewActivity(context, parameter)
                // If the repository throws, neither the VisitEventsViewModel nor
                // userActivityCreated is touched, and the catch only clears the progress and shows
                // the ErrorResult text.
                visitEventsViewModel.onActivityCreatedAction(createdActivity)
                showProgress.value = null
                userActivityCreated.value = createdActivity
            } catch (error: Exception) {
                showProgress.value = null
                val errorResult = ErrorResult.makeCommonError(context, error)
                showMessage.value = messageError(errorResult.message)
            }

            disableSaveActivityButton.value = false
        }.end()
    }

    fun updateActivity(context: Context, parameter: NewActivityParameter, visitEventsViewModel: VisitEventsViewModel, activityId: String) {
        begin {
            disableSaveActivityButton.value = true
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                // Same flow as createActivity, except that activityId selects the activity to
                // change and the list view model receives onActivityUpdatedAction.
                val editedActivity = Cloud2.VisitRepository.updateActivity(context, parameter, activityId)
                visitEventsViewModel.onActivityUpdatedAction(editedActivity)
                showProgress.value = null
                userActivityUpdated.value = editedActivity
            } catch (error: Exception) {
                showProgress.value = null
                val errorResult = ErrorResult.makeCommonError(context, error)
                showMessage.value = messageError(errorResult.message)
            }

            disableSaveActivityButton.value = false
        }.end()
    }

    /// Retrieve user's activity from the repository.
    /// - Parameter activityId: the ID of the activity to be retrieved.
    fun retrieveUserActivity(context: Context, activityId: String) {
        begin {
            disableSaveActivityButton.value = true
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                // The progress text is cleared before the fetch, so it is reset whether or not
                // getActivity throws.
                showProgress.value = null
                val activity = Cloud2.VisitRepository.getActivity(context, activityId)
                userActivityRetrieved.value = activity
            } catch (error: Exception) {
                showProgress.value = null
                // Every failure, whatever its cause, is reported with the same removed-visit
                // message, and userActivityRetrieved is then set to null.
                showMessage.value = messageError(
                    context.getString(R.string.message_visit_cancelled_remotely),
                    context.getString(R.string.text_visit_removed)
                )

                userActivityRetrieved.value = null
            }

            disableSaveActivityButton.value = false
        }.end()
    }

    /// Delete Activity by ID.
    /// - Parameter activityId: the ID of the activity to be deleted.
    fun deleteUserActivity(context: Context, visitEventsViewModel: VisitEventsViewModel, activityId: String) {
        begin {
            disableSaveActivityButton.value = true
            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                showProgress.value = null
                // An exception here skips both the list update and userActivityDeleted, so the
                // list drops the id only after the repository delete has finished.
                Cloud2.VisitRepository.deleteActivity(context, activityId)
                visitEventsViewModel.onActivityDeletedAction(activityId)
                userActivityDeleted.value = activityId
            } catch (error: Exception) {
                showProgress.value = null
                showMessage.value = messageError(
                    context.getString(R.string.message_visit_cancelled_remotely),
                    context.getString(R.string.text_visit_removed)
                )

                userActivityRetrieved.value = null
            }

            disableSaveActivityButton.value = false
        }.end()
    }

    class ActivityDate(val year: Int, val month: Int, val dayOfMonth: Int) {
        override fun toString(): String {
            val c: Calendar = Calendar.getInstance()
            // Calendar.set with year, month and day keeps the current hour, minute and second, so
            // date carries the time of day at the moment of the call; for example, month 0 and
            // dayOfMonth 5 print as 01/05 followed by the year.
            c.set(year, month, dayOfMonth)
            val date: Date = c.time
            // Locale.US keeps the digits and the slash layout fixed whatever the device locale is.
            val sdf = SimpleDateFormat("MM/dd/yyyy", Locale.US)
            return sdf.format(date)
        }

        val date: Date get() {
            val c: Calendar = Calendar.getInstance()
            c.set(year, month, dayOfMonth)
            return c.time
        }
    }

    class ActivityTime(val hourOfDay: Int, val minute: Int) {
        override fun toString(): String {
            val c = Calendar.getInstance()
            // Calendar.getInstance starts from now, so the day stays today and only the hour and
            // minute are replaced, with seconds and milliseconds set to zero.
            c[Calendar.HOUR_OF_DAY] = hourOfDay
            c[Calendar.MINUTE] = minute
            c[Calendar.SECOND] = 0
            c[Calendar.MILLISECOND] = 0
            val date: Date = c.time
            // For example, hourOfDay 13 and minute 5 format as 01:05 PM.
            val sdf = SimpleDateFormat("hh:mm a", Locale.US)
            return sdf.format(date)
        }

        /**
         * Returns today's date at hourOfDay and minute, with no link to any ActivityDate.
         */
        fun toDate(): Date {
            val c = Calendar.getInstance()
            c[Calendar.HOUR_OF_DAY] = hourOfDay
            c[Calendar.MINUTE] = minute
            c[Calendar.SECOND] = 0
            c[Calendar.MILLISECOND] = 0
            return c.time
        }
    }

    /// Getting the data ready for edit mode. The activity and provider matching the retrieved
    /// user activity are selected from the already loaded lists.
    fun setupForEdit() {
        // Selecting the activity of the visit.
        selectedActivity = this.providerActivitiesRetrieved.firstOrNull{ activity ->
            activity.code == userActivityRetrieved.value?.code
        }

        // Select the provider associated to the visit.
        selectedProvider.value = this.providers.firstOrNull { provider ->
            provider.id == this.userActivityRetrieved.value?.provider?.id
        }

        // Setting the dates and times of the visit in the view model so the view can apply them.
        var c = Calendar.getInstance()
        // retrieveUserActivity must already have published a non-null activity with start and end
        // times, or the !! throws NullPointerException. The selections above use firstOrNull, so
        // they become null when the lists were not loaded or hold no match.
        c.time = userActivityRetrieved.value?.startTime!!

        // One Calendar is split into a date part and a time part; a start at 14:30 gives
        // ActivityTime(14, 30).
        startDate.value = ActivityDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        startTime.value = ActivityTime(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])

        // A fresh Calendar is used for the end, so no field from the start value carries over.
        c = Calendar.getInstance()
        c.time = userActivityRetrieved.value?.endTime!!
        endDate.value = ActivityDate(c[Calendar.YEAR], c[Calendar.MONTH], c[Calendar.DAY_OF_MONTH])
        endTime.value = ActivityTime(c[Calendar.HOUR_OF_DAY], c[Calendar.MINUTE])
    }

}
