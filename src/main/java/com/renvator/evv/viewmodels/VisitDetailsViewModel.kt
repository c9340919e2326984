/*
 * Runs the flow that starts a visit from the visit details screen and reports each outcome to the
 * UI through LiveData and SingleLiveEvent fields. startCarePlan checks late-visit reason codes.
 * startCarePlanInternally checks the date and the start address, and validateGPSConfigurations
 * gets and checks coordinates. checkIfEarlyOrLate and checkIfVisitIsInProgress decide whether a
 * confirmation dialog is needed, and startVisitAfterConfirming marks the visit IN_PROGRESS on the
 * server or queues it as pending, then files notes. Dialogs resume the flow through the public
 * methods, so visit must hold a value and visitServiceViewModel must be assigned first. The
 * coordinate and proceedWithoutCoordinates fields carry the location result from one step to the
 * next.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.Settings
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.CarePlan
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Patient
import com.renvator.evv.models.PendingNote
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.ReasonCode
import com.renvator.evv.models.SavedCarePlan
import com.renvator.evv.models.SavedTask
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.UpdateVisitParameter
import com.renvator.evv.models.Visit
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.MessageBox
import com.renvator.evv.utils.Utils
import java.net.SocketTimeoutException
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Also acts as the LocationVerifier listener, so the verifier can ask this model to show the
 * location-permission dialog.
 */
class VisitDetailsViewModel : BaseVisitViewModel(), LocationVerifier.Listener {

    /**
     * Holds the visit being serviced. Every start path reads it, so it must be assigned before any
     * start method runs, or the lateinit access throws.
     */
    lateinit var visitServiceViewModel: VisitServiceViewModel
    /**
     * Last coordinate returned by LocationVerifier. startVisitAfterConfirming uses it to decide
     * between GPS and NON verification and passes it to the service start.
     */
    var coordinate: Coordinate? = null
    /**
     * When true, the coordinate lookup is skipped and the visit starts with verification type NON.
     * Nothing in this class sets it to true, and startVisitAfterConfirming sets it back to false
     * after one use.
     */
    var proceedWithoutCoordinates = false

    /**
     * The visit shown on the screen. The start methods dereference it with !!, so it must be set
     * before they are called.
     */
    val visit = MutableLiveData<Visit>()
    val submitToPendingAction = SingleLiveEvent<PendingVisit>()
    val submitNoteToPendingAction = SingleLiveEvent<PendingNote>()
    val showConfirmStartVisitDialog = SingleLiveEvent<SavedCarePlan>()
    val visitStartedAction = SingleLiveEvent<Visit>()
    val visitChangedStatusAction = SingleLiveEvent<VisitEventsViewModel.VisitStatusInfo>()
    val coordinatesToOpenMapAction = SingleLiveEvent<Coordinate>()
    val callToPhoneAction = SingleLiveEvent<String>()
    val startVisitAction = SingleLiveEvent<Unit>()
    val cancelVisitAction = SingleLiveEvent<Unit>()
    /**
     * Plain LiveData rather than a single event, so the last reason code stays readable. It
     * carries one of the MESSAGE_ constants from the companion object.
     */
    val visitNotStartedAction = MutableLiveData<Int>()
    val openVisitLateAction = SingleLiveEvent<Unit>()
    val showEnableLocationPermissionDialog = SingleLiveEvent<Unit>()
    val showErrorGettingCoordinatesDialog = SingleLiveEvent<Unit>()
    val showStartVisitOutOfAllowedRadiusDialog = SingleLiveEvent<SavedCarePlan>()
    val showStartVisitEarlyOrLateDialog = SingleLiveEvent<StartVisitEarlyOrLate>()
    val visitStatusChangedToInProgress = MutableLiveData<Visit>()
    val goToRecipientDetails = SingleLiveEvent<List<Patient>>()
    /**
     * Carries the continuation lambda that the dialog runs when the user chooses to go on without
     * a start address.
     */
    val showNoStartAddressDialog = SingleLiveEvent<() -> Unit>()
    val dismissNoStartAddressDialog = SingleLiveEvent<Unit>()
    /**
     * Merges the remote copy into the local visit. When the remote copy is in progress, it
     * publishes that copy and clears remoteVisit, so isLocalVisitNotChanged returns true
     * afterwards.
     */
    override fun handleRemoteVisitChanged(context: Context) {
        remoteVisit?.let { remoteVisit ->
            visit.value?.updateSyncedVisit(remoteVisit)
            if (remoteVisit.visitStatus.isInProgress) {
                visitStatusChangedToInProgress.value = remoteVisit
                this.remoteVisit = null
            }
        }
    }

