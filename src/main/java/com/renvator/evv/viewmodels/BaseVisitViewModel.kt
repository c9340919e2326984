/*
 * Checks a locally held visit against the server copy before work on it continues, and turns
 * failures into UI signals. visitNotChanged loads the remote visit, flags completed or cancelled
 * visits through LiveData, and on a detected difference copies remote data into the local visit
 * and hands off to the subclass's handleRemoteVisitChanged. Subclasses also settle the
 * undetermined case through isLocalVisitNotChanged. Network-type failures let the caller proceed;
 * other errors go to handleErrorException, which broadcasts session expiry or maps the error text
 * to a signal.
 */
package com.renvator.evv.viewmodels

import android.content.Context
import android.content.Intent
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.evv.R
import com.renvator.evv.extensions.isSessionExpired
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.OfflineManager
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.models.Visit
import java.net.SocketTimeoutException
import java.util.Locale

abstract class BaseVisitViewModel : BaseViewModel() {
    abstract fun isLocalVisitNotChanged(context: Context, localVisit: Visit): Boolean
    abstract fun handleRemoteVisitChanged(context: Context)

    /**
     * Last fetched server copy, readable by subclasses; reset to null when the visit is completed
     * or a non-network error occurs.
     */
    protected var remoteVisit: Visit? = null
    val visitDeletedOrCancelled = MutableLiveData<Boolean>()
    val visitAlreadyVerified = MutableLiveData<Boolean>()

    protected suspend fun visitNotChanged(
        context: Context,
        visit: Visit
    ): Boolean {
        var notChanged = false

        try {
            showProgress.value = context.getString(R.string.spinner_loading)
            remoteVisit = Cloud2.VisitRepository.getVisit(context, visit.id)
            showProgress.value = null

            // A completed visit clears remoteVisit and returns false; a cancelled one also returns
            // false but keeps remoteVisit.
            when {
                remoteVisit!!.isCompleted -> {
                    remoteVisit = null
                    visitAlreadyVerified.value = true
                    return false
                }
                remoteVisit!!.isCancelled -> {
                    visitDeletedOrCancelled.value = true
                    return false
                }
            }

            // isRemotelyChanged is compared against true and false explicitly, so a null result
            // falls through to the subclass check.
            notChanged = when {
                visit.isRemotelyChanged(remoteVisit!!) == false -> true
                visit.isRemotelyChanged(remoteVisit!!) == true -> false
                else -> isLocalVisitNotChanged(context, visit)
            }

            // A detected change is merged into the local visit and reported to the subclass, after
            // which the method still returns true.
            if (!notChanged) {
                visit.updateSyncedVisit(remoteVisit!!)
                handleRemoteVisitChanged(context)
                notChanged = true
            }
        } catch (e: Exception) {
            // The spinner is hidden here as well because getVisit may throw before the earlier
            // reset runs.
            showProgress.value = null

            // No network, a down visits service, a socket timeout or offline mode each count as
            // unchanged, so the caller goes on with the local visit.
            if (ErrorResult.makeCommonError(context, e).noNetwork) {
                notChanged = true
            } else if (OfflineManager.visitsServiceIsDown) {
                notChanged = true
            } else if (e is SocketTimeoutException) {
                notChanged = true
            } else if (OfflineManager.isOffline()) {
                notChanged = true
            } else {
                remoteVisit = null
                notChanged = false
                handleErrorException(context, e)
            }
        }

        return notChanged
    }

    /**
     * On session expiry only the broadcast is sent; otherwise the lowercased exception text is
     * matched against known markers before an error dialog is shown.
     */
    protected fun handleErrorException(context: Context, exception: Exception) {
        if (exception.isSessionExpired()) {
            val intent = Intent("com.renvator.evv.v2.action.sessionExpiredEvent")
            intent.putExtra("isSessionExpired", exception.isSessionExpired())
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            return
        }
        val error = ErrorResult.makeCommonError(context, exception)

        when {
            visitIsCompleted(exception.toString().lowercase(Locale.ENGLISH)) -> visitAlreadyVerified.value = true
            visitIsDeletedOrCancelled(exception.toString().lowercase(Locale.ENGLISH)) -> visitDeletedOrCancelled.value = true
            else -> showMessage.value = messageError(error.message, context.getString(R.string.alert_title_error))
        }
    }

    /**
     * Unlike handleErrorException, this shows nothing for other errors and leaves them to the
     * caller.
     */
    protected fun handleSessionExpiredError(context: Context, exception: Exception) {
        if (exception.isSessionExpired()) {
            val intent = Intent("com.renvator.evv.v2.action.sessionExpiredEvent")
            intent.putExtra("isSessionExpired", exception.isSessionExpired())
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    private fun visitIsCompleted(exceptionString: String?) =
        exceptionString != null && exceptionString.contains("visitalreadycompletedexception")

    /**
     * Matches when the text contains any entry of ErrorResult.NOT_FOUND_EXCEPTIONS; a null string
     * never matches.
     */
    private fun visitIsDeletedOrCancelled(exceptionString: String?) =
        ErrorResult.NOT_FOUND_EXCEPTIONS.any { exceptionString != null && exceptionString.contains(it) }
}
