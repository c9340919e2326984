/*
 * Runs the end-of-visit sign-off for one visit held by visitServiceViewModel, which must be
 * assigned before any verification call. It first loads signer and unable-to-sign reason lists,
 * from cache when both are cached and otherwise from the network, and narrows the signers to the
 * visit's payer. Verification then checks for a scheduled end address, gets an end coordinate, and
 * applies radius and early/late checks. Each check that needs the user raises a SingleLiveEvent,
 * and the screen answers by calling back into the matching method. The last step uploads the
 * signatures, submits the visit and files follow-up notes, offering a later submission on network,
 * server, timeout or service-down failures.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.os.Build
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.core.kotlin.log
import com.renvator.evv.R
import com.renvator.evv.managers.AccountManager
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.managers.VisitHelper
import com.renvator.evv.managers.gatracking.Events
import com.renvator.evv.managers.gatracking.GATracker
import com.renvator.evv.models.CompletedVisit
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.PendingNote
import com.renvator.evv.models.PendingVisit
import com.renvator.evv.models.Signer
import com.renvator.evv.models.Terminology
import com.renvator.evv.models.Visit
import com.renvator.evv.models.typecode.Reason
import com.renvator.evv.utils.LocationVerifier
import com.renvator.evv.utils.Utils
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class PatientSignatureViewModel : BaseVisitViewModel(), LocationVerifier.Listener {
    /**
     * When true, verifyVisitInternally skips the location lookup and the end is recorded as "NON".
     * verifyVisitAfterConfirm resets it to false once it has been used for a "NON" verification.
     */
    var proceedWithoutCoordinates = false
    lateinit var visitServiceViewModel: VisitServiceViewModel

    val showSelectSignerForRecipientDialog = SingleLiveEvent<SignerData>()
    val showSelectNoSignForRecipientReasonDialog = SingleLiveEvent<ReasonData>()
    val showEnableLocationPermissionDialog = SingleLiveEvent<Unit>()
    val showErrorGettingCoordinatesDialog = SingleLiveEvent<Unit>()
    val showSubmitLaterDialog = SingleLiveEvent<PendingVisit>()
    val showCompleteVisitOutOfAllowedRadiusDialog = SingleLiveEvent<PendingVisit>()
    val showCompleteVisitEarlyDialog = SingleLiveEvent<PendingVisit>()
    val showCompleteVisitLateDialog = SingleLiveEvent<PendingVisit>()
    /**
     * Becomes true once processSignersAndReasonLists has published signer data, whether that data
     * came from the cache or from the network.
     */
    val isSignerDataForRecipientAvailable: Boolean
        get() = showSelectSignerForRecipientDialog.value != null

    var isCareGiverVisuallyImpaired = false
    val visitVerifiedAction = SingleLiveEvent<Visit>()
    val signerSelectedAction = SingleLiveEvent<Pair<Signer, Int>>()
    val signerIndexSelectedAction = SingleLiveEvent<Int>()
    val reasonSelectedAction = SingleLiveEvent<Triple<Signer, Reason, Int>>()
    val submitNoteToPendingAction = SingleLiveEvent<PendingNote>()

    /**
     * True while the end-visit flow runs, so the screen can block repeated taps. The error exits
     * in validateLocation and verifyVisitAfterConfirm reset it to false.
     */
    private val _endVisitFlowIsInProgress = MutableStateFlow(false)
    val endVisitFlowIsInProgress: StateFlow<Boolean>
        get() = _endVisitFlowIsInProgress

    fun disableCompleteVisitButton() {
        _endVisitFlowIsInProgress.value = true
    }

    fun enableCompleteVisitButton() {
        _endVisitFlowIsInProgress.value = false
    }
    val showRecipientSignatureModal = SingleLiveEvent<Int>()
    val showCaregiverSignatureModal = SingleLiveEvent<Unit>()
    val verifyVisitEvent = SingleLiveEvent<Unit>()

    private val _signerRecipients = MutableStateFlow<List<Signer>>(ArrayList())

    private val _noSignForRecipientReasons = MutableStateFlow<List<Reason>>(ArrayList())
    val noSignForRecipientReasons: StateFlow<List<Reason>>
        get() = _noSignForRecipientReasons

    /**
     * Looks the id up in the last published signer list. It returns -1 both when no list has been
     * published yet and when no signer has that id.
     */
    fun getIndexOfSigner(id: String): Int {
        showSelectSignerForRecipientDialog.value?.signers?.apply {
            return indexOfFirst { it.id == id}
        }
        return -1
    }

    fun getIndexOfReason(id: String): Int {
        showSelectSignerForRecipientDialog.value?.unableToSignReasons?.apply {
            val result = indexOfFirst { it.id == id }
            // Both "reason not found" and "no signer data yet" return DEFAULT_TO_EMPTY (-2) here, while
            // getIndexOfSigner uses -1. Callers must test for -2.
            return if (result == -1) VisitDetailsViewModel.DEFAULT_TO_EMPTY else result
        }
        return VisitDetailsViewModel.DEFAULT_TO_EMPTY
    }

    /**
     * The lookup is cache-first: the network is used only if either cached list is missing or
     * empty. For example, cached signers with no cached reasons still trigger both network
     * requests. If no user is signed in, an empty user id is used.
     */
    fun getSignersForRecipient(context: Context, payerId: String) {
        begin {
            val user = AccountManager.shared(context).currentUser
            val userId = user?.id ?: ""
            val signersRequestBuilder = Cloud2.VisitRepository.createSignersForUser(context, userId)
            val signers = OfflineManager.loadResponseListFromCache("global", signersRequestBuilder.fullPath, Signer.PARSER_SIGNERS, context)

            val reasonsRequestBuilder = Cloud2.VisitRepository.createReasonsNetworkBuilder(context)
            val unableToSignReasons = OfflineManager.loadResponseListFromCache("global", reasonsRequestBuilder.fullPath, Reason.PARSER, context)
            // This reasons flow is filled only from the cache. The network reasons fetched below
            // reach the screen through SignerData instead.
            _noSignForRecipientReasons.value = unableToSignReasons ?: emptyList()

            if (!signers.isNullOrEmpty() && !unableToSignReasons.isNullOrEmpty()) {
                processSignersAndReasonLists(signers, unableToSignReasons, payerId)
                return@begin
            }

            showProgress.value = context.getString(R.string.spinner_loading)
            try {
                // Signers and reasons are fetched one after the other, so a failure in either one
                // skips processing and shows the error message.
                val networkSigners = Cloud2.VisitRepository.signers(context, userId, signersRequestBuilder)
                val networkUnableToSignReasons = Cloud2.VisitRepository.getUnableToSignReasons(context, reasonsRequestBuilder)
                processSignersAndReasonLists(networkSigners, networkUnableToSignReasons, payerId)
                showProgress.value = null
            } catch (exception: Exception) {
                showProgress.value = null
                showMessage.value = messageError(exception.message ?: "")
            }
        }.end()
    }

    override fun showEnableLocationPermissionDialog() {
        showEnableLocationPermissionDialog.call()
    }

    /**
     * Left empty here, so a remote change to the visit has no effect in this view model.
     */
    override fun handleRemoteVisitChanged(context: Context) {
    }

    /**
     * Always reports the local visit as unchanged.
     */
    override fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean {
        return true
    }

    var shouldShowSignersForRecipientDialog = true

    val tag = "VisitVerifier"
    val showNoEndAddressDialog = SingleLiveEvent<() -> Unit>()
    val dismissNoEndAddressDialog = SingleLiveEvent<Unit>()

    /**
     * This is the entry point for completing the visit, and it returns quietly if there is no
     * visit or if visitNotChanged rejects it.
     */
    fun verifyVisit(context: Context) {
        begin {
            val visit = visitServiceViewModel.visit ?: return@begin
            if (!visitNotChanged(context, visit)) return@begin

            // With no scheduled end address, verification pauses. The dialog carries a callback
            // that, when the screen runs it, restores the spinner, dismisses the dialog and
            // resumes verification.
            if (visit.endAddress == null) {
                showProgress.value = null
                showNoEndAddressDialog.value = {
                    showProgress.value = context.getString(R.string.spinner_loading)
                    dismissNoEndAddressDialog.call()
                    verifyVisitInternally(context, this@PatientSignatureViewModel)
                }
            } else {
                verifyVisitInternally(context, this@PatientSignatureViewModel)
            }
        }.end()
    }

    /**
     * The host must be both a BaseViewModel and a LocationVerifier.Listener. verifyVisit passes
     * this view model, which satisfies both. The visit must be non-null, which verifyVisit checks
     * before calling here.
     */
    private fun <THost> verifyVisitInternally(context: Context, host: THost)
            where THost : BaseViewModel, THost : LocationVerifier.Listener {
        val visit = visitServiceViewModel.visit!!
        var coordinate: Coordinate? = null
        begin {
            if (!proceedWithoutCoordinates) {
                log(tag, "Checking location")
                // Enforced end GPS checks the device position against the end address within
                // allowedEndRadius. Otherwise a coordinate is only requested.
                if (visit.isGPSVerificationEnforcedForVisitEnd()) {
                    val message = String.format(Locale.US, context.getString(R.string.message_distance_larger_disallowed_format),
                        Utils.formatInt(visit.allowedEndRadius))
                    coordinate = LocationVerifier.verifyAddress(context, host, visitServiceViewModel.visit!!.endAddress,
                        visit.allowedEndRadius, message, visit)
                } else {
                    coordinate = LocationVerifier.requestCoordinate(context, host, visit)
                }
            }

            // A coordinate with a zero latitude or zero longitude counts the same as none. For
            // example, (0.0, 12.5) gives "NON", and (40.1, -74.2) gives "GPS".
            visit.endVerificationType = if (coordinate == null || coordinate!!.latitude == 0.0 || coordinate!!.longitude == 0.0) "NON" else "GPS"
            visitServiceViewModel.setEndCoordinate(coordinate, context)
            validateLocation(context, coordinate, visit)
        }.end()
    }
    /**
     * When end GPS is enforced, this method returns at once and does not continue to
     * completeVisitAfterLocationWarning.
     */
    private fun validateLocation(context: Context, coordinate: Coordinate?, visit: Visit) {
        val toVerify = visitServiceViewModel.toVerifyParameter(context)
        if (visit.isGPSVerificationEnforcedForVisitEnd()) {
            return
        } else {
            begin {
                if (coordinate != null) {
                    // The radius check runs only with a positive radius, an end address and a
                    // known address coordinate. For example, with a radius of 100 and a distance
                    // of 150, the out-of-radius dialog is shown and the flow stops.
                    if(visit.allowedEndRadius > 0 && visit.endAddress != null) {
                        val visitCoordinate: Coordinate? = visit.endAddress?.coordinate
                        if(visitCoordinate != null && Utils.distance(coordinate, visitCoordinate) > visit.allowedEndRadius) {
                            showCompleteVisitOutOfAllowedRadiusDialog.value = toVerify
                            enableCompleteVisitButton()
                            return@begin
                        }
                    }

                    // For payers that flag schedules without GPS, an end address with empty
                    // coordinates is treated like an out-of-radius end, so the same dialog opens.
                    if(visit.payer?.shouldGenerateVLOCForScheduleWithoutGPs == true &&
                        (visit.endAddress != null && visit.endAddress!!.coordinatesAreEmpty())) {
                        showCompleteVisitOutOfAllowedRadiusDialog.value = toVerify
                        enableCompleteVisitButton()
                        return@begin
                    }

                } else {
                    // No coordinate was obtained. Unless the user chose to proceed without one,
                    // the flow stops. The generic error dialog is shown only when LocationVerifier
                    // has not recorded its own exception.
                    showProgress.value = null
                    if (!proceedWithoutCoordinates) {
                        if (LocationVerifier.currentException == null) {
                            showErrorGettingCoordinatesDialog.call()
                        }

                        enableCompleteVisitButton()
                        return@begin
                    }
                }

                // This is reached when the coordinate passed both checks, or when there is no
                // coordinate but proceedWithoutCoordinates is set.
                completeVisitAfterLocationWarning(context, toVerify)
            }.end()
        }
    }

    /**
     * VisitHelper.isVisitEndedEarly gives true for early, false for late and null for neither.
     * Early and late raise confirmation dialogs and leave the flow to the screen, while null goes
     * straight to verification.
     */
    fun completeVisitAfterLocationWarning(context: Context, parameter: PendingVisit) {
        val visit = visitServiceViewModel.visit!!
        val visitEndedEarly = VisitHelper.isVisitEndedEarly(visit)

        if (visitEndedEarly != null) {
            if (visitEndedEarly) {
                showCompleteVisitEarlyDialog.value = parameter
            } else {
                showCompleteVisitLateDialog.value = parameter
            }
        } else {
            verifyVisitAfterConfirm(context, parameter)
        }
    }

    /**
     * The end is recorded as "GPS" only for a coordinate with non-zero latitude and longitude.
     * Otherwise proceedWithoutCoordinates must be set, and it is consumed here.
     */
    fun verifyVisitAfterConfirm(context: Context, parameter: PendingVisit) {
        // Check which type of verification was used
        if(parameter.endCoordinate != null &&
            parameter.endCoordinate!!.latitude != 0.0 &&
            parameter.endCoordinate!!.longitude != 0.0) {
            parameter.endVerificationType = "GPS"
        } else if (proceedWithoutCoordinates) {
            proceedWithoutCoordinates = false
            parameter.endVerificationType = "NON"
        } else {
            if (LocationVerifier.currentException == null) {
                showErrorGettingCoordinatesDialog.call()
            }
            enableCompleteVisitButton()
            return
        }
        // These values are read before any begin block, so the resetNoteContents calls below
        // cannot clear them before the notes are sent.
        val variationReason: String? = visitServiceViewModel.visitLocationVarianceReason.value
        val note: String? = visitServiceViewModel.visitLocationNote.value
        // Extract some properties for the notes
        val primaryRecipientId: String = parameter.tag.participantSignatureData.first().recipientId
        val patients: String? = visitServiceViewModel.visit?.patients?.joinToString(",")
        val visitId: String = parameter.visitId
        val providerId: String? = visitServiceViewModel.visit?.provider?.id
        val user = AccountManager.shared(context).currentUser
        val careGiverName = user?.fullName
        val visitInternalId = visitServiceViewModel.visit?.internalId
        val skin: Terminology? = Cloud2.getSkinJson(context, visitServiceViewModel.visit?.provider?.skin)

        begin {
            GATracker.default.send(Events.Visit.verifyVisit(parameter.visitId,
                parameter.unableToSignReason))

            if (parameter.unableToSignReason != null) {
                GATracker.default.send(Events.View.signWithReason(parameter.unableToSignReason))
            }

            log(tag, "Uploading signature")
            showProgress.value = context.getString(R.string.spinner_uploading)
            var verifyException: Exception? = null
            // The flow needs a stored access token, and the !! throws if there is none.
            val accessToken = AccountManager.shared(context).accessToken!!
            try {
                with(parameter.tag) {
                    // The five lists are parallel, with index i describing participant i. A
                    // missing unable-to-sign reason is sent as an empty string.
                    Cloud2.VisitRepository.uploadMultipleParticipantSignatures(context,
                        participantSignatureData.map { it.signatureBitmap }, parameter.visitId,
                        accessToken,
                        participantSignatureData.map { it.recipientId },
                        participantSignatureData.map { it.signer },
                        participantSignatureData.map { it.unableToSignReason ?: "" },
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // Devices on API 26 and up format the timestamp through java.time
                            // Instant. Older devices format the date directly.
                            participantSignatureData.map { Utils.formatInstanceLong(it.timeStamp?.toInstant()) }
                        } else {
                            participantSignatureData.map { Utils.formatDateLong(it.timeStamp) }
                        })
                    caregiverSignature?.let {
                        log(tag, "Uploading caregiver signature")
                        // The caregiver signature is uploaded only when one exists, and its
                        // returned URL is stored on the parameter so the visit submission includes
                        // it.
                        parameter.caregiverSignature = Cloud2.VisitRepository.uploadCaregiverSignature(context, it, parameter.visitId, accessToken).url
                    }
                }
            } catch (ex: Exception) {
                showProgress.value = null
                val errorResult = ErrorResult.makeCommonError(context, ex)

                // An upload failure caused by no network, a server error, a socket timeout or a
                // service outage offers to submit later. Any other failure shows its message.
                if (!errorResult.noNetwork && !errorResult.isServerError
                    && ex !is java.net.SocketTimeoutException
                    && !OfflineManager.visitsServiceIsDown) {
                    showMessage.value = messageError(errorResult.message)
                } else {
                    showSubmitLaterDialog.value = parameter
                }

                enableCompleteVisitButton()
                return@begin
            }

            log(tag, "Verifying visit")
            showProgress.value = context.getString(R.string.spinner_verifying)
            var result: CompletedVisit? = null
            // The exception is kept rather than thrown, so the progress spinner is cleared before
            // the branching below.
            verifyException = try {
                result = Cloud2.VisitRepository.verifyVisit(context, parameter)
                null
            } catch (ex: java.lang.Exception) {
                ex
            }

            showProgress.value = null

            if (verifyException == null) {
                showMessage.value = message(context.getString(R.string.visit_verify_success), context.getString(R.string.title_visit_signoff))
                // On success the visit is resolved, its services are replaced by those the server
                // returned, observers receive the visit, and the screen is popped.
                visitServiceViewModel.finish(VisitServiceViewModel.Resolution.RESOLVED, context)
                result?.let {
                    visitServiceViewModel.visit!!.services = it.services
                }
                visitVerifiedAction.value = visitServiceViewModel.visit
                enableCompleteVisitButton()
                popAction.call()

            } else {
                val exceptionString = verifyException.toString().lowercase(Locale.ENGLISH)
                val errorResult = ErrorResult.makeCommonError(context, verifyException)
                // This uses the same offline classification as the upload step, so a failed verify
                // can also be queued for later submission.
                if (errorResult.noNetwork || errorResult.isServerError
                    || verifyException is java.net.SocketTimeoutException
                    || OfflineManager.visitsServiceIsDown) {
                    showSubmitLaterDialog.value = parameter
                    enableCompleteVisitButton()
                } else {
                    var message: String = errorResult.message
                    // The lowercased exception text is matched against each entry in
                    // STATUS_EXCEPTIONS. A match replaces the server message with a
                    // completed-remotely or cancelled-remotely message, chosen by exceptionName.
                    val expiredException = ErrorResult.STATUS_EXCEPTIONS.any { s -> exceptionString.contains(s) }

                    if(expiredException) {
                        message =
                            if(errorResult.exceptionName == "visitalreadycompletedexception") {
                                context.getString(R.string.message_visit_completed_remotely)
                            } else {
                                context.getString(R.string.message_visit_cancelled_remotely)
                            }
                    }
                    enableCompleteVisitButton()
                    showMessage.value = messageError(message)
                }
            }
        }.end()


        // Send VLOC if provided
        begin {
            // The variance note is sent only when the screen recorded a variance reason.
            if(variationReason == null) return@begin

            val noteParameter = PendingNote(primaryRecipientId, "", "ALERT",
                visitId, providerId)

            val noteContent = "Visit Ending Variation Filed: " + variationReason!!
            sendNote(noteParameter, noteContent, context, "NORMAL", skin)
        }.end()
        visitServiceViewModel.resetNoteContents()

        //Send note if provided
        begin {
            // The location note is sent only when the screen recorded a note.
            if(note == null) return@begin

            val noteParameter = PendingNote(primaryRecipientId, "", "NORMAL",
                visitId, providerId)

            val noteContent = "Visit Ending Location - " + note
            sendNote(noteParameter, noteContent, context, "NORMAL", skin)
        }.end()
        visitServiceViewModel.resetNoteContents()

        //Send custom note about lack of scheduled end address
        begin {
            //check again if it is still necessary to send this note
            val localVisit = visitServiceViewModel.visit
            // The visit is read again inside the block, and the note is skipped if an end address
            // is now present.
            if(localVisit?.endAddress != null) return@begin

            val noteParameter = PendingNote(primaryRecipientId, "", "ALERT",
                visitId, providerId)

            // The template is filled with three values in this order: caregiver name, comma-joined
            // patients and the visit's internal id.
            val noteContent = context.getString(R.string.message_visit_completed_without_scheduled_endaddress)
                .format(careGiverName, patients, visitInternalId)
            sendNote(noteParameter, noteContent, context, "ALERT", skin)
        }.end()
        //Reset note contents
        visitServiceViewModel.resetNoteContents()

    }

    /**
     * Terminology is chosen in order: the account's recipient terminology first, then the provider
     * skin's recipient terms, and otherwise the text is left unchanged.
     */
    private suspend fun sendNote(noteParameter: PendingNote, noteContent: String, context: Context, priority: String, skin: Terminology?) {
        try {
            noteParameter.content = noteContent
            val recipientTerminology = AccountManager.shared(context).recipientTerminology()
            if (recipientTerminology != null) {
                noteParameter.content = Terminology.apply(recipientTerminology, noteContent)
            } else if (skin != null) {
                noteParameter.content = Terminology.apply(skin.recipient, noteContent)
            } else {
                noteParameter.content = noteContent
            }
            Cloud2.VisitRepository.createNoteWithOfflineSupport(context, noteParameter)
        } catch (exception: java.lang.Exception) {
            val errorResult = ErrorResult.makeCommonError(context, exception)
            // A failure that matches the offline classification hands the note to the screen for
            // pending storage. Any other failure goes to the session-expiry handling.
            if (errorResult.noNetwork || errorResult.isServerError
                || exception is java.net.SocketTimeoutException
                || OfflineManager.visitsServiceIsDown) {
                submitNoteToPendingAction.value = noteParameter
            } else {
                handleSessionExpiredError(context, exception)
            }
        }
    }

    data class SignerData(val signers: List<Signer>, val unableToSignReasons: List<Reason>)
    data class ReasonData(val unableToSignReasons: List<Reason>)
    /**
     * A signer whose payer is the empty string serves every payer. Payer-specific signers win when
     * any exist. For example, with payerId "P1" and signers A(""), B("P1") and C("P2"), the result
     * is [B]. With no "P1" signers, the result is [A].
     */
    private fun processSignersAndReasonLists(
        recipientSigners: List<Signer>,
        noSignForRecipientReasons: List<Reason>, payerId: String) {
        var allPurposeSigners = emptyList<Signer>()
        var payerSigners = emptyList<Signer>()

        if (recipientSigners.isNotEmpty()) {
            allPurposeSigners = recipientSigners.filter { signer -> signer.payer == "" }
            payerSigners = recipientSigners.filter { signer -> signer.payer == payerId }
        }

        val signers = if(payerSigners.isNotEmpty()){
            payerSigners
        } else {
            allPurposeSigners
        }

        _signerRecipients.value = signers

        /**
         * Publishing SignerData here opens the signer dialog and makes
         * isSignerDataForRecipientAvailable true.
         */
        showSelectSignerForRecipientDialog.value = SignerData(signers, noSignForRecipientReasons)
    }
}