    /**
     * Sets the configured locale on the context's resource configuration, or English if none is
     * set, before any strings are read.
     */
    private fun localize(context: Context) {
		Settings.shared(context).locale.let {
			context.resources.configuration.setLocale(it ?: Locale.ENGLISH)
		}
    }

	/**
	 * Entry point for starting a care plan. Reason codes are consulted only when VisitHelper
	 * reports the visit as late (false). A null result, meaning neither early nor late, and an
	 * early result (true) go straight on.
	 */
	fun startCarePlan(context: Context, carePlan: SavedCarePlan, lateAlreadyValidated: Boolean = false) {
		localize(context)
		begin {
			val visit = visit.value!!
			val isVisitStartedEarly = VisitHelper.isVisitStartedEarly(visit)
			if (!visitNotChanged(context, visit)) return@begin
			if (isVisitStartedEarly != null && !isVisitStartedEarly) {
				// A failed reason-code fetch becomes an empty list, so a network error lets the
				// start continue without the late prompt.
				val reasonCodes = try {
					Cloud2.getAllReasonCode(context, visit.userId)
				} catch (e: Exception) {
					emptyList()
				}.filter { it.payerId == visit.payerId }

				// Whole minutes since the scheduled start; integer division truncates. Scheduled
				// at 9:00 with the current time 12:30 gives 210, which selects the ">180" codes. 3
				// h 0 min 59 s gives 180, which selects "<=180".
				val lateVisitTimeInMinute =
					((System.currentTimeMillis() -
							(visit.scheduledStartTime.time)) / 1000) / 60

				// Sublist mode applies if any code carries that extension name. Codes are then
				// matched by extension values with the spaces removed.
				val isLateVisitSubList =
					reasonCodes.any { reasonCode -> reasonCode.extensions.any { it.name == "LATE_VISIT_SUBLIST_CRITERIA" } }

				// With sublist criteria, only the reason codes matching the lateness range apply
				val reasonCodesResult: List<ReasonCode> = if (!isLateVisitSubList) {
					reasonCodes
				} else if (lateVisitTimeInMinute > 180) {
					reasonCodes.filter { reasonCode ->
						reasonCode.extensions.any { it.value.replace(" ", "") == ">180" }
					}
				} else {
					reasonCodes.filter { reasonCode ->
						reasonCode.extensions.any { it.value.replace(" ", "") == "<=180" }
					}
				}

				// With no applicable reason code the start continues directly. Otherwise the UI is
				// asked to collect a late reason and this call stops.
				if (reasonCodesResult.isEmpty()) {
					startCarePlanInternally(context, carePlan, lateAlreadyValidated)
				} else {
					openVisitLateAction.call()
				}

				return@begin
			}
			startCarePlanInternally(context, carePlan, lateAlreadyValidated)
		}.end()
	}

	/**
	 * Resumes the start with lateAlreadyValidated set to true, so the later step calls
	 * checkIfVisitIsInProgress instead of showing the early/late dialog.
	 */
	fun callStartCarePlanInternally(context: Context, carePlan: SavedCarePlan) {
		localize(context)
		startCarePlanInternally(context, carePlan, true)
	}


