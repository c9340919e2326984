/*
 * Holds the visit and activity list for the chosen schedule period and keeps a per-day map of it
 * for the view. setSchedule fixes the date range, and fetchVisits loads one page of visits and
 * activities from Cloud2.VisitRepository into _visitModels, then setMapOfVisitsAndDates rebuilds
 * the grouped map from that list. The single-item updates work on a shallow copy of _visitModels,
 * assign it back and rebuild the map. refresh and reset set paging back to the first page and
 * signal fetchAction, which the observer answers with a new fetchVisits call. Separate flows carry
 * today's home list, weekly hour totals and offline or error events.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.content.Intent
import android.util.Range
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.collection.mapAsMutableList
import com.renvator.evv.Configuration
import com.renvator.evv.R
import com.renvator.evv.extensions.isSessionExpired
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.PendingSubmissionManager
import com.renvator.evv.models.ActivityEvent
import com.renvator.evv.models.CarePlan
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.EventType
import com.renvator.evv.models.Patient
import com.renvator.evv.models.SchedulePeriod
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.TellusEnvironment
import com.renvator.evv.utils.UiTypeHelper
import com.renvator.evv.utils.UpdateHelper
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * _visitModels is the single source list here, and every grouped map is derived from it, so any
 * change to the list must be followed by setMapOfVisitsAndDates before the view sees it.
 */
class VisitsViewModel : BaseViewModel() {

    val currentSchedule = MutableLiveData<SchedulePeriod>()
    /**
     * refresh sets this back to true, and the public setter function lets callers change it even
     * though the property setter is private.
     */
    var shouldNavigateToNow = true
        private set
    fun setShouldNavigateToNow(value: Boolean) { shouldNavigateToNow = value }
    val openAction = SingleLiveEvent<Visit>()
    val visitInvalidAction = SingleLiveEvent<Visit>()
    val fetchAction = SingleLiveEvent<Boolean>(true)
    val mapsCoordinates = MutableLiveData<Coordinate>()
    val visit = MutableLiveData<Visit>()
    /**
     * Updates usually replace this with a new list. Because toMutableList makes only a shallow
     * copy, the copy and the original still share the same VisitInfoModel objects, so a field
     * changed on a model in the copy also shows in the old list.
     */
    private var _visitModels : List<VisitInfoModel> = arrayListOf()
    val visitModelsForHome = MutableLiveData<List<VisitInfoModel>>(arrayListOf())

    /**
     * Each key is the full date of the first model found on that day, not midnight. Callers that
     * look up a day must therefore normalise the keys, as syncRemoteVisit does.
     */
    private val _mapOfVisitsPerDate = MutableStateFlow<Map<Date, List<VisitInfoModel>>>(mutableMapOf())
    val mapOfVisitsPerDate: StateFlow<Map<Date, List<VisitInfoModel>>> = _mapOfVisitsPerDate
    private val _mapOfVisitsPerDateEnterprise = MutableStateFlow<Map<Date, List<VisitInfoModel>>>(mutableMapOf())
    val mapOfVisitsPerDateEnterprise: StateFlow<Map<Date, List<VisitInfoModel>>> = _mapOfVisitsPerDateEnterprise

    /**
     * Set true before the network call in fetchVisits and false at its end. While it is true,
     * fetchVisits returns at once and refresh does nothing.
     */
    private var _fetching = false
    val fetching: Boolean
        get() {
            return _fetching
        }
    /**
     * Becomes false when a page returns no visits, which stops further paging. refresh and clear
     * set it back to true.
     */
    private var canNext = true

    /**
     * Assigned only by setSchedule. fetchVisits and both refresh-after-change methods read it, so
     * setSchedule must run before any of them.
     */
    lateinit var range: Range<Date>

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()
    /**
     * checkForUpdates does nothing until this is true, and only fetchVisits sets it.
     */
    var firstFetchCompleted = false

