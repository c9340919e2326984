/*
 * Obtains the device's GPS coordinate for a visit and, when an address is given, accepts it only
 * if it lies within an allowed distance of that address. verifyAddress is the entry point: it
 * either skips the address check or hands off to verifyLocation, and both paths go through
 * requestCoordinate. requestCoordinate checks the fine-location permission, asks LocationClient
 * for a fix, and reports progress and errors through the host's showProgress and showMessage
 * values. requestCoordinateWithCallbacks and getLocation repeat that flow with small differences.
 * The two dialog fragments let the user open the app settings, or retry or proceed after a failed
 * fix.
 */
package com.renvator.evv.utils

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.renvator.evv.R
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.managers.LocationClient
import com.renvator.evv.managers.Settings
import com.renvator.evv.models.Address
import com.renvator.evv.models.Coordinate
import com.renvator.evv.models.Visit
import com.renvator.evv.viewmodels.BaseViewModel

object LocationVerifier {

    /**
     * Holds a new LocationDisabledException when the permission is missing or location is off, and
     * is cleared after a successful fix; any other failure leaves it as it was.
     */
    var currentException: Exception? = null
        private set

    /**
     * Keeps the message of the most recent failure that was neither a missing permission nor
     * location being off.
     */
    private var gettingCoordinatesError = ""

    /**
     * Implemented by hosts that can show the location permission dialog.
     */
    interface Listener {
        fun showEnableLocationPermissionDialog()
    }

    /**
     * Marks the case where location services are off, so the request methods can tell it apart
     * from any other failure.
     */
    class LocationDisabledException : Exception()

    /**
     * Returns the current coordinate if it lies within allowedDistance of the address, otherwise null.
     *
     * When GPS is disabled in the settings, the current coordinate is returned without checking the address.
     */
    suspend fun <THost> verifyAddress(
        context: Context,
        host: THost,
        address: Address?,
        allowedDistance: Double,
        message: String,
        visit: Visit
    ): Coordinate? where THost : BaseViewModel, THost : Listener {
        /**
         * With this setting on, any coordinate the request returns is accepted, and
         * allowedDistance and message are ignored.
         */
        if(Settings.shared(context).isDisableGps)
            return requestCoordinate(context,host, visit)
        return when {
            // There is no address to compare against, so the host shows an error and no request is
            // made.
            address == null -> {
                host.showMessage.value =
                    BaseViewModel.messageError(context.getString(R.string.message_address_notfound))
                null
            }
            address.coordinate != null -> {
                verifyLocation(
                    context,
                    host,
                    address.coordinate!!,
                    allowedDistance,
                    message,
                    visit
                )
            }
            else -> {
                // The address exists but has no coordinate, so the distance cannot be checked and
                // no request is made.
                host.showMessage.value = BaseViewModel.messageError(
                    context.getString(R.string.message_cannot_verify_location)
                )
                null
            }
        }
    }