    /**
     * Shows the spinner, then applies two gates before location checks. Each gate that stops the
     * flow must clear the spinner or hand it to a dialog.
     */
    private fun startCarePlanInternally(context: Context, carePlan: SavedCarePlan, lateAlreadyValidated: Boolean = false) {
        val visit = visit.value!!
        showProgress.value = context.getString(R.string.spinner_loading)
        // A visit can start on another day only if it is already in progress or is the service
        // model's active visit. Otherwise it is blocked with MESSAGE_ONLY_TODAY.
        if (!visit.visitStatus.isInProgress
                && !visitServiceViewModel.isActiveVisit(visit.id)
                && !Utils.isToday(visit.scheduledStartTime)) {
            showProgress.value = null
            showMessage.value = messageWarning(context.getString(R.string.message_visit_only_today_visit_start))
            visitNotStartedAction.value = MESSAGE_ONLY_TODAY
            return
        }

        // No start address information for this visit.
        if (visit.startAddress == null && visit.payer?.allowStartWithoutAddress == true) {
            showNoStartAddressDialog.value = {
                showProgress.value = context.getString(R.string.spinner_loading)
                dismissNoStartAddressDialog.call()
                validateGPSConfigurations(context, visit, carePlan, lateAlreadyValidated)
            }
            return
        }

        validateGPSConfigurations(context, visit, carePlan, lateAlreadyValidated)
    }

    /**
     * Picks between enforced verification (check against the start address) and plain coordinate
     * capture, then continues to the time check, which is skipped when lateness is already
     * validated.
     */
    private fun validateGPSConfigurations(context: Context, visit: Visit, carePlan: SavedCarePlan, lateAlreadyValidated: Boolean = false){
        // Validate GPS verification configuration
        if (visit.isGPSVerificationEnforcedForVisitStart()) {
            val messageLocationStartDisallow = context.getString(R.string.message_location_start_disallow_format,
                    Utils.formatInt(visit.allowedStartRadius))
            begin {
                if (!proceedWithoutCoordinates) {
                    // Validate and start conroutine to get coordinates
                    coordinate = LocationVerifier.verifyAddress(context, this@VisitDetailsViewModel,
                            visit.startAddress, visit.allowedStartRadius, messageLocationStartDisallow, visit)
                    // Set right after verifyAddress returns, whatever the coordinate result was.
                    visitNotStartedAction.value = MESSAGE_NOT_LOCATION
                }
                if (lateAlreadyValidated)
                    checkIfVisitIsInProgress(context, carePlan)
                else
                    checkIfEarlyOrLate(context, carePlan)

            }.end()
        } else {
            // Non-enforced path: a coordinate is still required unless proceedWithoutCoordinates
            // is set.
            begin {
                if (!proceedWithoutCoordinates) {
                    LocationVerifier.requestCoordinate(context, this@VisitDetailsViewModel, visit).let {
                        coordinate = it
                        if (coordinate == null) {
                            // When currentException is null, the error dialog is shown here.
                            // Either way the flow ends, because no coordinate came back.
                            if (LocationVerifier.currentException == null) {
                                showProgress.value = null
                                showErrorGettingCoordinatesDialog.call()
                            }
                            return@begin
                        }

                        // visit does not enforce GPS verification.
                        // If GPS coordinates were grabbed, do nothing.
                        // If GPS coordinates were not grabbed, either for ignoripeing errors
                        // or showing an error message, checkIfEarlyOrLate will not be called, it will exit this begin block.

                        it?.let {
                            val startLocation = visit.startAddress?.coordinate
                            // The radius is checked only when it is positive and the start address
                            // has a coordinate. With a radius of 150 and a distance of 200, the
                            // flow stops and the out-of-radius dialog gets the care plan.
                            // startVisitOutOfAllowedRadius can then resume the flow.
                            if (visit.allowedStartRadius > 0 && startLocation != null) {
                                val distance = Utils.distance(it, startLocation)
                                if (distance > visit.allowedStartRadius) {
                                    showProgress.value = null
                                    showStartVisitOutOfAllowedRadiusDialog.value = carePlan
                                    return@begin
                                }
                            }
                        }
                    }
                    // For payers with this flag, an address with empty coordinates is treated the
                    // same as an out-of-radius start and shows the same dialog.
                    if (visit.payer?.shouldGenerateVLOCForScheduleWithoutGPs == true) {
                        if (visit.startAddress?.coordinatesAreEmpty() == true) {
                            showProgress.value = null
                            showStartVisitOutOfAllowedRadiusDialog.value = carePlan
                            return@begin
                        }
                    }
                }
                if (lateAlreadyValidated)
                    checkIfVisitIsInProgress(context, carePlan)
                else
                    checkIfEarlyOrLate(context, carePlan)
            }.end()
        }
    }

