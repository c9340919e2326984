/*
 * Hosts the visits tab's fragment stack with a VisitsFragment root and reacts to local
 * openVisitEvent broadcasts by loading the named visit. Registration happens in onStart and
 * removal in onStop, so the receiver only runs while the fragment is started. openVisit shows a
 * spinner, fetches the visit, then chooses the screen to push by checking the visit against
 * VisitServiceViewModel.
 */
package com.renvator.evv.fragments.route

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renvator.core.kotlin.begin
import com.renvator.core.kotlin.end
import com.renvator.evv.R
import com.renvator.evv.fragments.PatientSignatureFragment
import com.renvator.evv.fragments.VisitDetailsFragment
import com.renvator.evv.fragments.VisitStartedFragment
import com.renvator.evv.fragments.VisitsFragment
import com.renvator.evv.managers.Cloud2
import com.renvator.evv.models.ErrorResult
import com.renvator.evv.utils.getViewModel
import com.renvator.evv.viewmodels.VisitServiceViewModel

class VisitsRouteFragment : BaseRouteFragment() {

    override fun createRoot(): VisitsFragment = VisitsFragment()

    private fun openVisit(visitId: String) {
        val activity = requireActivity()

        begin {
            this@VisitsRouteFragment.showProgress(
                this@VisitsRouteFragment.getString(R.string.spinner_loading)
            )
            // On an exception the spinner is hidden and the error shown before the result becomes
            // null, so no screen is pushed.
            val visit = try {
                Cloud2.VisitRepository.getVisit(activity, visitId)
            } catch (ex: Exception) {
                this@VisitsRouteFragment.hideProgress()
                val error = ErrorResult.makeCommonError(activity, ex)
                this@VisitsRouteFragment.showMessage(error.message, activity.getString(R.string.alert_title_error))
                null
            }
            visit?.let {
                // The spinner is hidden on this branch too, before navigation, since the catch
                // only covers the failure path.
                this@VisitsRouteFragment.hideProgress()

                val visitServiceViewModel =
                    this@VisitsRouteFragment.getViewModel(VisitServiceViewModel::class.java)

                // Same id means the visit is already in progress in the view model: resume at the
                // signature page if timeOut is set, else at the visit started screen.
                if (visitServiceViewModel.visit?.id == it.id) {
                    if (visitServiceViewModel.timeOut != null) {
                        // visit already timed out, continue at the signature page
                        this@VisitsRouteFragment.push(PatientSignatureFragment())
                    } else {
                        // start at the visit started screen
                        this@VisitsRouteFragment.push(VisitStartedFragment())
                    }
                } else {
                    // A visit other than the tracked one starts from its details screen.
                    this@VisitsRouteFragment.push(VisitDetailsFragment.newInstance(it))
                }
            }
        }.end()
    }

    //=========================
    // AndroidX Overrides
    //=========================

    override fun onStart() {
        super.onStart()
        // register broadcast receivers
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.renvator.evv.v2.action.openVisitEvent")
        LocalBroadcastManager.getInstance(requireActivity())
            .registerReceiver(this.broadcastReceiver, intentFilter)
    }

    /**
     * Unregisters the receiver added in onStart so it is not left registered while stopped.
     */
    override fun onStop() {
        super.onStop()

        // deregister broadcast receivers
        LocalBroadcastManager.getInstance(requireActivity())
            .unregisterReceiver(this.broadcastReceiver)
    }

    private val broadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                "com.renvator.evv.v2.action.openVisitEvent" -> {
                    // No visitId extra means nothing is opened.
                    val visitId = intent.getStringExtra("visitId")
                    visitId?.let {
                        // open the visit
                        this@VisitsRouteFragment.openVisit(it)
                    }
                }
            }
        }
    }
}