    suspend fun <THost> requestCoordinate(context: Context, host: THost, visit: Visit): Coordinate? where THost : BaseViewModel, THost: Listener{
        host.showProgress.value = null

        // The progress text stays visible until one of the branches below clears it, and every
        // return path clears it.
        host.showProgress.value = context.getString(R.string.message_getting_location)
        // Only ACCESS_FINE_LOCATION is checked, and a missing grant is treated the same way as
        // location being off.
        val gpsPermissionEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        if (gpsPermissionEnabled) {
            return try {
                // The request suspends until LocationClient returns a location or throws, and the
                // result is copied into a Coordinate.
                val location = LocationClient(context).startRequest()
                currentException = null
                host.showProgress.value = null
                Coordinate(location.latitude, location.longitude)
            } catch (e: LocationDisabledException) {
                // A new exception is stored instead of the caught one, and the user is told to
                // turn location on.
                currentException = LocationDisabledException()
                host.showProgress.value = null
                host.showMessage.value = BaseViewModel.messageError(
                    context.getString(R.string.message_location_turnon),
                    context.getString(R.string.permission_denied_title)
                )
                null
            } catch (e: Exception) {
                // The failure is logged as a note against the visit's first patient only when the
                // exception has a message; a failure without a message just returns null.
                if (e.message != null) {
                    gettingCoordinatesError = e.message!!
                    try{
                        Cloud2.VisitRepository.createNote(context, visit.patients[0].id, e.message!!, "NORMAL",visit.id,visit.provider.id);
                    }catch (e: java.lang.Exception){
                        host.showProgress.value = null
                        return null
                    }
                }
                host.showProgress.value = null
                null
            }
        } else {
            // The dialog is opened through this object's own helper, not through the host's
            // Listener method, so it shows only when context is an AppCompatActivity.
            currentException = LocationDisabledException()
            host.showProgress.value = null
            showEnableLocationPermissionDialog(context)
            return null
        }
    }
    /**
     * Same flow as requestCoordinate, but progress and messages go through the callbacks.
     */
    suspend fun <THost> requestCoordinateWithCallbacks(context: Context, host: THost, visit: Visit, showProgress: (String?)-> Unit, showMessage: (BaseViewModel.TitleMessage)->Unit): Coordinate? where THost : BaseViewModel, THost: Listener{
        // host is not written to here, and every progress and message update goes to the two
        // callbacks in the same order as requestCoordinate.
        showProgress(null)

        showProgress(context.getString(R.string.message_getting_location))
        val gpsPermissionEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        if (gpsPermissionEnabled) {
            return try {
                val location = LocationClient(context).startRequest()
                currentException = null
                showProgress(null)
                Coordinate(location.latitude, location.longitude)
            } catch (e: LocationDisabledException) {
                currentException = LocationDisabledException()
                showProgress(null)
                showMessage(BaseViewModel.messageError(
                    context.getString(R.string.message_location_turnon),
                    context.getString(R.string.permission_denied_title)
                ))
                null
            } catch (e: Exception) {
                if (e.message != null) {
                    gettingCoordinatesError = e.message!!
                    try{
                        Cloud2.VisitRepository.createNote(context, visit.patients[0].id, e.message!!, "NORMAL",visit.id,visit.provider.id);
                    }catch (e: java.lang.Exception){
                        showProgress(null)
                        return null
                    }
                }
                showProgress(null)
                null
            }
        } else {
            currentException = LocationDisabledException()
            showProgress(null)
            showEnableLocationPermissionDialog(context)
            return null
        }
    }

    /**
     * A null result from requestCoordinate is passed through unchanged, because requestCoordinate
     * has already handled the progress and any messages.
     */
    private suspend fun <THost> verifyLocation(
            context: Context,
            host: THost,
            addressCoordinate: Coordinate,
            allowedDistance: Double,
            outOfBoundsMessage: String,
            visit: Visit
    ): Coordinate? where THost : BaseViewModel, THost : Listener {
        val gpsCoordinate = requestCoordinate(context,host, visit)
        // Utils.distance is compared directly with allowedDistance, so both must use the same
        // unit. For example, with allowedDistance 100, a distance of 150 shows the out-of-bounds
        // warning and returns null, while 80 returns the GPS coordinate.
        if (gpsCoordinate != null && Utils.distance(addressCoordinate, gpsCoordinate) > allowedDistance) {
            host.showProgress.value = null
            host.showMessage.value = BaseViewModel.messageWarning(outOfBoundsMessage, context.getString(R.string.alert_title_warning))
            return null
        }
        return gpsCoordinate
    }