    /**
     * A late start always asks for confirmation. An early start asks only when the visit is
     * earlier than the payer tolerance. Scheduled at 10:00 with the current time 9:20 gives 40
     * minutes: with a tolerance of 30 the dialog is shown, with 45 the flow continues.
     */
    private fun checkIfEarlyOrLate(context: Context, carePlan: SavedCarePlan) {
        val visit = visit.value!!
        val isVisitStartedEarly = VisitHelper.isVisitStartedEarly(visit)
        if (isVisitStartedEarly != null) {
            if (!isVisitStartedEarly) {
                // late
                val message = context.getString(R.string.message_visit_start_lately_format,
                        visit.payerConfig.lateStartToleranceInMinutes)
                showStartVisitEarlyOrLateDialog.value = StartVisitEarlyOrLate(message, carePlan)
                return
            } else {
                // early
                val earlyTimeInMin = (visit.scheduledStartTime.time - System.currentTimeMillis()) / 60000
                if (earlyTimeInMin > visit.payerConfig.earlyStartToleranceInMinutes) {
                    val message = context.getString(R.string.message_visit_start_early_format, visit.payerConfig.earlyStartToleranceInMinutes)
                    showStartVisitEarlyOrLateDialog.value = StartVisitEarlyOrLate(message, carePlan)
                    return
                }
            }
        }
        checkIfVisitIsInProgress(context, carePlan)
    }

    /**
     * Checks the service model's unfinished visit. The same visit means it is already started, and
     * the same user with another visit needs a confirmation. A visit of another user is reset and
     * the new one starts at once.
     */
    fun checkIfVisitIsInProgress(context: Context, carePlan: SavedCarePlan) {
        val visit = visit.value!!
        if (visitServiceViewModel.visit != null && !visitServiceViewModel.isFinished) {
            if (visitServiceViewModel.visit!!.id == visit.id) {
                // Visit already in progress
                visitStartedAction.value = this.visit.value
            } else if (visitServiceViewModel.visit!!.userId == visit.userId) {
                // Another visit is in progress
                showConfirmStartVisitDialog.value = carePlan

            } else {
                // Another visit is in progress from another user
                visitServiceViewModel.reset(context)
                startVisitAfterConfirming(context, carePlan)
            }
        } else {
            // No other visit in progress.
            startVisitAfterConfirming(context, carePlan)
        }
    }