    /**
     * Receives the local visit to open when the visit can't be loaded while offline
     * or while the visits service is down.
     */
    val openVisitInOfflineMode = MutableLiveData<Visit>()

    /**
     * Keep a reference date for the this schedule period.
     */
    var lastScheduleDate: Date? = null

    /**
     * Keep a reference of the current recipientId for the this schedule period.
     */
    var lastRecipientId: String? = null
    private val _itsLoadingWeeklyStats = MutableStateFlow(true)
    val itsLoadingWeeklyStats : StateFlow<Boolean> = _itsLoadingWeeklyStats
    /**
     * The two durations are in hours, rounded to two decimals by getHours.
     */
    private val _weeklyStats = MutableStateFlow(Triple(0, 0.0, 0.0)) //visits - realDuration - totalDuration
    val weeklyStats : StateFlow<Triple<Int, Double, Double>> = _weeklyStats
    val offlineModeState = MutableStateFlow(false)
    val offlineMode = MutableLiveData(false)
    val showOfflineWarning = SingleLiveEvent<Unit>()
    val validateServiceHealth = SingleLiveEvent<Unit>()

    private val _visitsSyncronized = MutableStateFlow(false)
    val visitsSyncronized : StateFlow<Boolean> = _visitsSyncronized.asStateFlow()

    val callToSupport = SingleLiveEvent<Unit>()

    /**
     * This zero-based page index is sent to both getVisits and getActivities. Page 0 replaces the
     * list and later pages append to it.
     */
    private var page = 0

    fun isTodaySchedule() : Boolean = currentSchedule.value == SchedulePeriod.TODAY

    fun setSynchronized(sync: Boolean) {
        _visitsSyncronized.value = sync
    }

    /**
     * A null recipient changes nothing. Otherwise the list is cleared and a fetch is signalled
     * unless the schedule is already RANGE_30_DAYS for the same recipient. For example, with
     * RANGE_30_DAYS and lastRecipientId "A", recipient "B" triggers the reset. lastRecipientId
     * itself is set later by fetchVisits.
     */
    fun initRecipientScheduleAndVisits(recipient: Patient?) {
        recipient?.let {
            // validate if we don't have a schedule or we change of client
            if (currentSchedule.value != SchedulePeriod.RANGE_30_DAYS || (currentSchedule.value == SchedulePeriod.RANGE_30_DAYS && lastRecipientId !=  it.id)) {
                setSchedule(SchedulePeriod.RANGE_30_DAYS)
                reset()
            }
        }
    }

    /**
     * range is assigned before currentSchedule, so any observer that reacts to the new schedule
     * reads the matching range.
     */
    fun setSchedule(schedule: SchedulePeriod) {

        range = schedule.toRange()
        currentSchedule.value = schedule
        lastScheduleDate = Date()
    }

    /**
     * On success every service of the remote visit is marked completed and the visit is posted to
     * visit. On any failure remoteVisit is null, so a list refresh is signalled and visit is set
     * to null, whichever message or offline path ran in the catch.
     */
    fun getVisit(context: Context, localVisit: Visit) {
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)


            val remoteVisit = try {
                Cloud2.VisitRepository.getVisit(context, localVisit.id)
            } catch (e: Exception) {
                showProgress.value = null
                // The exception text is lowercased so the substring test below matches whatever
                // the letter case of the class name.
                val error = e.toString().lowercase(Locale.ENGLISH)
                val result = ErrorResult.makeCommonError(context, e)

                // With no network, or with the visits service marked down, the local copy is
                // opened and no error message is shown.
                if (result.noNetwork || OfflineManager.visitsServiceIsDown) {
                    //Open visit in offline Mode
                    openVisitInOfflineMode.value = localVisit
                } else {
                    if (error.contains("entitynotfoundexception")) {
                        showMessage.value = messageError(
                            context.getString(R.string.message_visit_cancelled_remotely),
                            context.getString(R.string.text_visit_removed)
                        )
                    } else {
                        showMessage.value = messageError(result.message)
                    }
                }
                null
            }