    /**
     * Works like requestCoordinate without a visit: the progress text is not reset first, and a
     * generic failure only records its message and sends no note.
     */
    suspend fun <THost> getLocation(context: Context, host: THost): Coordinate? where THost : BaseViewModel, THost: Listener{

        host.showProgress.value = context.getString(R.string.message_getting_location)
        val gpsPermissionEnabled = (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED)
        if (gpsPermissionEnabled) {
            return try {
                val location = LocationClient(context).startRequest()
                currentException = null
                host.showProgress.value = null
                Coordinate(location.latitude, location.longitude)
            } catch (e: LocationDisabledException) {
                currentException = LocationDisabledException()
                host.showProgress.value = null
                host.showMessage.value = BaseViewModel.messageError(
                    context.getString(R.string.message_location_turnon),
                    context.getString(R.string.permission_denied_title)
                )
                null
            } catch (e: Exception) {
                // Both the inner block and its handler clear the progress and return null, so a
                // generic failure always ends in null.
                try {
                    if(e.message != null)
                        gettingCoordinatesError = e.message!!
                    host.showProgress.value = null
                    null
                }catch (e2: java.lang.Exception){
                    host.showProgress.value = null
                    null
                }
            }
        } else {
            currentException = LocationDisabledException()
            host.showProgress.value = null
            showEnableLocationPermissionDialog(context)
            return null
        }
    }

    /**
     * For any other kind of Context nothing is shown, even though the caller has already recorded
     * the exception.
     */
    fun showEnableLocationPermissionDialog(context: Context){
        if(context is AppCompatActivity)
            EnableLocationPermissionDialog().show(context.supportFragmentManager, null)
    }

    /**
     * The callbacks live only in this instance; the restore check in ErrorGettingCoordinatesDialog
     * closes a recreated copy.
     */
    fun showErrorGettingCoordinatesDialog(activity: FragmentActivity, onRetryListener: () -> Unit, onProceedListener: () -> Unit){
        ErrorGettingCoordinatesDialog(onRetryListener, onProceedListener).show(activity.supportFragmentManager, null)
    }

    /**
     * The positive button leads the user to the app's settings screen, where the permission can be
     * granted; the negative button only closes the dialog.
     */
    class EnableLocationPermissionDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return AlertDialog.Builder(requireActivity())
                    .setMessage(R.string.message_location_permission)
                    .setNegativeButton(R.string.dismiss, null)
                    .setPositiveButton(R.string.text_goto_settings) { di, _ ->
                        di.dismiss()
                        // requireActivity is still valid here because the dialog is dismissed in
                        // the same click and the fragment has not yet been removed.
                        Utils.openAppSettingsScreen(requireActivity())
                    }
                    .create()
        }
    }

    /** A copy recreated by the fragment manager has lost its callbacks, so it closes itself. */
    class ErrorGettingCoordinatesDialog(private val onRetryListener: () -> Unit = {}, private val onProceedListener: () -> Unit = {}) : DialogFragment(){
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            if (savedInstanceState != null) dismiss()
        }

        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder: AlertDialog.Builder = AlertDialog.Builder(requireActivity())
            val layoutInflater = requireActivity().layoutInflater
            // The root passed to inflate is looked up in the activity's own view hierarchy and is
            // null when that id is not present there.
            val dialogView: View = layoutInflater.inflate(R.layout.error_getting_coordinates_dialog, requireActivity().findViewById<ViewGroup>(R.id.errorGettingCoordinatesDialog))
            val buttonDismiss = dialogView.findViewById<TextView>(R.id.buttonDismiss)
            val buttonRetry = dialogView.findViewById<TextView>(R.id.buttonRetry)
            val buttonProceed = dialogView.findViewById<TextView>(R.id.buttonProceed)
            builder.setView(dialogView)
            val launchDialog = builder.create()

            // Dismiss only closes the dialog and calls neither callback.
            buttonDismiss.setOnClickListener {
                launchDialog.dismiss()
            }

            // The dialog is closed before the callback runs, so any UI the callback opens appears
            // after the dialog is gone.
            buttonRetry.setOnClickListener {
                launchDialog.dismiss()
                onRetryListener()
            }

            // Proceed follows the same order as Retry: the dialog is closed first, then
            // onProceedListener runs.
            buttonProceed.setOnClickListener {
                launchDialog.dismiss()
                onProceedListener()
            }

            return launchDialog
        }
    }
}