    /**
     * Final step: decides the verification type, starts the visit locally, pushes IN_PROGRESS to
     * the server and files the location and address notes.
     */
    fun startVisitAfterConfirming(context: Context, carePlan: SavedCarePlan) {
        val visit = visit.value!!

        Log.e("VISIT ID True " , visit.id)
        // Captured before reset, so a different visit that was in progress can still be undone on
        // the server below.
        val currentVisit = visitServiceViewModel.visit
        // The explicit null check is needed because a null coordinate makes both comparisons true
        // (null != 0.0). A coordinate with either value at exactly zero falls to the error branch.
        if (coordinate?.latitude != 0.0 && coordinate?.longitude != 0.0 && coordinate != null) {
            // Coordinates successfully obtained.
            visit.startVerificationType = "GPS"
        } else if (proceedWithoutCoordinates) {
            // No coordinates obtained, but will not be recording GPS data for the visit.
            proceedWithoutCoordinates = false
            // Set the start verification type to NON
            visit.startVerificationType = "NON"
        } else {
            // Coordinates are missing or (0,0).
            if (LocationVerifier.currentException == null) {
                showErrorGettingCoordinatesDialog.call()
            }
            return
        }
		GATracker.default.send(Events.Visit.startVisit(visit.id))
        // The start time is truncated to whole seconds.
        val cal = Calendar.getInstance()
        cal[Calendar.MILLISECOND] = 0
        val now = cal.time
        // The service model is reset and started before the server call, and the note and variance
        // reason are read from it afterwards, before resetNoteContents clears them.
        visitServiceViewModel.reset(context)
        visitServiceViewModel.startVisit(visit, now, coordinate, context)
        val visitLocationNote = visitServiceViewModel.visitLocationNote.value
        val visitLocationVarianceReason = visitServiceViewModel.visitLocationVarianceReason.value
        begin {
            showProgress.value = context.getString(R.string.spinner_loading)
            // A previous in-progress visit is undone before this one is marked IN_PROGRESS.
            if (currentVisit != null) {
                resetCurrentInProgress(context, currentVisit)
            }
            try {
                val updateParam = visitServiceViewModel.toUpdateVisitParameter()
                updateParam.status = "IN_PROGRESS"
                Cloud2.VisitRepository.updateVisit(context, updateParam)
				visit.updatedTimestamp = Date(System.currentTimeMillis())
            } catch (e: Exception) {
                showProgress.value = null
                val result = ErrorResult.makeCommonError(context, e)
                // No network, server errors, timeouts or a known service outage queue the start as
                // pending and still report the visit as started. Other errors leave the visit not
                // started with MESSAGE_DEFAULT.
                if (result.noNetwork || result.isServerError || (e is SocketTimeoutException) || OfflineManager.visitsServiceIsDown) {
                    submitToPendingAction.value = visitServiceViewModel.toStartParameter()
					visit.updatedTimestamp = Date(System.currentTimeMillis())
                    visitChangedStatusAction.value = VisitEventsViewModel.VisitStatusInfo(
                            visit.id, "IN_PROGRESS", visit.userId)
                    visitStartedAction.value = this@VisitDetailsViewModel.visit.value
                } else {
                    handleErrorException(context, e)
                    visitNotStartedAction.value = MESSAGE_DEFAULT
                }
                return@begin
            }
            showProgress.value = null
            visitStartedAction.value = this@VisitDetailsViewModel.visit.value
        }.end()
        begin {
            // Files a NORMAL note with the starting-location text when the service model produced
            // one. The value was captured before the reset below.
            visitLocationNote?.let {
                sendNote(PendingNote(visit.patients.first().id,
                        "",
                        "NORMAL",
                        visit.id,
                        visit.provider.id),
                        "Visit Starting Location - $it",
                        context,
                        "NORMAL",
                        null)
            }
        }.end()
        visitServiceViewModel.resetNoteContents()

        begin {
            // Files the variance reason as an ALERT-type note when one was entered.
            visitLocationVarianceReason?.let {
                sendNote(PendingNote(visit.patients.first().id,
                        "",
                        "ALERT",
                        visit.id,
                        visit.provider.id),
                        "Visit Starting Variation Filed: $it",
                        context,
                        "NORMAL",
                        null)
            }
        }.end()
        visitServiceViewModel.resetNoteContents()

        // Files an ALERT note when the visit has no start address or the address is unknown. The
        // text is formatted with the user's name, the joined recipients and the internal id.
        begin {
            val recipients = visit.patients.joinToString(",")
            val patientId = visit.patients.first().id
            val providerId = visit.provider.id
            val visitId = visit.id
            val internalId = visit.internalId
            val userFullName = AccountManager.shared(context).currentUser?.fullName
            val skin = Cloud2.getSkinJson(context, visit.provider.skin)

            // Visit does not have a start address.
            if (visit.startAddress == null || visit.startAddress!!.isUnknown) {
                sendNote(PendingNote(patientId,
                        "",
                        "ALERT",
                        visitId,
                        providerId),
                        String.format(context.getString(R.string.message_visit_started_without_scheduled_startaddress), userFullName, recipients, internalId),
                        context,
                        "ALERT", skin)
            }
        }.end()
        visitServiceViewModel.resetNoteContents()
    }