            if (remoteVisit != null) {
                // Mark all services as completed
                remoteVisit.services.forEach {
                    it.completed = true
                }

                visit.value = remoteVisit
            } else {
                // Nothing happens here while a fetch is running, because refresh returns early
                // when _fetching is true.
                refresh()
                visit.value = null
            }

            showProgress.value = null
        }.end()
    }

    /**
     * This fun refresh the visit and add a visit when:
     *   It doesn't exist in the visits List
     *   The scheduleStartDate is before the upperDate and after the lowerDate
     */
    fun refreshCreatedOrStartedOrCancelledVisit(context: Context, visitId : String) {

        // A failed load goes through checkIfCanceledVisit, which drops the visit from the list
        // only for not-found errors. After that remoteVisit is null and nothing else changes.
        begin {

            //Get the remote visit
            var remoteVisit = try {
                Cloud2.VisitRepository.getVisit(context, visitId)
            }catch (e: Exception){
                checkIfCanceledVisit(context, e, visitId)
                null
            }

            //Get the pending status of the visit
            val pendingStatus = remoteVisit?.getPendingStatus(context)
            var isPendingActivity = false

            // The local pending status replaces the remote one only while offline. Online, the
            // server status stands and isPendingActivity stays false.
            if(pendingStatus != null && OfflineManager.isOffline()){
                //Assign the pending status to the downloadedVisit
                remoteVisit?.status = pendingStatus
                isPendingActivity = true
            }

            if(remoteVisit != null){

                //copy the current visit list
                val futureVisitModels : MutableList<VisitInfoModel> = _visitModels.toMutableList()

                //can be a cancelled visit
                if(!remoteVisit.isCancelled){

                    //validating if the new visit exist in the _visitModel list and update it or return null
                    var visitAlreadyLoaded : VisitInfoModel? = futureVisitModels.firstOrNull { it.visit?.id == remoteVisit.id }

                    // A visit not yet in the list is not inserted directly. If its scheduled start
                    // lies strictly inside the range, a full refresh is signalled instead, and
                    // return skips the rebuild below. If it lies outside, the list stays as it was
                    // and is only re-sorted.
                    if (visitAlreadyLoaded == null){

                        //Validate that the scheduleStartDate is before the upperRange
                        if(remoteVisit.scheduledStartTime.before(range.upper)){
                            //Validate that the scheduleStartDate is after the lowerRange
                            if(remoteVisit.scheduledStartTime.after(range.lower)){

                                //Check the schedule type
                                if(currentSchedule.value == SchedulePeriod.RANGE_30_DAYS){
                                    fetchVisitsForHome(context)
                                }

                                //refresh the list
                                refresh()
                                return@begin
                            }
                        }

                    } else {
                        //update status and pending state
                        visitAlreadyLoaded = futureVisitModels.firstOrNull { it.visit?.id == visitId }
                        // The model is shared with _visitModels, so this change is visible at
                        // once. The refresh call then asks for a full reload unless a fetch is
                        // already running.
                        visitAlreadyLoaded?.visit = remoteVisit
                        visitAlreadyLoaded?.pending = isPendingActivity
                        refresh()
                    }
                } else {
                    //is a cancel visit we are removing from the current list
                    futureVisitModels.removeAll { it.visit?.id == visitId }
                }


                //Sort the list by date
                if(futureVisitModels.size > 1) futureVisitModels.sortBy { it.date }

                //Create a list of Visits and Activities from  VisitInfoModel
                val listOfVisitModels = ArrayList<EventType>()
                futureVisitModels.forEach {
                    it.visit?.let { event -> listOfVisitModels.add(event) }
                }

                // The map is built from _visitModels, so the list must be assigned before
                // setMapOfVisitsAndDates runs.
                _visitModels = futureVisitModels
                setMapOfVisitsAndDates()

            }

            showProgress.value = null
        }.end()
    }

    /**
     * This fun updates the list after an activity was deleted or saved.
     * A saved activity triggers a refresh when it falls inside the current range.
     */
    fun refreshAfterActivityChange(context: Context, activityId : String, status : String) {

        // Only the "deleted" status changes this copy. For "saved" or any other value the copy
        // stays as it is, and the rebuild below just re-sorts the current list.
        val futureVisitModels = _visitModels.toMutableList()

        if(status == "deleted"){

            futureVisitModels.removeAll { it.visit?.id == activityId }

            refresh()

        }else if(status == "saved"){

            begin {

                //Get the remote activity
                val remoteActivity = try {
                    Cloud2.VisitRepository.getActivity(context, activityId)
                }catch (e: Exception){
                    checkIfCanceledVisit(context, e, activityId)
                    null
                }

                if(remoteActivity == null) {

                    showProgress.value = null
                    return@begin
                }

                //If is before the date filtered
                if(!remoteActivity.startTime!!.before(range.upper)){
                    showProgress.value = null
                    return@begin
                }

                //If is after the range filtered
                if(!remoteActivity.endTime!!.after(range.lower)){
                    showProgress.value = null
                    return@begin
                }

                //Check if we are in the 30 days schedule in the home
                if(currentSchedule.value == SchedulePeriod.RANGE_30_DAYS){
                    fetchVisitsForHome(context)
                }

                //refresh the list
                refresh()
            }.end()
        }

        //Sort the list by date
        if(futureVisitModels.size > 1) futureVisitModels.sortBy { it.date }

        //Create a list of Visits and Activities from  VisitInfoModel
        val listOfVisitModels = ArrayList<EventType>()
        futureVisitModels.forEach {
            it.visit?.let { event -> listOfVisitModels.add(event) }
        }

        // As in the visit case, the list is assigned first so the map is rebuilt from it.
        _visitModels = futureVisitModels
        setMapOfVisitsAndDates()

    }


    /**
     * Removes the visit from the list when the error says it no longer exists.
     */
    internal fun checkIfCanceledVisit(context: Context, exception: Exception, visitId: String){

        val result = ErrorResult.makeCommonError(context, exception)
        val error = exception.toString().lowercase(Locale.ENGLISH)

        // Matching is by substring of the lowercased exception text against
        // ErrorResult.NOT_FOUND_EXCEPTIONS. Any other error leaves the list untouched.
        if(ErrorResult.NOT_FOUND_EXCEPTIONS.any { error.contains(it) }){


            val futureVisitModels = _visitModels.toMutableList()
            val visitModel: VisitInfoModel? = futureVisitModels.firstOrNull{ it.visit?.id ==  visitId}

            // Only the first model with this id is removed, and the map is rebuilt only when
            // something was removed.
            if(visitModel != null){
                futureVisitModels.remove(visitModel)

                _visitModels = futureVisitModels
                setMapOfVisitsAndDates()
            }

        }
    }

    /**
     * The guards run in order: paging exhausted, fetch already running, then no context. The rest
     * loads one page of visits and, when there is no recipient, of activities. It merges them into
     * _visitModels, sorts them, rebuilds the map, advances the page and then runs the update and
     * pending-submission checks.
     */
    fun fetchVisits(context: FragmentActivity?, recipientId: String?, visitServiceViewModel: VisitServiceViewModel, updateResult: ActivityResultLauncher<IntentSenderRequest>) {
        begin {

            if (!canNext) {
                return@begin
            }

            if(_fetching) return@begin

            // A missing context empties the list and map, but page, canNext and the refreshing
            // flag are left as they were.
            context ?: run {
                _visitModels = arrayListOf()
                setMapOfVisitsAndDates()
                return@begin
            }

            lastRecipientId = recipientId

            _isRefreshing.emit(true)

            val role = UiTypeHelper.getCurrentRole(context)

            // This is set before the network calls so that overlapping fetchVisits calls and
            // refresh are ignored until the end of this block.
            _fetching = true
            val visitResult = try {
                Cloud2.VisitRepository.getVisits(
                    context,
                    recipientId,
                    role,
                    range.lower,
                    range.upper,
                    this@VisitsViewModel.page,
                    recipientId != null
                )
            }catch (exception : Exception){
                // A failed request counts as an empty page, so canNext becomes false below. The
                // session broadcast is sent for every failure.
                checkIfSessionExpired(context, exception)
                arrayListOf<Visit>()
            }

            // The check runs on the raw server result, so it only sees the active visit when that
            // visit is on this page.
            checkInProgressVisitIsValid(visitResult, visitServiceViewModel)

            // A visit with a local pending status shows that status and is flagged pending.
            // Otherwise the server status is kept and pending is false.
            val visits = visitResult.mapAsMutableList {
                val pendingStatus = it.getPendingStatus(context)
                if (pendingStatus != null) {
                    it.status = pendingStatus
                    VisitInfoModel(it, it.scheduledStartTime,true)
                } else
                    VisitInfoModel(it, it.scheduledStartTime,false)
            }

            // activities are only requested when no recipientId is given
            val activitiesResult = if (recipientId != null) {
                arrayListOf()
            } else {

                // An empty provider list means no activity request is made at all.
                val allowedProviders = AccountManager.shared(context).activitiesAreEnabled()
                if(allowedProviders.isNotEmpty()){
                    try {
                        Cloud2.VisitRepository.getActivities(
                            context,
                            this@VisitsViewModel.page,
                            false,
                            range.lower,
                            range.upper
                        )
                    } catch (exception: Exception){
                        checkIfSessionExpired(context, exception)
                        arrayListOf<ActivityEvent>()
                    }
                }else{
                    //no providers with activities enabled
                    arrayListOf<ActivityEvent>()
                }
            }

            val activities = activitiesResult.mapAsMutableList {
                // Activities are always flagged pending and are dated by their start time.
                VisitInfoModel(it, it.startTime!!,true)
            }

            // For example, if page 0 gives 20 models and page 1 gives 15, the list holds 35 after
            // the second call.
            this@VisitsViewModel._visitModels =
                if (this@VisitsViewModel.page > 0) {
                    this@VisitsViewModel._visitModels.plus(visits).plus(activities)
                } else {
                     visits.plus(activities)
                }

            // A single recipient's list is shown newest first, and the general list oldest first.
            if (recipientId != null) {
                this@VisitsViewModel._visitModels = this@VisitsViewModel._visitModels.sortedByDescending { it.date }
            } else {
                this@VisitsViewModel._visitModels = this@VisitsViewModel._visitModels.sortedBy { it.date }
            }

            //Set the visits
            setMapOfVisitsAndDates()

            // canNext depends only on the visits result. A page with no visits stops paging even
            // if it returned activities.
            page++
            canNext = visitResult.isNotEmpty()

            _isRefreshing.emit(false)

            firstFetchCompleted = true

            // The update check is skipped in the DEMO environment.
            if (Configuration.currentEnvironment != TellusEnvironment.DEMO) {
                checkForUpdates(context, updateResult)
            }

            //Check for pending submissions
            checkForPendingSubmissions(context)

            _fetching = false
        }.end()
    }

    /**
     * Get Visits and Activities for Home
     * Range One Day
     *
     */
    internal suspend fun fetchVisitsForHome(context: Context?){

        // avoid a null context
        context ?: return

        // This always uses the TODAY range and page 0, whatever schedule is shown. Its result goes
        // to visitModelsForHome and not to _visitModels. For activities, the provider lookup sits
        // inside the try, so its failure is also caught.
        val role = UiTypeHelper.getCurrentRole(context)

        val rangeForHome = SchedulePeriod.TODAY.toRange()

        val visitResult = try {
            Cloud2.VisitRepository.getVisits(
                context,
                null,
                role,
                rangeForHome.lower,
                rangeForHome.upper,
                0,
                true
            )
        } catch (exception: Exception){
            checkIfSessionExpired(context, exception)
            arrayListOf<Visit>()
        }


        val activitiesResult = try {
            //check for assigned providers, if empty we should not make a request for activities
            val allowedProviders = AccountManager.shared(context).activitiesAreEnabled()
            if(allowedProviders.isNotEmpty()){
                Cloud2.VisitRepository.getActivities(
                    context,
                    0,
                    true,
                    rangeForHome.lower,
                    rangeForHome.upper
                )
            }else{
                arrayListOf<ActivityEvent>()
            }
        } catch (exception: Exception){
            checkIfSessionExpired(context, exception)
            arrayListOf<ActivityEvent>()
        }

        begin {

            val visits = visitResult.mapAsMutableList {
                val pendingStatus = it.getPendingStatus(context)
                if (pendingStatus != null) {
                    it.status = pendingStatus
                    VisitInfoModel(it, it.scheduledStartTime, true)
                } else
                    VisitInfoModel(it, it.scheduledStartTime, false)
            }

            val activities = activitiesResult.mapAsMutableList {
                VisitInfoModel(it, it.startTime!!, true)
            }

            // The home list is not sorted: visits come first, then activities.
            visitModelsForHome.value = visits.plus(activities)
        }.end()

    }

    /**
     * This replaces the main list with the given models and empties the home list. It does not
     * call setMapOfVisitsAndDates, so the grouped map keeps its old content until that is called.
     */
    fun setVisitsFromVisitModelsForHome(visitModels: List<VisitInfoModel>) {

        _visitModels = visitModels
        visitModelsForHome.value = arrayListOf()
    }

    /*
    * validate if the current IN PROGRESS visit is still valid or could be canceled remotely
    *
    * */
    private fun checkInProgressVisitIsValid(visits : List<Visit>, visitServiceViewModel: VisitServiceViewModel) {

        // This finds the first fetched visit that visitServiceViewModel reports as active.
        // visitInvalidAction fires only when that visit's status is no longer upcoming or in
        // progress.
        val currentVisit = visits.find { it -> visitServiceViewModel.isActiveVisit(it.id) }

        if (currentVisit != null) {

            if(!currentVisit.visitStatus.isUpComingOrInProgress){
                visitInvalidAction.value = currentVisit

            }
        }
    }

    /**
     * Replaces the cached copy of remoteVisit in the visit list and in the map of visits per date.
     */
    fun syncRemoteVisit(remoteVisit: Visit) {

        // Replace the visit in the visit list
        val indexVisit = _visitModels.indexOfFirst { it.visit?.id == remoteVisit.id }

        // The map's lists hold the same model objects as _visitModels, so this assignment usually
        // updates the map entry too.
        if (indexVisit != -1) {
            _visitModels[indexVisit].visit = remoteVisit
        }

        // A visit with no startTime is only replaced in the list. The map lookup uses the
        // startTime's day, while the groups use the model date, which is the scheduled start for
        // visits.
        remoteVisit.startTime?.let { startTime ->
            // Get the key map by visit date: keys are full dates, so they are matched by their day
            val calendar  = getCalendarOnZerosFromDate(startTime)
            // A day with no entry, or a day list with no model of this id, gives null and nothing
            // is changed.
            val visitModel = _mapOfVisitsPerDate.value.entries.firstOrNull { getCalendarOnZerosFromDate(it.key) == calendar }?.value?.firstOrNull { it.visit?.id == remoteVisit.id }
            visitModel?.visit = remoteVisit
        }
    }

    /**
     * Method for mapping the list of visits and activities to format with only one date to be shown as a title on view.
     */
    internal fun setMapOfVisitsAndDates() {

        // Each model date is cut to midnight, and the distinct days are taken in list order. The
        // first model of each day supplies the key, and that day's models form the value. For
        // example, models at 9:00 and 14:00 on one day and 8:00 the next give two keys: the 9:00
        // date maps to both of that day's models, and the 8:00 date to the third. mutableMapOf
        // keeps insertion order, so the days follow the list's sort.
        val map = mutableMapOf<Date?,List<VisitInfoModel>?>()

        // The Calendar objects compare equal only when they share the same instant and settings,
        // and since all come from getInstance, equal midnights mean the same day.
        val listOfDates = _visitModels.map { getCalendarOnZerosFromDate(it.date) }.distinct().map { _visitModels.find { visitModel -> getCalendarOnZerosFromDate(visitModel.date) == it } }

        listOfDates.forEach { visitModelMain ->
            map[visitModelMain?.date] = _visitModels.filter {
                // The day, month and year checks together match models on the same calendar day as
                // the key model.
                getCalendarOnZerosFromDate(visitModelMain!!.date)!!.get(Calendar.DAY_OF_YEAR) == getCalendarOnZerosFromDate(it.date)!!.get(Calendar.DAY_OF_YEAR) &&
                        getCalendarOnZerosFromDate(visitModelMain.date)!!.get(Calendar.MONTH) == getCalendarOnZerosFromDate(it.date)!!.get(Calendar.MONTH) &&
                        getCalendarOnZerosFromDate(visitModelMain.date)!!.get(Calendar.YEAR) == getCalendarOnZerosFromDate(it.date)!!.get(Calendar.YEAR)
            }
        }

        _mapOfVisitsPerDate.value = map as Map<Date, List<VisitInfoModel>>
    }

    /**
     * Method to keep all dates in a Calendar to have the same hours (00:00:00).
     * This will help to group the visits and activities by dates easily in the map for the list on view.
     */
    private fun getCalendarOnZerosFromDate(date: Date?): Calendar? {
        // Calendar.getInstance uses the device's default time zone, so days are grouped by local
        // midnight.
        val cal = Calendar.getInstance()
        cal.time = date
        cal[Calendar.MILLISECOND] = 0
        cal[Calendar.SECOND] = 0
        cal[Calendar.MINUTE] = 0
        cal[Calendar.HOUR_OF_DAY] = 0
        return cal
    }

    /**
     * This is sent for every failed request. The extra tells the receiver whether the failure was
     * a session expiry.
     */
    private fun checkIfSessionExpired(context: Context, e: Exception) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("com.renvator.evv.v2.action.sessionExpiredEvent").apply {
            putExtra("isSessionExpired", e.isSessionExpired())
        })
    }

    /**
     * The list is not cleared here, so the current items stay visible until the page 0 fetch
     * replaces them.
     */
    fun refresh() {

        if(_fetching) return

        this.canNext = true
        this.page = 0
        this@VisitsViewModel.shouldNavigateToNow = true
        fetchAction.call()
    }

    /**
     * This empties the list and map and rewinds paging without signalling a fetch. reset adds the
     * fetch signal.
     */
    fun clear() {

        this.canNext = true
        this.page = 0
        this._visitModels = arrayListOf()

        //Clear mapOfVisitsPerDate -> UI
        _mapOfVisitsPerDate.value = mutableMapOf()
    }

    fun reset() {
        clear()
        fetchAction.call()
    }

    fun resetRecipientId(){
        lastRecipientId = null
    }

    /**
     * Only a visit that is not completed is changed, and each null argument leaves its field as it
     * was. The map's lists share these model objects, but no new map value is emitted, so map
     * collectors are not notified.
     */
    fun updateVisitStatus(id : String, status: String?, pending : Boolean?, startTime: Date?, endTime: Date?, services: List<CarePlan>? = null){
        val futureVisitModels = _visitModels.toMutableList()

        val visitModel = futureVisitModels.firstOrNull { it.visit?.id == id }

        if(visitModel != null && !(visitModel.visit as Visit).isCompleted){
            if(status != null){
                (visitModel.visit as Visit).status = status
            }
            if(pending != null){
                visitModel.pending = pending
            }
            if(startTime != null){
                visitModel.visit!!.startTime = startTime
            }
            if(endTime != null){
                visitModel.visit!!.endTime = endTime
            }
            if(services != null){
                (visitModel.visit as Visit).services = services
            }
        }

        _visitModels = futureVisitModels
    }

    /**
     * The check is skipped before the first fetch completes, without a context, or while any visit
     * in the list is in progress.
     */
    fun checkForUpdates(context: FragmentActivity?, updateResult: ActivityResultLauncher<IntentSenderRequest>) {

        if (!firstFetchCompleted || context == null) return

        //Check inside the _visit list for an in progress visit to prevent immediate updates.
        var hasInProgressVisit = false
        this._visitModels.forEach { visitModel ->
            if(visitModel.visit is Visit){
                if((visitModel.visit as Visit).isInProgress){
                    hasInProgressVisit = true
                }
            }
        }

        if(!hasInProgressVisit){
            UpdateHelper.checkForUpdateAvailability(
                context,
                updateResult
            )
        }

    }

    private fun checkForPendingSubmissions(context: Context) {
        val mainUser = AccountManager.shared(context).currentUser
         // A sync starts only when the current user has submissions being submitted and no sync is
         // already running.
         if (mainUser != null && PendingSubmissionManager.hasSubmitting(mainUser.id, context) && !PendingSubmissionManager.syncing) {
                    OfflineManager.syncCachedDataWhenBackOnline(context)
        }
     }

    suspend fun servicesAreDown(context : Context): Boolean {
      return Cloud2.VisitRepository.checkIfVisitsServiceDownException(context)
    }

    /**
     * getAllVisits is used for this week's range with no recipient. Only visits whose provider is
     * one of the enterprise providers count. Real time is summed for completed visits with an end
     * time, and scheduled time for all counted visits.
     */
    fun fetchWeeklyVisits (context: FragmentActivity) {
        begin {

            _itsLoadingWeeklyStats.value = true
            val role = UiTypeHelper.getCurrentRole(context)
            val weekScheduledRange = SchedulePeriod.THIS_WEEK.toRange()
            val visitResult = try {
                Cloud2.VisitRepository.getAllVisits(
                    context,
                    null,
                    role,
                    weekScheduledRange.lower,
                    weekScheduledRange.upper,
                    true
                )
            }catch (exception : Exception){
                checkIfSessionExpired(context, exception)
                arrayListOf<Visit>()
            }
            var realDuration:Long = 0
            var totalDuration:Long = 0
            val internalVisitCount: Int
            val enterpriseProviders = AccountManager.shared(context).enterpriseProviders()
            val internalVisits = visitResult.filter { visit -> enterpriseProviders.contains(visit.provider.id )}
            internalVisitCount = internalVisits.size
            internalVisits.forEach {
                if(it.endTime != null && it.isCompleted){
                    realDuration += it.visitRealDuration
                }
                totalDuration += it.visitDuration
            }
            _weeklyStats.value = Triple(internalVisitCount, getHours(realDuration), getHours(totalDuration))
            _itsLoadingWeeklyStats.value = false
        }.end()
    }

    private fun getHours(difference : Long) : Double{
     // Milliseconds are cut to whole seconds, turned into hours and rounded to two decimals. For
     // example, 1,000,000 ms becomes 1000 s, which is about 0.2778 h, then 27.78, rounded to 28,
     // giving 0.28.
     return ((difference / 1000).toDouble() / 60.0 / 60.0 * 100.0).roundToInt() / 100.0
    }

    /**
     * visit holds either a visit or an activity, and it is a var so that updates can swap the
     * loaded copy. date is the sort and grouping key: the scheduled start for visits and the start
     * time for activities. pending is true for activities and for visits with a local pending
     * status.
     */
    class VisitInfoModel (
        var visit: EventType? = null,
        val date: Date,
        var pending : Boolean = false
    )

}