    /**
     * Sets the content, then rewrites it with the account's recipient terminology when that
     * exists, or else with the skin's recipient terms, or else leaves it raw. Connectivity-type
     * failures queue the note as pending; other failures go to session-expiry handling.
     */
    private suspend fun sendNote(noteParameter: PendingNote, noteContent: String, context: Context, priority: String, skin: Terminology?) {
        try {
            noteParameter.content = noteContent

            val recipientTerminology = AccountManager.shared(context).recipientTerminology()
            when {
                recipientTerminology != null -> noteParameter.content =
                    Terminology.apply(recipientTerminology, noteContent)
                skin != null -> noteParameter.content =
                    Terminology.apply(skin.recipient, noteContent)
                else -> noteParameter.content = noteContent
            }

            Cloud2.VisitRepository.createNoteWithOfflineSupport(context, noteParameter)
        } catch (e: Exception) {
            val result = ErrorResult.makeCommonError(context, e)
            if (result.noNetwork || result.isServerError || (e is SocketTimeoutException) || OfflineManager.visitsServiceIsDown) {
                submitNoteToPendingAction.value = noteParameter
            } else {
                handleSessionExpiredError(context, e)
            }
        }
    }


    /**
     * Acts only on a visit whose status is IN_PROGRESS, sending an undo-start update. On a
     * connectivity-type failure it queues a pending visit with an empty status and null times and
     * coordinates. Other errors show the message.
     */
    private suspend fun resetCurrentInProgress(context: Context, visit: Visit) {

        if (visit.status == "IN_PROGRESS") {
            try {
                val resetParam = UpdateVisitParameter(visit.id,
                        isUndoStart = true)
                Cloud2.VisitRepository.updateVisit(context, resetParam)
                this.visit.value?.updatedTimestamp = Date(System.currentTimeMillis())
                visitChangedStatusAction.value = VisitEventsViewModel.VisitStatusInfo(
                        visit.id, "", visit.userId)
            } catch (e: Exception) {
                val result = ErrorResult.makeCommonError(context, e)
                if (result.noNetwork || result.isServerError || (e is SocketTimeoutException) || OfflineManager.visitsServiceIsDown) {
                    val pendingVisitStart = PendingVisit(visitId = visit.id,
                            startVerificationType = visitServiceViewModel.startVerificationType,
                            endVerificationType = visitServiceViewModel.endVerificationType,
                            status = "",
                            startCoordinate = null,
                            endCoordinate = null,
                            actualStartTime = null,
                            actualEndTime = null)
                    this.visit.value?.updatedTimestamp = Date(System.currentTimeMillis())
                    submitToPendingAction.value = pendingVisitStart
                    visitChangedStatusAction.value = VisitEventsViewModel.VisitStatusInfo(
                            visit.id, "", visit.userId)
                } else {
                    showMessage.value = messageError(result.message)
                }
            }
        }
    }

	/**
	 * The local visit counts as unchanged unless a remote copy exists that is in progress.
	 */
	override fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean =
		remoteVisit == null || remoteVisit?.visitStatus?.isInProgress?.not() == true

	/**
	 * Pairs the dialog message with the care plan, so the UI can resume the flow for the same
	 * plan.
	 */
	class StartVisitEarlyOrLate(val message: String, val carePlan: SavedCarePlan)

    /**
     * Listener callback from LocationVerifier, forwarded to the UI as a single event.
     */
    override fun showEnableLocationPermissionDialog() {
        showEnableLocationPermissionDialog.call()
    }

    /**
     * The MESSAGE_ values are the reasons posted to visitNotStartedAction. This class posts
     * MESSAGE_DEFAULT, MESSAGE_ONLY_TODAY and MESSAGE_NOT_LOCATION.
     */
    companion object {
        const val NO_MESSAGE = 0
        const val MESSAGE_DEFAULT = 1
        const val MESSAGE_ONLY_TODAY = 2
        const val MESSAGE_NOT_LOCATION = 3
        const val MESSAGE_NOT_AUTOMATIC_TIME = 4
        const val ID_OTHER = "OTHR"
        const val DEFAULT_TO_EMPTY = -2
    }

    /**
     * Resumes after the user accepts an out-of-radius start. It clears the spinner and skips the
     * location checks, going straight to the time or in-progress check.
     */
    fun startVisitOutOfAllowedRadius(context: Context, carePlan: SavedCarePlan, lateAlreadyValidated: Boolean = false) {
        begin {
            showProgress.value = null
            if (lateAlreadyValidated)
                checkIfVisitIsInProgress(context, carePlan)
            else
                checkIfEarlyOrLate(context, carePlan)
        }.end()
    }

    /**
     * Maps each CarePlan to a SavedCarePlan field by field, with tasks mapped one to one. Each
     * saved plan starts with a new empty mutable notes list.
     */
    fun convertCarePlanToSavedCaredPlan(carePlans: List<CarePlan>): List<SavedCarePlan> =
		carePlans.map{
				SavedCarePlan(id = it.id,
						code = it.procedureCode.id,
						name = it.procedureCode.shortDescription,
						done = it.completed,
						startedTime = it.actualStartTime,
						endTime = it.actualEndTime,
						tasks = it.tasks.map {
							SavedTask(id = it.id,
									taskId = it.taskId,
									name = it.name,
									code = it.code,
									description = it.description,
									done = it.completed,
									active = it.active,
									status = it.status,
									notes = it.notes)
						},
						fullName = it.procedureCode.longDescription,
						modifierContainer = it.modifiers,
						scheduledDurationInSeconds = it.scheduledDurationInSeconds,
						savedCarePlanNotes = mutableListOf())
			}

    /**
     * Verify if the automatic time setting is enabled.
     * lambda : block of code that will be executed when automatic time is enabled
     */
    fun verifyAutomaticTimeEnabled(context: Context, activity: FragmentActivity, onError: () -> Unit = {}, lambda: () -> Unit) {
        // Only the value 1 counts as enabled; a missing setting reads as 0, so it is treated as
        // disabled.
        val isTimeAutomatic = android.provider.Settings.Global.getInt(context.contentResolver, android.provider.Settings.Global.AUTO_TIME, 0) == 1
        android.provider.Settings.Global.getInt(context.contentResolver, android.provider.Settings.Global.AUTO_TIME_ZONE, 0)
        // When the time is not automatic, onError runs and an error box is shown whose button
        // opens the system date settings. The lambda is not run in that case.
        if (!isTimeAutomatic) {
            onError()
            MessageBox.showError(activity, activity.getString(R.string.alert_automatic_time_is_disabled),
                    activity.getString(R.string.visit_status_unable2complete),
                    null, DialogInterface.OnClickListener { _, _ ->

                // Open the date settings so the user can enable automatic time
                activity.startActivity(Intent(android.provider.Settings.ACTION_DATE_SETTINGS))
            })
            return
        }

        // normal workflow
        lambda()
    }
}
